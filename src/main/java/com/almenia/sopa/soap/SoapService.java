/*
 * Turns a selection of steps (one step, part of a test case, a whole test case or a project) into
 * a SoapJob and runs it on its own thread. A registry maps each step path to the job that
 * currently owns it. Before a new job starts, any running job sharing one of its steps is
 * interrupted and dropped from the registry. A finishing job removes only entries that still point
 * to itself. Repository read failures end in an alert and no job.
 */
package com.almenia.sopa.soap;

import com.almenia.sopa.Utils;
import com.almenia.sopa.data.RepositoryException;
import com.almenia.sopa.project.ProjectRepository;
import com.almenia.sopa.step.StepRepository;
import com.almenia.sopa.testcase.TestCaseRepository;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javafx.scene.control.Alert;

public class SoapService {
    private static final Logger log = Logger.getLogger(SoapService.class.getName());

    /**
     * Concurrent map because finishing jobs unregister from their own threads while new jobs
     * register from the calling thread.
     */
    private static final Map<Path, SoapJob> currentlyRunningJobsByPath = new ConcurrentHashMap<>();

    /**
     * Inactive steps and calls are skipped. A read or creation error aborts the whole selection
     * before anything starts, so a partial job never runs. No job starts when no calls remain.
     */
    public static void createAndStartStepCalls(Iterable<Path> stepPaths) {
        SoapJob calls = new SoapJob();
        for (Path stepPath : stepPaths) {
            try {
                if (!StepRepository.get(stepPath).isActive()) continue;
            } catch (RepositoryException readOrParseErr) {
                alert(readOrParseErr); return;
            }
            SoapCall call = createCall(stepPath);
            if (call == null) return; // alert was shown in creation
            if (!call.isActive()) continue;
            calls.add(call);
        }
        if (calls.isEmpty()) return;
        // The calls run sequentially: one thread per job
        stopJobsOverlapping(calls);
        register(calls);
        // The callback runs on the job's thread once run returns.
        calls.start(() -> unregister(calls));
    }

    public static void createAndStartCallForStep(Path stepPath) {
        createAndStartStepCalls(List.of(stepPath));
    }

    public static void createAndStartCallsForTestCaseUntilStep(Path testCasePath, Path stepPath) {
        try {
            List<Path> allSteps = TestCaseRepository.getPathsOfContainedSteps(testCasePath);
            // With steps [a, b, c] and stepPath b, index is 2 and the slice is [a, b]. An unknown
            // step gives 0 and an empty slice, so nothing runs.
            int index = allSteps.indexOf(stepPath) + 1; //to include last one
            List<Path> slice = allSteps.subList(0, index);
            createAndStartStepCalls(slice);
        } catch (RepositoryException readOrParseErr) {
            alert(readOrParseErr);
        }
    }

    public static void createAndStartCallsForTestCaseStartingFromStep(Path testCasePath, Path stepPath) {
        try {
            List<Path> allSteps = TestCaseRepository.getPathsOfContainedSteps(testCasePath);
            // An unknown step gives -1 here, and then nothing runs.
            int index = allSteps.indexOf(stepPath);
            if (index < 0) return;
            List<Path> slice = allSteps.subList(index, allSteps.size());
            createAndStartStepCalls(slice);
        } catch (RepositoryException readOrParseErr) {
            alert(readOrParseErr);
        }
    }

    public static void createAndStartCallsForTestCase(Path testCasePath) {
        try {
            List<Path> allSteps = TestCaseRepository.getPathsOfContainedSteps(testCasePath);
            createAndStartStepCalls(allSteps);
        } catch (RepositoryException readOrParseErr) {
            alert(readOrParseErr);
        }
    }

    public static void createAndStartCallsForProject(Path projectPath) {
        try {
            createAndStartStepCalls(ProjectRepository.getPathsOfContainedSteps(projectPath));
        } catch (RepositoryException readOrParseErr) {
            alert(readOrParseErr);
        }
    }

    /**
     * Interrupts and unregisters running jobs that share a step with the given job.
     */
    private static void stopJobsOverlapping(SoapJob job) {
        // Interrupts without waiting, so the old job may still be finishing its current call while
        // the new one starts. Unregistering drops all of the old job's paths, including those it
        // does not share.
        for (SoapCall call : job) {
            SoapJob running = currentlyRunningJobsByPath.get(call.getPath());
            if (running == null) continue;
            // No interrupt is sent to a job that was already interrupted or has ended.
            if (!running.isInterruptedOrDone()) {
                log.info("Interrupting running job for step %s".formatted(call.getPath()));
                running.interrupt();
            }
            unregister(running);
        }
    }

    private static void register(SoapJob job) {
        for (SoapCall call : job) {
            currentlyRunningJobsByPath.put(call.getPath(), job);
        }
    }

    private static void unregister(SoapJob job) {
        for (SoapCall call : job) {
            // The two-argument remove deletes a path only while it still maps to this job, so a
            // stopped job finishing late cannot remove the entries of the job that replaced it.
            currentlyRunningJobsByPath.remove(call.getPath(), job);
        }
    }

    /**
     * Returns null after alerting when a step file cannot be read or a required field is missing;
     * callers treat null as "already reported".
     */
    public static SoapCall createCall(Path stepPath) {
        try {
            return new SoapCall(stepPath);
        } catch (RepositoryException readOrParseErr) {
            Utils.alert("Fallo de fichero",
                    "No se ha podido abrir alguno de los fciheros del paso:\n%s".formatted(readOrParseErr.getPath()),
                    readOrParseErr.getMessage());
        } catch (CallInitializationException init) {
            Utils.alert(Alert.AlertType.WARNING,
                    "Llamada incompleta",
                    "No podemos realizar la llamada SOAP",
                    "Falta el campo:%s".formatted(init.getMissingField().getTitle()));
        }
        return null;
    }

    private static void alert(RepositoryException err) {
        Utils.alert("Fallo de fichero", "No se ha podido abrir alguno de los ficheros:\n%s".formatted(err.getPath()), err.getMessage());
    }
}
