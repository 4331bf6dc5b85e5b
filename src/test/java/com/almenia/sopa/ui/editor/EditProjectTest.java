/*
 * Opens the project editor on a fixture project and checks that each kind of edit is written to
 * the project file, read back through ProjectRepository. The name is committed with Enter, sent as
 * an ActionEvent. The endpoint takes effect when its version radio is chosen. Headers are saved
 * with Ctrl+S, including a new row whose value was committed before its key was typed.
 */
package com.almenia.sopa.ui.editor;

import com.almenia.sopa.Fixtures;
import com.almenia.sopa.Fx;
import com.almenia.sopa.project.ProjectRepository;
import com.almenia.sopa.project.ProjectService;
import com.almenia.sopa.soap.SoapVersion;

import java.nio.file.Path;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EditProjectTest {

    @TempDir
    Path folder;

    /**
     * A Ctrl+S press: shift off, control on, alt and meta off. Callers retarget it with copyFor so
     * that it is dispatched from a node inside the editor.
     */
    static final KeyEvent CTRL_S = new KeyEvent(KeyEvent.KEY_PRESSED, "s", "s", KeyCode.S, false, true, false, false);

    @Test
    void editProjectSavesNameEndpointsAndHeaders() throws Exception {
        var projectPath = Fixtures.project(folder.resolve("school"), null, SoapVersion.ONE_ONE);
        var stage = Fx.start();
        var pane = Fx.call(() -> {
            var editor = new ProjectEditorPane(projectPath, ProjectService.read(projectPath));
            stage.setScene(new Scene(editor, 800, 500));
            stage.show();
            return editor;
        });

        // The name field is found by its text, "school", the name the fixture project starts with.
        var name = Fx.find(pane, TextField.class, field -> "school".equals(field.getText()));
        Fx.run(() -> {
            name.setText("Escuela");
            name.fireEvent(new ActionEvent());
        });
        assertEquals("Escuela", ProjectRepository.get(projectPath).getName());

        // The endpoint field is found by its prompt text.
        var endpoint = Fx.find(pane, TextField.class, field -> "http://host/servicio".equals(field.getPromptText()));
        Fx.run(() -> {
            // The URL is typed with spaces around it, and the assertion reads it trimmed, so the
            // editor trims before storing.
            endpoint.setText(" http://localhost:1/v12 ");
            Fx.labeled(pane, RadioButton.class, "v1.2").fire();
        });
        // Choosing v1.2 alone stores the endpoint with ONE_TWO; no Enter is sent on the endpoint
        // field.
        assertEquals(SoapVersion.ONE_TWO, ProjectRepository.get(projectPath).versionOf("http://localhost:1/v12"));

        Fx.run(() -> {
            Fx.find(pane, TextField.class, field -> "llave".equals(field.getPromptText())).setText("X-Key");
            Fx.find(pane, TextField.class, field -> "valor".equals(field.getPromptText())).setText("abc");
            // The header key and value were typed without committing either, so it is the Ctrl+S
            // that saves them.
            name.fireEvent(CTRL_S.copyFor(name, name));
        });
        assertEquals(Map.of("X-Key", "abc"), ProjectRepository.get(projectPath).getHeaders());

        // a new row whose value is typed and committed before its key
        Fx.run(() -> {
            Fx.labeled(pane, Button.class, "Agregar header").fire();
            // The new row's value field is the last one prompted "valor".
            var value = Fx.all(pane, TextField.class).stream().filter(field -> "valor".equals(field.getPromptText())).toList().getLast();
            value.setText("def");
            value.fireEvent(new ActionEvent());
            Fx.all(pane, TextField.class).stream().filter(field -> "llave".equals(field.getPromptText())).toList().getLast().setText("X-Other");
            name.fireEvent(CTRL_S.copyFor(name, name));
        });
        // The earlier header survives, and the new row's key is joined to the value that was
        // committed before it.
        assertEquals(Map.of("X-Key", "abc", "X-Other", "def"), ProjectRepository.get(projectPath).getHeaders());
    }
}
