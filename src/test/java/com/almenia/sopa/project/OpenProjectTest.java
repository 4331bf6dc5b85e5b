/*
 * An end-to-end check of opening a version-1 project in a live window. ProjectService.open must
 * migrate the project on disk, moving inline properties into .properties files and writing
 * AGENTS.md. It must also fill the navigation tree in step order and list the project as recent,
 * so the project menu can reopen it after it is closed.
 */
package com.almenia.sopa.project;

import com.almenia.sopa.Fx;
import com.almenia.sopa.data.yaml.Config;
import com.almenia.sopa.properties.PropertiesRepository;
import com.almenia.sopa.ui.menu.TopMenu;
import com.almenia.sopa.ui.navpane.ProjectPane;
import com.almenia.sopa.ui.navpane.TreeIdentity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javafx.scene.Scene;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OpenProjectTest {

    @TempDir
    Path folder;

    /** A project as version 1 wrote it: no version, properties inline. */
    static Path legacyProject(Path folder) throws Exception {
        // There is no version key, so the project counts as version 1.
        Files.writeString(folder.resolve("project.yml"), """
                # com.almenia.sopa.Project
                name: Legacy
                properties:
                  host: localhost
                """);
        var testCase = Files.createDirectories(folder.resolve("testcase-1"));
        Files.writeString(testCase.resolve("testcase.yml"), """
                # com.almenia.sopa.TestCase
                name: Caso
                properties:
                  id: 7
                """);
        // A properties file already holds id=8 while the yml says 7; the test expects 8 after
        // migration, so the existing file wins.
        Files.writeString(testCase.resolve("testcase.properties"), "id=8\n");
        // step-2 is created first, so a tree that listed folders in creation order would show them
        // in the wrong order.
        for (var step : List.of("step-2", "step-1")) {
            Files.writeString(Files.createDirectories(testCase.resolve(step)).resolve("step.yml"),
                    "# com.almenia.sopa.Step\nname: " + step + "\n");
        }
        return folder.resolve("project.yml");
    }

    @Test
    @SuppressWarnings("unchecked")
    void openProjectMigratesItAndShowsItsTreeAndListsItAsRecent() throws Exception {
        var project = legacyProject(folder);
        var stage = Fx.start();
        // The panes, the scene and the open call all run on the FX thread.
        var tree = Fx.call(() -> {
            var root = new BorderPane(new ProjectPane());
            root.setTop(new TopMenu());
            stage.setScene(new Scene(root, 400, 300));
            stage.show();
            Config.get().reloadSavedState();
            ProjectService.open(project);
            return (TreeView<TreeIdentity>) root.lookup(".tree-view");
        });

        assertEquals(Map.of("host", "localhost"), PropertiesRepository.get(folder.resolve("project.properties")));
        assertEquals(Map.of("id", "8"), PropertiesRepository.get(folder.resolve("testcase-1/testcase.properties")));
        var migrated = Files.readString(project);
        assertTrue(migrated.contains("version: 2") && !migrated.contains("properties"), migrated);
        assertTrue(Files.exists(folder.resolve("AGENTS.md")));
        assertFalse(Files.readString(folder.resolve("testcase-1/testcase.yml")).contains("properties"));

        // The tree fills after open returns, so the test polls until the root holds the project,
        // the project holds one test case, and the test case holds two steps.
        Fx.waitFor("project, test case and both steps", () -> !tree.getRoot().getChildren().isEmpty()
                && tree.getRoot().getChildren().getFirst().getChildren().size() == 1
                && tree.getRoot().getChildren().getFirst().getChildren().getFirst().getChildren().size() == 2);
        TreeItem<TreeIdentity> testCase = tree.getRoot().getChildren().getFirst().getChildren().getFirst();
        assertEquals(folder.resolve("testcase-1/testcase.yml"), testCase.getValue().path());
        // step-1 comes first even though it was created second.
        assertEquals(folder.resolve("testcase-1/step-1/step.yml"), testCase.getChildren().getFirst().getValue().path());

        Fx.run(() -> ProjectService.close(project));
        // Closing clears the tree at once, with no waiting needed.
        assertTrue(tree.getRoot().getChildren().isEmpty());
        var menu = Fx.call(() -> {
            var projectMenu = ((TopMenu) ((BorderPane) stage.getScene().getRoot()).getTop()).getMenus().getFirst();
            // Runs the menu's on-shown handler by hand, with a null event, the way showing the
            // menu would.
            projectMenu.getOnShown().handle(null);
            return projectMenu;
        });
        // The recent entry is the menu item whose text is the project.yml path; firing it reopens
        // the project.
        Fx.run(() -> menu.getItems().stream().filter(item -> project.toString().equals(item.getText()))
                .findFirst().orElseThrow().fire());
        Fx.waitFor("the recent project reopened", () -> tree.getRoot().getChildren().size() == 1);
    }
}
