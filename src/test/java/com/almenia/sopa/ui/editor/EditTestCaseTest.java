/*
 * Opens the test case editor on a fixture test case of a project that has a project-wide header
 * and a downloaded WSDL from a local TestServer. It renames the case, picks the endpoint and the
 * action through SelectDialog, saves with Ctrl+S, switches the case off, and then reads the file
 * back. The static helpers pick and pickers are shared with the step editor tests.
 */
package com.almenia.sopa.ui.editor;

import atlantafx.base.controls.ToggleSwitch;

import com.almenia.sopa.Fixtures;
import com.almenia.sopa.Fx;
import com.almenia.sopa.project.ProjectService;
import com.almenia.sopa.server.TestServer;
import com.almenia.sopa.soap.SoapVersion;
import com.almenia.sopa.testcase.TestCaseRepository;
import com.almenia.sopa.testcase.TestCaseService;
import com.almenia.sopa.ui.lib.SelectDialog;
import com.almenia.sopa.wsdl.WsdlService;

import java.nio.file.Path;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class EditTestCaseTest {

    @TempDir
    Path folder;

    /** Picks the option of the select dialog that the button opens. */
    static void pick(Button opener, String option) {
        Fx.run(opener::fire);
        var dialog = Fx.window(SelectDialog.class);
        // The option is matched by button label: the endpoint URL for the endpoint picker and the
        // short operation name for the action picker.
        Fx.run(() -> Fx.labeled(dialog.getScene().getRoot(), Button.class, option).fire());
    }

    /** The endpoint and action pickers of an editor, in that order. */
    static List<Button> pickers(Parent editor) {
        // Only the two pickers carry the text "Seleccionar", and callers index them by position, 0
        // for the endpoint and 1 for the action.
        return Fx.all(editor, Button.class).stream().filter(button -> "Seleccionar".equals(button.getText())).toList();
    }

    @Test
    void editTestCaseSavesItsFieldsAndPicksEndpointAndActionFromTheWsdl() throws Exception {
        var server = TestServer.start(0);
        var endpoint = "http://localhost:%d/v11".formatted(server.getAddress().getPort());
        var projectPath = Fixtures.project(folder.resolve("school"), endpoint, SoapVersion.ONE_ONE);
        var project = ProjectService.read(projectPath);
        // The project header is written before the editor opens, so the editor can show it; the
        // lookup at 459 fails if the header is missing.
        project.getHeaders().put("X-Project", "p");
        ProjectService.write(projectPath, project);
        WsdlService.download(projectPath, null, endpoint, 10);
        var testCasePath = Fixtures.testCase(projectPath, testCase -> {});

        var stage = Fx.start();
        var pane = Fx.call(() -> {
            var editor = new TestCaseEditorPane(testCasePath, TestCaseService.read(testCasePath));
            stage.setScene(new Scene(editor, 800, 500));
            stage.show();
            return editor;
        });
        // Used as an assertion: the project's header must be shown as a Label in the test case
        // editor.
        Fx.labeled(pane, Label.class, "X-Project");

        // "nuevo caso" is the name a fresh fixture test case starts with.
        var name = Fx.find(pane, TextField.class, field -> "nuevo caso".equals(field.getText()));
        Fx.run(() -> {
            name.setText("Aulas");
            name.fireEvent(new ActionEvent());
        });
        var pickers = pickers(pane);
        pick(pickers.get(0), endpoint);
        pick(pickers.get(1), "GetClassroom");
        // Ctrl+S saves the name, endpoint and action together after the picks.
        Fx.run(() -> name.fireEvent(EditProjectTest.CTRL_S.copyFor(name, name)));
        Fx.run(() -> Fx.find(pane, ToggleSwitch.class, toggle -> true).setSelected(false));

        var saved = TestCaseRepository.get(testCasePath);
        assertEquals("Aulas", saved.getName());
        assertEquals(endpoint, saved.getEndpoint());
        assertEquals(Fixtures.NS + "/GetClassroom", saved.getAction());
        assertFalse(saved.isActive());

        // reopened from the file, the action picker follows the saved endpoint's wsdl
        var reopened = Fx.call(() -> new TestCaseEditorPane(testCasePath, TestCaseService.read(testCasePath)));
        // A fresh editor that is never shown must still enable its action picker, because the
        // saved endpoint has a downloaded WSDL.
        assertFalse(pickers(reopened).get(1).isDisabled());
        // The unshown editor is destroyed before the server stops.
        Fx.run(reopened::destroy);
        server.stop(0);
    }
}
