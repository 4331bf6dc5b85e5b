/*
 * Writes a settings file holding a window size and one loaded project, starts the application on
 * the test stage, and checks the restored window, tree, stylesheets, menus and placeholder label.
 * It then widens the window and requests a close, and expects the new width and the project to be
 * written back to the same file. The project must exist on disk before start, because the settings
 * only hold its path.
 */
package com.almenia.sopa.ui;

import com.almenia.sopa.Fx;
import com.almenia.sopa.data.yaml.Config;
import com.almenia.sopa.data.yaml.Project;
import com.almenia.sopa.data.yaml.Yaml;
import com.almenia.sopa.project.ProjectRepository;
import com.almenia.sopa.ui.navpane.TreeIdentity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartTest {

    @TempDir
    Path folder;

    @Test
    @SuppressWarnings("unchecked")
    void startOpensTheSavedWindowAndProjectsAndClosingSavesThem() throws Exception {
        var stage = Fx.start();
        var project = folder.resolve("demo").resolve("project.yml");
        // Creates the project on disk first, since the saved settings only point at its
        // project.yml.
        ProjectRepository.initializeProject(project.getParent(), new Project("Demo", List.of()));
        var saved = new Config();
        saved.setWindowSizeWidth(900.0);
        saved.setWindowSizeHeight(600.0);
        saved.setLoadedProjects(new LinkedHashSet<>(List.of(project)));
        var settings = Fx.HOME.resolve(".config").resolve("sopa.yml");
        Files.createDirectories(settings.getParent());
        // The file is written before start, at the same path under Fx.HOME that start reads and
        // that closing writes.
        Files.writeString(settings, Yaml.toYaml(saved));

        Fx.run(() -> new SopaApplication().start(stage));

        var root = (BorderPane) stage.getScene().getRoot();
        var tree = (TreeView<TreeIdentity>) root.lookup(".tree-view");
        // The tree fills after start returns, so the test polls for the project instead of
        // asserting at once.
        Fx.waitFor("the saved project in the tree", () -> tree.getRoot().getChildren().size() == 1);
        assertEquals(project, tree.getRoot().getChildren().getFirst().getValue().path());
        assertEquals(2, stage.getScene().getStylesheets().size());
        assertEquals(900.0, stage.getWidth());
        assertEquals(600.0, stage.getHeight());
        var menus = ((MenuBar) root.getTop()).getMenus();
        assertEquals("Proyecto", menus.get(0).getText());
        assertEquals("Aplicación", menus.get(1).getText());
        // The fourth menu carries its title on a Label graphic rather than in its text, so it is
        // read through getGraphic.
        assertEquals("Propiedades", ((Label) menus.get(3).getGraphic()).getText());
        assertTrue(root.lookupAll(".label").stream()
                .anyMatch(label -> "Carga un proyecto y selecciona un caso!".equals(((Label) label).getText())));

        Fx.run(() -> {
            stage.setWidth(1000);
            // A close-request event is fired, not stage.close(), so that the close-request
            // handling runs and persists the window width, now 1000.
            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
        });
        var written = Files.readString(settings);
        assertTrue(written.contains("windowSizeWidth: 1000.0"), written);
        // Loaded projects are stored as file URIs, so the check searches for the text of
        // project.toUri().
        assertTrue(written.contains(project.toUri().toString()), written);
    }
}
