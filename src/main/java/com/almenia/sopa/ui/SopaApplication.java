/*
 * Builds the main window: a menu bar above a horizontal split of the project tree and the editor,
 * with window size, position and divider restored from the saved config. Closing the window writes
 * the current state back to the config and closes the project monitors. Events from the project
 * tree retitle the window while the application runs, and destroy removes that listener again.
 */
package com.almenia.sopa.ui;

import atlantafx.base.theme.PrimerDark;

import com.almenia.sopa.data.ProjectMonitors;
import com.almenia.sopa.data.yaml.Config;
import com.almenia.sopa.events.Events;
import com.almenia.sopa.events.ProjectTreeViewEvent;
import com.almenia.sopa.ui.editor.EditorPane;
import com.almenia.sopa.ui.lib.Shortcuts;
import com.almenia.sopa.ui.menu.TopMenu;
import com.almenia.sopa.ui.navpane.ProjectPane;
import com.almenia.sopa.ui.navpane.TreeIdentity;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.scene.Scene;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

public class SopaApplication extends Application {

    private Stage stage;

    private static final Logger log = Logger.getLogger(SopaApplication.class.getName());
    private static final Config config = Config.get();

    /**
     * Kept in a field so that destroy removes the same handler object that start adds, since each
     * evaluation of a method reference yields a new object.
     */
    private final EventHandler<ProjectTreeViewEvent> treeSelectionHandler = this::onTreeSelection;

    @Override
    public void start(Stage stage) {
        this.stage = stage;

        log.info("Starting.");

        // Set before the panes are built, because EditorPane registers its event listeners in its
        // own constructor.
        Events.setGlobalEventNode(stage);

        Application.setUserAgentStylesheet(new PrimerDark().getUserAgentStylesheet());

        SplitPane split = new SplitPane();
        split.setId("splitPane");
        split.setOrientation(Orientation.HORIZONTAL);

        ProjectPane left = new ProjectPane();
        left.setMinWidth(200);
        EditorPane right = new EditorPane();
        right.setMinWidth(300);
        split.getItems().addAll(left, right);

        BorderPane root = new BorderPane();
        root.setTop(new TopMenu());
        root.setCenter(split);
        // The NEW shortcut, caught anywhere under root, creates an item in whatever the project
        // tree has selected.
        Shortcuts.on(root, Shortcuts.NEW, left::createInSelected);

        Scene scene = new Scene(root, 800, 500);

        stage.setTitle("Sopa");
        stage.setScene(scene);

        // Load last positions
        stage.setMaximized(config.isWindowMaximized());
        stage.setHeight(config.getWindowSizeHeight());
        stage.setWidth(config.getWindowSizeWidth());
        stage.setX(config.getWindowPositionX());
        stage.setY(config.getWindowPositionY());

        stage.show();

        // Queued after show, so the divider is placed once the window exists. Runnables run in
        // posting order, so this runs before the one below.
        Platform.runLater(() -> split.setDividerPosition(0, config.getLayoutSplitPosition()));
        Platform.runLater(() -> {
            try {Thread.sleep(1); } catch (Exception ignored) { }
            config.reloadSavedState();
        });

        stage.setOnCloseRequest(windowEvent -> {
            log.info("Stopping.");
            // update copies the current stage and layout state into the config before it is saved,
            // and the monitors close only after that.
            config.update(stage, root).save();
            ProjectMonitors.close();
            log.info("Stopped.");
        });

        log.info("Loading custom styles form resources.");
        try {
            // A missing resource makes getResource return null, so toExternalForm throws and the
            // catch below logs it. The window still runs, with only the base theme.
            String globalStyle = getClass().getResource("/style.css").toExternalForm();
            String xmlStyle = getClass().getResource("/code-area.css").toExternalForm();
            scene.getStylesheets().addAll(globalStyle, xmlStyle);
        } catch (Exception ex) {
            log.log(Level.WARNING, "Failed to load style resource files.", ex);
        }

        log.info("Started.");

        // Registered last, after the stage is shown.
        Events.addListener(ProjectTreeViewEvent.SELECTED, treeSelectionHandler);
    }

    public void destroy() {
        Events.removeListener(ProjectTreeViewEvent.SELECTED, treeSelectionHandler);
    }

    /**
     * Selecting a tree item at /work/demo sets the title to "Sopa - /work/demo".
     */
    private void onTreeSelection(ProjectTreeViewEvent event) {
        TreeIdentity treeIdentity = event.get();
        stage.setTitle("Sopa - %s".formatted(treeIdentity.path()));
    }
}
