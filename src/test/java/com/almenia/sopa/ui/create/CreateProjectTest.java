/*
 * Opens the create-project dialog from an empty project pane, and checks that a folder that
 * already holds a file is refused with an error, while a folder that does not yet exist is
 * accepted. On success the dialog closes, project.yml and a non-empty AGENTS.md are written, and
 * the new project appears in the pane's tree. The same dialog fields are reused for both attempts.
 */
package com.almenia.sopa.ui.create;

import com.almenia.sopa.Fx;
import com.almenia.sopa.ui.navpane.ProjectPane;
import com.almenia.sopa.ui.navpane.TreeIdentity;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CreateProjectTest {

    @TempDir
    Path folder;

    @Test
    @SuppressWarnings("unchecked")
    void createProjectRefusesAFolderNotEmptyAndWritesTheProjectInAnEmptyOne() throws Exception {
        var stage = Fx.start();
        var pane = Fx.call(() -> {
            var projects = new ProjectPane();
            stage.setScene(new Scene(projects, 400, 300));
            stage.show();
            return projects;
        });
        // Ctrl+N with nothing selected
        Fx.run(pane::createInSelected);
        var dialog = Fx.window(CreateProjectDialog.class);
        var root = dialog.getScene().getRoot();
        // The dialog's path field is the first TextField it holds, so the predicate accepts any
        // field.
        var path = Fx.find(root, TextField.class, field -> true);
        var create = Fx.labeled(root, Button.class, "Crear proyecto");
        // The error label is looked up now so that its visibility can be checked after the refused
        // attempt.
        var error = Fx.labeled(root, Label.class, "No es una carpeta vacia");

        // A stray file makes the temporary folder non-empty, which is the case the dialog must
        // refuse.
        Files.writeString(folder.resolve("notes.txt"), "not a project");
        Fx.run(() -> {
            path.setText(folder.toString());
            create.fire();
        });
        assertTrue(error.isVisible());
        assertTrue(dialog.isShowing());
        // The refusal shows the error, keeps the dialog open and writes nothing.
        assertFalse(Files.exists(folder.resolve("project.yml")));

        // The school folder does not exist yet; creation accepts it and names the project after
        // the folder, as the "name: school" check shows.
        var school = folder.resolve("school");
        Fx.run(() -> {
            path.setText(school.toString());
            create.fire();
        });
        assertFalse(dialog.isShowing());
        assertTrue(Files.readString(school.resolve("project.yml")).contains("name: school"));
        assertTrue(Files.size(school.resolve("AGENTS.md")) > 0);
        var tree = (TreeView<TreeIdentity>) pane.lookup(".tree-view");
        // The tree picks up the new project after the dialog closes, so the test waits for it.
        Fx.waitFor("the new project in the tree", () -> tree.getRoot().getChildren().size() == 1);
        assertEquals(school.resolve("project.yml"), tree.getRoot().getChildren().getFirst().getValue().path());
    }
}
