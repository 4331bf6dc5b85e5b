/*
 * Builds a project whose endpoint is served by a local TestServer, downloads its WSDL, and opens
 * the step editor on a fixture step that uses that endpoint. Picking an action fills the payload
 * with a highlighted sample request. Tab and Shift+Tab indent and outdent the XML, and added
 * assertions, extractions and the active switch reach the step file without any explicit save. A
 * second test checks how a bare XmlArea picks its indent width.
 */
package com.almenia.sopa.ui.editor;

import atlantafx.base.controls.ToggleSwitch;

import com.almenia.sopa.Fixtures;
import com.almenia.sopa.Fx;
import com.almenia.sopa.data.yaml.Assertion;
import com.almenia.sopa.server.TestServer;
import com.almenia.sopa.soap.SoapVersion;
import com.almenia.sopa.step.StepRepository;
import com.almenia.sopa.step.StepService;
import com.almenia.sopa.ui.editor.step.StepEditorPane;
import com.almenia.sopa.ui.lib.XmlArea;
import com.almenia.sopa.wsdl.WsdlService;

import java.nio.file.Path;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EditStepTest {

    @TempDir
    Path folder;

    /**
     * Builds a Tab key press, with Shift when asked; XmlArea indents on Tab and outdents on
     * Shift+Tab.
     */
    static KeyEvent tab(boolean shift) {
        return new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.TAB, shift, false, false, false);
    }

    @Test
    @SuppressWarnings("unchecked")
    void editStepFillsThePayloadFromTheWsdlAndSavesAssertionsAndExtractions() throws Exception {
        // Port 0 asks for any free port, so the endpoint is built from the port the server
        // reports.
        var server = TestServer.start(0);
        var endpoint = "http://localhost:%d/v11".formatted(server.getAddress().getPort());
        var projectPath = Fixtures.project(folder.resolve("school"), endpoint, SoapVersion.ONE_ONE);
        // The WSDL is downloaded before the editor opens, so that the action picker has operations
        // to offer.
        WsdlService.download(projectPath, null, endpoint, 10);
        var testCasePath = Fixtures.testCase(projectPath, testCase -> {});
        var stepPath = Fixtures.step(testCasePath, step -> step.setEndpoint(endpoint));

        var stage = Fx.start();
        var pane = Fx.call(() -> {
            var editor = new StepEditorPane(stepPath, StepService.read(stepPath));
            stage.setScene(new Scene(editor, 900, 700));
            stage.show();
            return editor;
        });
        // The second picker is the action picker; it is enabled because the step's endpoint has a
        // downloaded WSDL.
        var actionPicker = EditTestCaseTest.pickers(pane).get(1);
        assertFalse(actionPicker.isDisabled());
        EditTestCaseTest.pick(actionPicker, "GetClassroom");
        var payload = Fx.find(pane, XmlArea.class, area -> true);
        // The sample request is filled in after the pick, so the test polls for it.
        Fx.waitFor("the sample request", () -> payload.getText().contains("<sch:GetClassroom"));
        // The envelope uses the SOAP 1.1 namespace, which matches the project's ONE_ONE version.
        assertTrue(payload.getText().startsWith("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"));
        int tag = payload.getText().indexOf("sch:GetClassroom");
        // tag + 1 falls inside the element name, where the highlighting must have applied the
        // xml-element style.
        assertTrue(Fx.call(() -> payload.getStyleOfChar(tag + 1)).contains("xml-element"));

        Fx.run(() -> {
            payload.moveTo(0);
            // With the caret at 0 and no selection, Tab adds two spaces before the envelope tag.
            payload.fireEvent(tab(false));
        });
        assertTrue(payload.getText().startsWith("  <soapenv:Envelope"));
        Fx.run(() -> {
            payload.selectRange(0, 10);
            // Shift+Tab over a selection on that line removes the same two spaces.
            payload.fireEvent(tab(true));
        });
        assertTrue(payload.getText().startsWith("<soapenv:Envelope"));

        Fx.run(() -> {
            Fx.labeled(pane, Button.class, "Agregar aserción").fire();
            var type = Fx.find(pane, ComboBox.class, box -> true);
            type.setValue(Assertion.Type.xPath);
            Fx.find(pane, TextField.class, field -> "expresión".equals(field.getPromptText())).setText("//*[local-name()='name']");
            // the header rows come first, then the assertion's
            Fx.all(pane, TextField.class).stream().filter(field -> "valor".equals(field.getPromptText())).toList().getLast().setText("1A");
            Fx.labeled(pane, Button.class, "Agregar extracción").fire();
            Fx.find(pane, TextField.class, field -> "propiedad".equals(field.getPromptText())).setText("classroomName");
            Fx.find(pane, TextField.class, field -> "xpath".equals(field.getPromptText())).setText("//*[local-name()='name']");
            // The active switch is the only ToggleSwitch in the editor; turning it off must store
            // the step as inactive.
            Fx.find(pane, ToggleSwitch.class, toggle -> true).setSelected(false);
        });

        // Nothing was explicitly saved, so each edit above must already have been written to the
        // step file.
        var saved = StepRepository.get(stepPath);
        // The stored action is the SOAPAction, namespace plus "/GetClassroom", not the short name
        // shown on the picker button.
        assertEquals(Fixtures.NS + "/GetClassroom", saved.getAction());
        assertTrue(saved.getPayload().contains("<sch:GetClassroom"));
        assertEquals(Assertion.Type.xPath, saved.getAssertions().getFirst().getType());
        assertEquals("1A", saved.getAssertions().getFirst().getValue());
        assertEquals(Map.of("classroomName", "//*[local-name()='name']"), saved.getExtractions());
        assertFalse(saved.isActive());
        server.stop(0);
    }

    @Test
    void tabIndentsByTheFirstIndentedTagPastABlankLine() throws Exception {
        Fx.start();
        var area = Fx.call(XmlArea::new);
        Fx.run(() -> {
            // The indent unit comes from the first indented tag, skipping the blank line: <b/> has
            // four spaces, so Tab at offset 0 adds four spaces rather than two.
            area.setXml("<a>\n\n    <b/>\n</a>");
            area.moveTo(0);
            area.fireEvent(tab(false));
        });
        assertEquals("    <a>\n\n    <b/>\n</a>", area.getText());
    }
}
