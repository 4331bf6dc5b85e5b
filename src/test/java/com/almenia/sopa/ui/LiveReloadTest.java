/*
 * Checks that edits made to a project's files on disk, outside the app, show up in the ProjectPane
 * tree and in the open EditorPane. It opens a project's only step in the editor, renames that step
 * in its step.yml, adds a step-2 folder and then deletes it, waiting after each change for the UI
 * to follow. Every wait polls, so a change that never appears fails the test.
 */
package com.almenia.sopa.ui;

import com.almenia.sopa.Fixtures;
import com.almenia.sopa.Fx;
import com.almenia.sopa.project.ProjectService;
import com.almenia.sopa.soap.SoapVersion;
import com.almenia.sopa.ui.editor.EditorPane;
import com.almenia.sopa.ui.navpane.ProjectPane;
import com.almenia.sopa.ui.navpane.TreeIdentity;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LiveReloadTest {

    @TempDir
    Path folder;

    /**
     * Counts an item together with all its descendants, so one new step raises the total by
     * exactly one, from 4 to 5.
     */
    static long count(TreeItem<TreeIdentity> item) {
        return 1 + item.getChildren().stream().mapToLong(LiveReloadTest::count).sum();
    }

    @Test
    @SuppressWarnings("unchecked")
    void filesChangedOutsideUpdateTheTreeAndTheOpenEditor() throws Exception {
        var project = Fixtures.project(folder.resolve("school"), null, SoapVersion.ONE_ONE);
        var stepPath = Fixtures.step(Fixtures.testCase(project, edited -> {}), step -> step.setName("Antes"));
        var stage = Fx.start();
        var split = Fx.call(() -> {
            var panes = new SplitPane(new ProjectPane(), new EditorPane());
            stage.setScene(new Scene(panes, 800, 500));
            stage.show();
            ProjectService.open(project);
            return panes;
        });
        var tree = (TreeView<TreeIdentity>) split.lookup(".tree-view");
        Fx.waitFor("project, test case and step", () -> count(tree.getRoot()) == 4);
        // Follows the first child three levels down from the root to reach the step and open it in
        // the editor.
        Fx.run(() -> tree.getSelectionModel().select(tree.getRoot().getChildren().getFirst().getChildren().getFirst().getChildren().getFirst()));
        Fx.waitFor("the step editor", () -> split.lookupAll(".label").stream().anyMatch(label -> "Paso Antes".equals(((Label) label).getText())));

        // The rename happens only in the file, by replacing the text of the name line.
        Files.writeString(stepPath, Files.readString(stepPath).replace("name: Antes", "name: Después"));
        var added = Files.createDirectories(stepPath.getParent().resolveSibling("step-2")).resolve("step.yml");
        // A new step.yml containing just a header comment and a name is enough for the tree to
        // show an extra item.
        Files.writeString(added, "# com.almenia.sopa.Step\nname: Nuevo\n");
        Fx.waitFor("the changed step in the editor", () -> split.lookupAll(".label").stream().anyMatch(label -> "Paso Después".equals(((Label) label).getText())));
        Fx.waitFor("the added step in the tree", () -> count(tree.getRoot()) == 5);

        // The file has to go first, because Files.delete cannot remove a directory that is not
        // empty.
        Files.delete(added);
        Files.delete(added.getParent());
        Fx.waitFor("the removed step gone from the tree", () -> count(tree.getRoot()) == 4);
    }
}
