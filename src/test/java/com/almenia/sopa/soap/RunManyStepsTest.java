/*
 * Runs whole projects, whole test cases, and the first or last part of a test case through
 * SoapService against a live TestServer. It then counts the CallLog entries of each step to see
 * which steps ran. Runs are asynchronous, so runJob blocks until SoapJobEvent.FINISHED arrives.
 * Counts build up across the four runs in the test, so each expected number includes the runs
 * before it.
 */
package com.almenia.sopa.soap;

import com.almenia.sopa.Fixtures;
import com.almenia.sopa.Fx;
import com.almenia.sopa.calllog.CallLogRepository;
import com.almenia.sopa.data.yaml.Assertion;
import com.almenia.sopa.data.yaml.CallLog;
import com.almenia.sopa.events.Events;
import com.almenia.sopa.events.SoapJobEvent;
import com.almenia.sopa.server.TestServer;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.event.EventHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RunManyStepsTest {

    @TempDir
    Path folder;

    /**
     * The listener is added on the FX thread before the job starts so that a quick FINISHED is not
     * missed. The wait lasts at most 10 seconds and then fails with a timeout. The listener is
     * removed afterwards so that a later job cannot complete this future.
     */
    static void runJob(Runnable start) throws Exception {
        var finished = new CompletableFuture<Void>();
        EventHandler<SoapJobEvent> onFinished = event -> finished.complete(null);
        Fx.run(() -> Events.addListener(SoapJobEvent.FINISHED, onFinished));
        start.run();
        finished.get(10, TimeUnit.SECONDS);
        Fx.run(() -> Events.removeListener(SoapJobEvent.FINISHED, onFinished));
    }

    /**
     * One CallLog entry is stored per run of a step, so the size counts how many times the step
     * was called.
     */
    static int responses(Path stepPath) throws Exception {
        return CallLogRepository.getAll(stepPath).size();
    }

    @Test
    void runsInOrderSkippingInactiveAndStoppingAtTheFirstFailure() throws Exception {
        Fx.start();
        var server = TestServer.start(0);
        var endpoint = "http://localhost:%d/v11".formatted(server.getAddress().getPort());
        var project = Fixtures.project(folder.resolve("school"), endpoint, SoapVersion.ONE_ONE);

        var classrooms = Fixtures.testCase(project, testCase -> testCase.setEndpoint(endpoint));
        var create = Fixtures.step(classrooms, step -> {
            step.setPayload(Fixtures.request11("CreateClassroom", "<sch:name>Nueva</sch:name>"));
            // newId is filled from the created classroom's id and used by the get step's payload,
            // so get can only find Nueva if create ran before it.
            step.getExtractions().put("newId", "//*[local-name()='id']");
        });
        var inactive = Fixtures.step(classrooms, step -> {
            step.setPayload(Fixtures.request11("GetClassroom", "<sch:id>1</sch:id>"));
            // An inactive step is skipped in every kind of run, so its count stays 0.
            step.setActive(false);
        });
        var get = Fixtures.step(classrooms, step -> {
            step.setPayload(Fixtures.request11("GetClassroom", "<sch:id>{newId}</sch:id>"));
            step.getAssertions().add(new Assertion(Assertion.Type.contains, "<name>Nueva</name>", ""));
        });
        var inactiveCase = Fixtures.testCase(project, testCase -> {
            testCase.setEndpoint(endpoint);
            // Because the whole test case is inactive, its step skipped never runs in a project
            // run.
            testCase.setActive(false);
        });
        var skipped = Fixtures.step(inactiveCase, step -> step.setPayload(Fixtures.request11("ListClassrooms", "")));
        var failing = Fixtures.testCase(project, testCase -> testCase.setEndpoint(endpoint));
        var unmet = Fixtures.step(failing, step -> {
            step.setPayload(Fixtures.request11("ListClassrooms", ""));
            // The expected 404 is not what the server returns for ListClassrooms, so this step
            // ends with assertionsFailed and its test case stops before after.
            step.getAssertions().add(new Assertion(Assertion.Type.httpStatus, "404", ""));
        });
        var after = Fixtures.step(failing, step -> step.setPayload(Fixtures.request11("ListClassrooms", "")));

        // The project run: create and get succeed, and inactive, skipped and after are never
        // called, so their counts add up to 0.
        runJob(() -> SoapService.createAndStartCallsForProject(project));
        assertEquals(CallLog.Result.success, CallLogRepository.getLatest(get).getResult());
        assertEquals(CallLog.Result.assertionsFailed, CallLogRepository.getLatest(unmet).getResult());
        assertEquals(0, responses(inactive) + responses(skipped) + responses(after));

        // Runs the steps up to inactive: create is called a second time (2) while get, which comes
        // after inactive, stays at 1.
        runJob(() -> SoapService.createAndStartCallsForTestCaseUntilStep(classrooms, inactive));
        assertEquals(2, responses(create));
        assertEquals(1, responses(get));

        // Runs from inactive to the end: create stays at 2 and get rises to 2.
        runJob(() -> SoapService.createAndStartCallsForTestCaseStartingFromStep(classrooms, inactive));
        assertEquals(2, responses(create));
        assertEquals(2, responses(get));

        // Running the failing test case alone stops at unmet again: unmet reaches 2 and after is
        // still never called.
        runJob(() -> SoapService.createAndStartCallsForTestCase(failing));
        assertEquals(2, responses(unmet));
        assertEquals(0, responses(after));
        server.stop(0);
    }
}
