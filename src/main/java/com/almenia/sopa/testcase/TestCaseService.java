/*
 * Wraps TestCaseRepository for interactive use: each operation catches repository and I/O errors,
 * logs them, shows a Spanish alert through Utils.alert and returns null or false instead of
 * throwing. Writes and trash-deletions are recorded with Undo, and overwrite and restore are the
 * operations that reverse them. Copy-paste builds a new testcase directory in the target project,
 * writes its testcase.yml and then copies each step through StepService.copyInto; a cut paste
 * erases the source only after that copy succeeds.
 */
package com.almenia.sopa.testcase;

import com.almenia.sopa.Utils;
import com.almenia.sopa.data.RepositoryException;
import com.almenia.sopa.data.yaml.Kind;
import com.almenia.sopa.data.yaml.TestCase;
import com.almenia.sopa.step.StepService;
import com.almenia.sopa.undo.Undo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TestCaseService {

    private static final Logger log = Logger.getLogger(TestCaseService.class.getName());

    /**
     * Returns null after alerting, so callers must check for null before using the result.
     */
    public static TestCase read(Path testCasePath) {
        try {
            return TestCaseRepository.get(testCasePath);
        } catch (RepositoryException readWriteOrParseErr) {
            log.log(Level.SEVERE, "Cannot read testcase %s.".formatted(testCasePath), readWriteOrParseErr);
            Utils.alert("Fallo de fichero",
                    "No se ha podido abrir el caso de prueba:\n%s".formatted(testCasePath),
                    readWriteOrParseErr.getMessage());
            return null;
        }
    }

    /**
     * Falls back silently to the testcase directory name, e.g. ".../login/testcase.yml" gives
     * "login"; only a FINE log records the failure.
     */
    public static String nameOf(Path testCasePath) {
        try {
            return TestCaseRepository.get(testCasePath).getName();
        } catch (RepositoryException unreadable) {
            log.log(Level.FINE, "Cannot read name of testcase %s.".formatted(testCasePath), unreadable);
            return testCasePath.getParent().getFileName().toString();
        }
    }

    /**
     * projectPath is a file inside the project; the first new testcase goes to "testcase-1" and
     * later ones through Utils.renameIndexed.
     */
    public static void create(Path projectPath) {
        var testCaseDirectory = projectPath.getParent().resolve("testcase-1");
        if (Files.exists(testCaseDirectory))
            testCaseDirectory = Utils.renameIndexed(testCaseDirectory);

        try {
            Files.createDirectory(testCaseDirectory);
        } catch (IOException cannotCreate) {
            log.log(Level.SEVERE, "Cannot create testcase directory %s.".formatted(testCaseDirectory), cannotCreate);
            Utils.alert("Fallo de fichero",
                    "No se ha podido crear el caso:\n%s".formatted(testCaseDirectory),
                    cannotCreate.getMessage());
            return;
        }

        var testCase = new TestCase("nuevo caso");
        // Writing through write records the creation with Undo, which a direct repository update
        // would not.
        write(testCaseDirectory.resolve("testcase.yml"), testCase);
    }

    /**
     * Mutates the caller's TestCase: headers with a null or blank key or value are dropped before
     * saving.
     */
    public static boolean write(Path testCasePath, TestCase testCase) {
        testCase.getHeaders().entrySet().removeIf(entry ->
                entry.getKey() == null || entry.getKey().isBlank() ||
                        entry.getValue() == null || entry.getValue().isBlank());
        try {
            // The repository returns the previous content, or null when the file is new or
            // unchanged, and that value is what Undo stores.
            Undo.modified(Kind.testcase, testCasePath, TestCaseRepository.update(testCasePath, testCase));
            return true;
        } catch (RepositoryException cannotWrite) {
            log.log(Level.SEVERE, "Cannot write testcase %s.".formatted(testCasePath), cannotWrite);
            Utils.alert("Fallo de fichero",
                    "No se ha podido guardar el caso:\n%s".formatted(testCasePath),
                    cannotWrite.getMessage());
            return false;
        }
    }

    /**
     * Used to apply undo content; it calls the repository directly, so this write is not recorded
     * with Undo again.
     */
    public static boolean overwrite(Path testCasePath, String content) {
        log.info("Undoing changes to testcase %s.".formatted(testCasePath));
        try {
            TestCaseRepository.overwrite(testCasePath, content);
            return true;
        } catch (RepositoryException cannotWrite) {
            log.log(Level.WARNING, "Cannot undo changes to testcase %s.".formatted(testCasePath), cannotWrite);
            Utils.alert("No se puede deshacer",
                    "No se ha podido restaurar el caso:\n%s".formatted(testCasePath),
                    cannotWrite.getMessage());
            return false;
        }
    }

    /**
     * Returns the new testcase.yml path, or null on any failure after alerting. Reading the source
     * and listing its steps happen before anything is created, so those failures leave no
     * directory behind.
     */
    public static Path copyInto(Path testCasePath, Path toProjectPath, String nameSuffix) {
        log.info("Copying testcase %s into project %s.".formatted(testCasePath, toProjectPath));
        var testCase = read(testCasePath);
        if (testCase == null)
            return null;

        List<Path> stepPaths;
        try {
            stepPaths = TestCaseRepository.getPathsOfContainedSteps(testCasePath);
        } catch (RepositoryException cannotList) {
            log.log(Level.SEVERE, "Cannot list steps of testcase %s.".formatted(testCasePath), cannotList);
            Utils.alert("Fallo de fichero",
                    "No se han podido leer los pasos del caso:\n%s".formatted(testCasePath),
                    cannotList.getMessage());
            return null;
        }

        var toProjectDirectory = toProjectPath.getParent();
        Path copiedTestCaseDirectory = null;
        try {
            var baseName = Utils.baseNameOf(testCasePath.getParent());
            var highestIndex = Utils.highestIndexOf(toProjectDirectory, baseName);
            // The copy is named from the source base name and the highest existing index in the
            // target project plus one, e.g. highest 3 for "login" gives "login-4", then passed
            // through Utils.renameIndexed.
            copiedTestCaseDirectory = Utils.renameIndexed(toProjectDirectory.resolve(baseName + "-" + (highestIndex + 1)));
            Files.createDirectory(copiedTestCaseDirectory);
        } catch (IOException cannotCreate) {
            log.log(Level.SEVERE, "Cannot create testcase directory in %s.".formatted(toProjectDirectory), cannotCreate);
            Utils.alert("Fallo de fichero",
                    "No se ha podido crear el caso en:\n%s".formatted(toProjectDirectory),
                    cannotCreate.getMessage());
            return null;
        }

        testCase.setName(testCase.getName() + nameSuffix);
        var copiedTestCasePath = copiedTestCaseDirectory.resolve("testcase.yml");
        // A cleanup failure is only logged, since write has already alerted about the original
        // error.
        if (!write(copiedTestCasePath, testCase)) {
            try {
                TestCaseRepository.delete(copiedTestCasePath);
            } catch (RepositoryException leftover) {
                log.log(Level.WARNING, "Cannot clean up failed testcase copy %s.".formatted(copiedTestCasePath), leftover);
            }
            return null;
        }

        // A failing step does not stop the rest; the method then returns null, while the copied
        // testcase and any copied steps stay on disk.
        var allStepsCopied = true;
        for (var stepPath : stepPaths)
            if (StepService.copyInto(stepPath, copiedTestCasePath, "") == null)
                allStepsCopied = false;

        return allStepsCopied ? copiedTestCasePath : null;
    }

    /**
     * Cutting onto the testcase's own project is a no-op. A copy gets StepService.COPY_SUFFIX
     * appended to its name, a cut keeps the name.
     */
    public static void pasteOnProject(Path testCasePath, Path toProjectPath, boolean cut) {
        log.info("Pasting %s testcase %s onto project %s.".formatted(cut ? "cut" : "copied", testCasePath, toProjectPath));
        if (cut && testCasePath.getParent().getParent().equals(toProjectPath.getParent())) {
            log.info("Testcase %s cut onto its own project, not pasting.".formatted(testCasePath));
            return;
        }

        var copiedTestCasePath = copyInto(testCasePath, toProjectPath, cut ? "" : StepService.COPY_SUFFIX);
        if (copiedTestCasePath == null)
            return;

        // The source is erased only when copyInto returned a path, i.e. the testcase and all its
        // steps were copied.
        if (cut)
            erase(testCasePath);
    }

    /**
     * Reads, flips and writes back, so the toggle is recorded with Undo through write.
     */
    public static void toggleActive(Path testCasePath) {
        log.info("Toggling testcase %s.".formatted(testCasePath));
        var testCase = read(testCasePath);
        if (testCase == null)
            return;

        testCase.setActive(!testCase.isActive());
        write(testCasePath, testCase);
    }

    /**
     * The duplicate goes next to the source in the same project, under a name chosen by
     * Utils.renameIndexed, and its testcase name is derived from that directory name by the
     * repository copy. Both paths start as null so the alert can print whichever ones were
     * assigned before the failure.
     */
    public static void duplicate(Path testCasePath) {
        log.info("Copying testcase %s.".formatted(testCasePath));
        Path copiedTestCaseDirectory = null;
        Path toTestCaseDirectory = null;
        try {
            copiedTestCaseDirectory = testCasePath.getParent();
            toTestCaseDirectory = Utils.renameIndexed(copiedTestCaseDirectory);
            TestCaseRepository.copy(copiedTestCaseDirectory, toTestCaseDirectory);
        } catch (RepositoryException readWriteOrParseErr) {
            log.log(Level.WARNING, "Copy testcase error %s.".formatted(testCasePath), readWriteOrParseErr);
            Utils.alert("Fallo de fichero",
                    "No se ha podido copiar el case de orgigen/destino:\n%s\n%s".formatted(copiedTestCaseDirectory, toTestCaseDirectory),
                    readWriteOrParseErr.getMessage());
        }
    }

    /**
     * Moves the testcase to Trash rather than deleting it, and registers the kept location with
     * Undo so restore can bring it back.
     */
    public static void delete(Path testCasePath) {
        log.info("Deleting testcase %s.".formatted(testCasePath));
        try {
            Undo.deleted(Kind.testcase, testCasePath, TestCaseRepository.trash(testCasePath));
        } catch (RepositoryException cannotDeleteAllFiles) {
            log.log(Level.WARNING, "Delete testcase error %s.".formatted(testCasePath), cannotDeleteAllFiles);
            Utils.alert("Fallo de fichero",
                    "No se ha podido eliminar el caso:\n%s".formatted(testCasePath),
                    cannotDeleteAllFiles.getMessage());
        }
    }

    public static boolean restore(Path testCasePath, Path kept) {
        log.info("Restoring testcase %s.".formatted(testCasePath));
        try {
            TestCaseRepository.restore(testCasePath, kept);
            return true;
        } catch (RepositoryException cannotRestore) {
            log.log(Level.WARNING, "Cannot restore testcase %s.".formatted(testCasePath), cannotRestore);
            Utils.alert("No se puede deshacer",
                    "No se ha podido restaurar el caso:\n%s".formatted(testCasePath),
                    cannotRestore.getMessage());
            return false;
        }
    }

    /**
     * Used only for cut-paste: deletes permanently through the repository and records nothing with
     * Undo.
     */
    private static void erase(Path testCasePath) {
        try {
            TestCaseRepository.delete(testCasePath);
        } catch (RepositoryException cannotDeleteAllFiles) {
            log.log(Level.WARNING, "Erase cut testcase error %s.".formatted(testCasePath), cannotDeleteAllFiles);
            Utils.alert("Fallo de fichero",
                    "No se ha podido eliminar el caso cortado:\n%s".formatted(testCasePath),
                    cannotDeleteAllFiles.getMessage());
        }
    }

}
