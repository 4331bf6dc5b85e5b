/*
 * Exercises the project tree and the services behind it: creating with Ctrl+N inside the
 * selection, toggling active, duplicating, copy, cut and paste through Clipboard, drag-style
 * moves, and deleting with confirmation followed by undo. The file system is checked directly
 * after each operation. The tree, which updates after the files change, is queried through find
 * under waits. Each step builds on the numbered folders that the previous steps left, so the order
 * of the steps matters.
 */
package com.almenia.sopa.ui.navpane;

import com.almenia.sopa.Fixtures;
import com.almenia.sopa.Fx;
import com.almenia.sopa.data.yaml.Kind;
import com.almenia.sopa.project.ProjectService;
import com.almenia.sopa.soap.SoapVersion;
import com.almenia.sopa.step.StepRepository;
import com.almenia.sopa.step.StepService;
import com.almenia.sopa.testcase.TestCaseRepository;
import com.almenia.sopa.testcase.TestCaseService;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TreeOperationsTest {

    @TempDir
    Path folder;

    /**
     * Set once the pane exists, and read by item and select.
     */
    TreeView<TreeIdentity> tree;

    /**
     * Runs the search on the FX thread; returns null when no item has that path.
     */
    TreeItem<TreeIdentity> item(Path path) {
        return Fx.call(() -> find(tree.getRoot(), path));
    }

    /**
     * Depth-first search that returns the first descendant whose path matches; the parent itself
     * is never compared, so passing the root searches only the loaded projects.
     */
    static TreeItem<TreeIdentity> find(TreeItem<TreeIdentity> parent, Path path) {
        for (var child : parent.getChildren()) {
            if (child.getValue().path().equals(path)) return child;
            var found = find(child, path);
            if (found != null) return found;
        }
        return null;
    }

    void select(Path path) {
        // Waits for the item to appear first, because the tree follows the files with a delay.
        Fx.waitFor("item " + path, () -> find(tree.getRoot(), path) != null);
        Fx.run(() -> tree.getSelectionModel().select(find(tree.getRoot(), path)));
    }

    static String name(Path stepPath) throws Exception {
        return StepRepository.get(stepPath).getName();
    }

    @Test
    @SuppressWarnings("unchecked")
    void treeOperationsCreateCopyMoveDeleteAndUndo() throws Exception {
        var project = Fixtures.project(folder.resolve("school"), null, SoapVersion.ONE_ONE);
        var school = project.getParent();
        var stage = Fx.start();
        var pane = Fx.call(() -> {
            var projects = new ProjectPane();
            stage.setScene(new Scene(projects, 400, 600));
            stage.show();
            ProjectService.open(project);
            return projects;
        });
        tree = (TreeView<TreeIdentity>) pane.lookup(".tree-view");

        // Ctrl+N creates inside the selection
        select(project);
        Fx.run(pane::createInSelected);
        // The first test case created in the project lands in testcase-1.
        var testCase = school.resolve("testcase-1/testcase.yml");
        select(testCase);
        Fx.run(pane::createInSelected);
        // With a test case selected, Ctrl+N adds step-1 inside it; with a step selected, Ctrl+N
        // adds step-2 beside it.
        var step1 = school.resolve("testcase-1/step-1/step.yml");
        select(step1);
        Fx.run(pane::createInSelected);
        var step2 = school.resolve("testcase-1/step-2/step.yml");
        assertTrue(Files.exists(step2));

        StepService.toggleActive(step1);
        TestCaseService.toggleActive(testCase);
        assertFalse(StepRepository.get(step1).isActive());
        assertFalse(TestCaseRepository.get(testCase).isActive());

        // The duplicate takes the next free number, step-3, and its name gets " (copia)" appended.
        StepService.duplicate(step1);
        assertEquals("nuevo paso (copia)", name(school.resolve("testcase-1/step-3/step.yml")));
        // The copied test case testcase-2 keeps the step folder names of the original, up to
        // step-3.
        TestCaseService.duplicate(testCase);
        assertTrue(Files.exists(school.resolve("testcase-2/step-3/step.yml")));
        // A duplicated project goes into the sibling folder school-1.
        ProjectService.duplicate(project);
        assertTrue(Files.exists(folder.resolve("school-1/testcase-2/step-3/step.yml")));

        // copy a step onto a test case, cut one below a step, cut a test case onto another project
        Clipboard.copy(new TreeIdentity(Kind.step, step2));
        // Pasting onto a test case appends the step after the three it holds, as step-4.
        Clipboard.paste(new TreeIdentity(Kind.testcase, school.resolve("testcase-2/testcase.yml")));
        assertEquals("nuevo paso (copia)", name(school.resolve("testcase-2/step-4/step.yml")));
        Clipboard.cut(new TreeIdentity(Kind.step, school.resolve("testcase-1/step-3/step.yml")));
        Clipboard.paste(new TreeIdentity(Kind.step, step1));
        // The cut step-3 is pasted right below step-1, taking the place of step-2; the old step-2
        // shifts to step-3, and no step-4 is left behind.
        assertEquals("nuevo paso (copia)", name(step2));
        assertEquals("nuevo paso", name(school.resolve("testcase-1/step-3/step.yml")));
        assertFalse(Files.exists(school.resolve("testcase-1/step-4")));
        Clipboard.cut(new TreeIdentity(Kind.testcase, school.resolve("testcase-2/testcase.yml")));
        // school-1 already has testcase-1 and testcase-2, so the pasted case becomes testcase-3,
        // keeping step-4, and is removed from school.
        Clipboard.paste(new TreeIdentity(Kind.project, folder.resolve("school-1/project.yml")));
        assertTrue(Files.exists(folder.resolve("school-1/testcase-3/step-4/step.yml")));
        assertFalse(Files.exists(school.resolve("testcase-2")));

        // dragging: a step above another, a test case onto another project
        StepRepository.moveReordering(step2, step1, true);
        assertEquals("nuevo paso (copia)", name(step1));
        // Moved back into school, where testcase-3 is free, the test case keeps that folder name.
        TestCaseRepository.move(folder.resolve("school-1/testcase-3/testcase.yml"), project);
        assertTrue(Files.exists(school.resolve("testcase-3/step-4/step.yml")));

        // Supr asks first, then deletes; Ctrl+Z brings it back
        select(step2);
        // not waited for: the confirmation blocks until answered
        Platform.runLater(() -> tree.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DELETE, false, false, false, false)));
        // Two windows means the stage plus the confirmation dialog.
        Fx.waitFor("the confirmation", () -> Window.getWindows().size() == 2);
        var confirm = Fx.call(() -> Window.getWindows().stream().filter(window -> window != stage).findFirst().orElseThrow());
        Fx.run(() -> {
            var dialog = (DialogPane) confirm.getScene().getRoot();
            assertTrue(dialog.getHeaderText().startsWith("Seguro que desea eliminar el paso"));
            ((Button) dialog.lookupButton(dialog.getButtonTypes().getFirst())).fire();
        });
        // The deletion happens after the dialog closes, so the test polls the file.
        Fx.waitFor("the step deleted", () -> !Files.exists(step2));
        // Ctrl+Z on the tree restores the step before the run returns.
        Fx.run(() -> tree.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "z", "z", KeyCode.Z, false, true, false, false)));
        assertTrue(Files.exists(step2));

        // The tree catches up with the moves only later, so the test waits for both the new item
        // and the vanished one.
        Fx.waitFor("the tree to follow the files", () -> find(tree.getRoot(), school.resolve("testcase-3/step-4/step.yml")) != null
                && find(tree.getRoot(), school.resolve("testcase-2/testcase.yml")) == null);
        Fx.run(() -> ProjectService.close(project));
        // Closing the project removes its item from the tree.
        assertEquals(null, item(project));
    }
}
