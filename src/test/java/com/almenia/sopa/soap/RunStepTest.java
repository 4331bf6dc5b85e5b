/*
 * Runs single steps with SoapService.createAndStartCallForStep against a TestServer shared by all
 * tests. It checks the CallLog result and body, the properties written by extractions, and how the
 * tree and history pane react. Each test builds a fresh project in its own temporary folder.
 * runAndWait polls CallLogRepository until the total number of logged responses reaches the
 * expected figure, then reads the latest one. The cases covered are success, missing or malformed
 * endpoints, refused connections, unmet assertions, where extracted values are stored, and steps
 * that have no endpoint.
 */
package com.almenia.sopa.soap;

import com.almenia.sopa.Fixtures;
import com.almenia.sopa.Fx;
import com.almenia.sopa.calllog.CallLogRepository;
import com.almenia.sopa.data.yaml.Assertion;
import com.almenia.sopa.data.yaml.CallLog;
import com.almenia.sopa.project.ProjectService;
import com.almenia.sopa.properties.PropertiesRepository;
import com.almenia.sopa.server.TestServer;
import com.almenia.sopa.step.StepService;
import com.almenia.sopa.ui.editor.step.CallLogPane;
import com.almenia.sopa.ui.navpane.ProjectPane;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.scene.control.TreeCell;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RunStepTest {

    /**
     * Started once before all tests and stopped after all of them; endpoint is its /v11 URL on the
     * free port chosen at start.
     */
    static HttpServer server;
    static String endpoint;

    @TempDir
    Path folder;

    @BeforeAll
    static void startServer() throws Exception {
        Fx.start();
        server = TestServer.start(0);
        endpoint = "http://localhost:%d/v11".formatted(server.getAddress().getPort());
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    /** A GetClassroom step of a new project, whose id is the classroomId property. */
    Path getClassroomStep(String stepEndpoint, Assertion... assertions) throws Exception {
        // classroomId=2 is stored in the project's properties and fills the {classroomId}
        // placeholder in the payload. When stepEndpoint is empty the call still reaches the
        // server, as the first test shows.
        var project = Fixtures.project(folder.resolve("school"), endpoint, SoapVersion.ONE_ONE);
        Fixtures.properties(project, Map.of("classroomId", "2"));
        var testCase = Fixtures.testCase(project, edited -> edited.setEndpoint(endpoint));
        return Fixtures.step(testCase, step -> {
            step.setEndpoint(stepEndpoint);
            step.setAction(Fixtures.NS + "/GetClassroom");
            step.setPayload(Fixtures.request11("GetClassroom", "<sch:id>{classroomId}</sch:id>"));
            step.getAssertions().addAll(List.of(assertions));
        });
    }

    /**
     * responses is the running total for the step, not the number of new responses: a second run
     * of the same step passes 2.
     */
    static CallLog runAndWait(Path stepPath, int responses) throws Exception {
        SoapService.createAndStartCallForStep(stepPath);
        Fx.waitFor(responses + " responses", () -> CallLogRepository.getAll(stepPath).size() == responses);
        return CallLogRepository.getLatest(stepPath);
    }

    @Test
    void runStepCallsAssertsExtractsAndKeepsTheResponse() throws Exception {
        var stepPath = getClassroomStep("",
                new Assertion(Assertion.Type.httpStatus, "200", ""),
                new Assertion(Assertion.Type.xPath, "2B", "//*[local-name()='classroom']/*[local-name()='name']"));
        var step = StepService.read(stepPath);
        // Steps live in step.yml, so the extraction is added by reading the step, editing it and
        // writing it back before the run reads the file.
        step.getExtractions().put("classroomName", "//*[local-name()='name']");
        StepService.write(stepPath, step);
        // From step-N/step.yml, the parent's sibling testcase.yml is the test case that owns the
        // step.
        var testCasePath = stepPath.getParent().resolveSibling("testcase.yml");

        var stage = Fx.start();
        // The tree and the CallLogPane are built on the FX thread before the run, so they are
        // already listening when the first result is logged.
        var history = Fx.call(() -> {
            var projects = new ProjectPane();
            stage.setScene(new Scene(projects, 400, 300));
            stage.show();
            ProjectService.open(testCasePath.getParent().resolveSibling("project.yml"));
            return new CallLogPane(stepPath);
        });

        var first = runAndWait(stepPath, 1);
        assertEquals(CallLog.Result.success, first.getResult());
        assertTrue(first.getBody().contains("<name>2B</name>"), first.getBody());
        // classroomName is not declared at any level, so the extracted 2B is written to the test
        // case's properties.
        assertEquals("2B", PropertiesRepository.get(PropertiesRepository.of(testCasePath)).get("classroomName"));
        // The run's result also appears in the project tree, as a cell graphic with the success
        // style class.
        Fx.waitFor("the success icon in the tree", () -> stage.getScene().getRoot().lookupAll(".tree-cell").stream()
                .anyMatch(cell -> ((TreeCell<?>) cell).getGraphic() != null
                        && ((TreeCell<?>) cell).getGraphic().getStyleClass().contains("success")));

        runAndWait(stepPath, 2);
        // Each logged response gets its own tab, and the newest one is selected.
        Fx.waitFor("a tab for each response", () -> history.getTabs().size() == 2);
        assertEquals(history.getTabs().getLast(), history.getSelectionModel().getSelectedItem());
        Tab oldest = history.getTabs().getFirst();
        // The oldest tab is removed and its onClosed handler is called with a CLOSED_EVENT; the
        // count below shows that closing a response's tab deletes that logged response.
        Fx.run(() -> {
            history.getTabs().remove(oldest);
            oldest.getOnClosed().handle(new Event(Tab.CLOSED_EVENT));
        });
        assertEquals(1, CallLogRepository.getAll(stepPath).size());
    }

    @Test
    void aRunThatCannotCallOrIsRefusedIsLoggedAndStops() throws Exception {
        // With no host property, {host} cannot be resolved, so the call is logged as notCalled
        // with the missing key in the body.
        var stepPath = getClassroomStep("{host}/v11");
        var missing = runAndWait(stepPath, 1);
        assertEquals(CallLog.Result.notCalled, missing.getResult());
        assertEquals("Falta la propiedad: host", missing.getBody());

        // Once host is defined as an ftp URL, the placeholder resolves but the endpoint is
        // rejected for its scheme, again with notCalled.
        Fixtures.properties(stepPath.getParent().resolveSibling("testcase.yml"), Map.of("host", "ftp://localhost"));
        var malformed = runAndWait(stepPath, 2);
        assertEquals(CallLog.Result.notCalled, malformed.getResult());
        assertTrue(malformed.getBody().contains("El esquema debe ser http o https."), malformed.getBody());

        // The socket takes a free port and is closed when the try block ends, so nothing is
        // listening on that port when the run connects.
        try (var socket = new java.net.ServerSocket(0)) {
            Fixtures.properties(stepPath.getParent().resolveSibling("testcase.yml"),
                    Map.of("host", "http://localhost:" + socket.getLocalPort()));
        }
        var refused = runAndWait(stepPath, 3);
        // A connection that fails is logged as exception, and the body starts with the exception's
        // class name.
        assertEquals(CallLog.Result.exception, refused.getResult());
        assertTrue(refused.getBody().startsWith("java.net.ConnectException"), refused.getBody());
    }

    @Test
    void anUnmetAssertionFailsTheRunAndExtractsNothing() throws Exception {
        // The reply never contains 3C, so the only assertion is unmet.
        var stepPath = getClassroomStep("", new Assertion(Assertion.Type.contains, "3C", ""));
        var step = StepService.read(stepPath);
        step.getExtractions().put("classroomName", "//*[local-name()='name']");
        StepService.write(stepPath, step);

        assertEquals(CallLog.Result.assertionsFailed, runAndWait(stepPath, 1).getResult());
        // After a failed assertion no extraction runs, so the test case's properties file is never
        // even created.
        assertFalse(Files.exists(PropertiesRepository.of(stepPath.getParent().resolveSibling("testcase.yml"))));
    }

    @Test
    void extractionsGoWhereTheirKeyIsDeclaredAndOneFindingNothingWritesNone() throws Exception {
        var stepPath = getClassroomStep("");
        var project = stepPath.getParent().getParent().resolveSibling("project.yml");
        var testCase = stepPath.getParent().resolveSibling("testcase.yml");
        // Declaring name at project level, even with an empty value, decides where its extracted
        // value goes; id is not declared anywhere.
        Fixtures.properties(project, Map.of("classroomId", "1", "name", ""));
        var step = StepService.read(stepPath);
        step.setExtractions(new HashMap<>(Map.of("name", "//*[local-name()='name']", "id", "//*[local-name()='id']")));
        StepService.write(stepPath, step);

        assertEquals(CallLog.Result.success, runAndWait(stepPath, 1).getResult());
        // name replaces the project's empty value with 1A, while the undeclared id goes to the
        // test case.
        assertEquals(Map.of("classroomId", "1", "name", "1A"), PropertiesRepository.get(PropertiesRepository.of(project)));
        assertEquals(Map.of("id", "1"), PropertiesRepository.get(PropertiesRepository.of(testCase)));

        // Now id looks for a missing age element and name would find 1. Because one extraction
        // finds nothing, the whole run is extractionsFailed and the project's name stays 1A.
        step.getExtractions().put("id", "//*[local-name()='age']");
        step.getExtractions().put("name", "//*[local-name()='id']");
        StepService.write(stepPath, step);
        assertEquals(CallLog.Result.extractionsFailed, runAndWait(stepPath, 2).getResult());
        assertEquals("1A", PropertiesRepository.get(PropertiesRepository.of(project)).get("name"));
    }

    @Test
    void aStepWithoutEndpointIsNotRun() throws Exception {
        // Neither the project, the test case nor the step has an endpoint, so createCall returns
        // null rather than a call.
        var project = Fixtures.project(folder.resolve("school"), null, SoapVersion.ONE_ONE);
        var stepPath = Fixtures.step(Fixtures.testCase(project, testCase -> {}), step -> step.setPayload("<a/>"));
        assertNull(SoapService.createCall(stepPath));
    }
}
