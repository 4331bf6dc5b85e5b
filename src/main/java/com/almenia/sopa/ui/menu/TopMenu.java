/*
 * Builds the window's menu bar: a project menu (open, create and a recent-projects list rebuilt
 * from the config history each time it opens), an application menu that opens the configuration
 * and help dialogs, a disabled stretching spacer, and a right-aligned properties toggle. The
 * selection in the project tree reaches this class through a ProjectTreeViewEvent listener, which
 * stores the path and kind for the next properties dialog. At most one properties dialog is
 * tracked in a field. destroy() removes the listener and closes that dialog.
 */
package com.almenia.sopa.ui.menu;

import com.almenia.sopa.data.yaml.Config;
import com.almenia.sopa.data.yaml.Kind;
import com.almenia.sopa.events.Events;
import com.almenia.sopa.events.ProjectTreeViewEvent;
import com.almenia.sopa.project.ProjectService;
import com.almenia.sopa.ui.ConfigDialog;
import com.almenia.sopa.ui.HelpDialog;
import com.almenia.sopa.ui.PropertiesDialog;
import com.almenia.sopa.ui.create.CreateProjectDialog;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.FileChooser;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignA;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignF;
import org.kordamp.ikonli.materialdesign2.MaterialDesignH;

public class TopMenu extends MenuBar {
    private static final Logger log = Logger.getLogger(TopMenu.class.getName());

    private Menu projectMenu;
    /**
     * Keeps only the history items added by updateProjectHistory, so they can be removed on the
     * next refresh while the open, create and separator items stay in place.
     */
    private Map<Path, MenuItem> projectHistoryMenuItemsByPath = new HashMap<>();
    private final Menu separatorMenu;
    private final Menu propertiesMenu;
    private final Label propertiesLabel;
    private PropertiesDialog propertiesDialog;
    private Path selectedPath;
    private Kind selectedKind;
    /**
     * Stored once so that destroy() passes the same handler object to removeListener; a fresh
     * this::onSelection would be a different instance.
     */
    private final EventHandler<ProjectTreeViewEvent> selectionHandler = this::onSelection;

    public TopMenu() {
        // Project
        projectMenu = new Menu("Proyecto", FontIcon.of(MaterialDesignF.FOLDER));
        // Rebuilding on every show keeps the list in step with the config history without any
        // other notification.
        projectMenu.setOnShown(e -> updateProjectHistory());

        MenuItem openProject = new MenuItem("Abrir proyecto", FontIcon.of(MaterialDesignF.FOLDER_OPEN));
        openProject.setOnAction(e -> openProject());
        MenuItem createProject = new MenuItem("Crear proyecto", FontIcon.of(MaterialDesignF.FOLDER_EDIT));
        createProject.setOnAction(e -> createProject());
        projectMenu.getItems().addAll(openProject, createProject, new SeparatorMenuItem());

        // Properties: a label with a checkbox icon as the menu graphic; clicking it toggles the properties dialog.
        propertiesLabel = new Label("Propiedades", FontIcon.of(MaterialDesignC.CHECKBOX_BLANK_OUTLINE));
        // The properties menu has no items, so the toggle is driven by a mouse click on its
        // graphic label.
        propertiesLabel.setOnMouseClicked(e -> toggleProperties());
        propertiesMenu = new Menu();
        propertiesMenu.setGraphic(propertiesLabel);

        // Application
        MenuItem config = new MenuItem("Configuración", FontIcon.of(MaterialDesignC.COG));
        config.setOnAction(e -> new ConfigDialog(getScene().getWindow()).show());
        MenuItem help = new MenuItem("Ayuda", FontIcon.of(MaterialDesignH.HELP_CIRCLE_OUTLINE));
        help.setOnAction(e -> new HelpDialog(getScene().getWindow()).show());
        Menu appMenu = new Menu("Aplicación", FontIcon.of(MaterialDesignA.APPLICATION_COG));
        appMenu.getItems().addAll(config, help);

        // Separator. A disabled menu whose Region child stretches via HBox grow and right-aligns "Propiedades".
        separatorMenu = new Menu();
        // Disabled so the spacer header can't be opened or focused.
        separatorMenu.setDisable(true);

        // The spacer must come before the properties menu so that its growth pushes the properties
        // menu to the right end of the bar.
        getMenus().addAll(projectMenu, appMenu, separatorMenu, propertiesMenu);

        Events.addListener(ProjectTreeViewEvent.SELECTED, selectionHandler);
    }

    @Override
    protected void layoutChildren() {
        // The node that renders the spacer header may not exist until the skin is built, so the
        // instanceof check skips it until then. Values are set only when they differ, to avoid
        // property changes on every layout pass, and before super so this pass already uses them.
        Node spacer = separatorMenu.getStyleableNode();
        if (spacer instanceof Region region) {
            if (HBox.getHgrow(region) != Priority.ALWAYS) HBox.setHgrow(region, Priority.ALWAYS);
            if (region.getMaxWidth() != Double.MAX_VALUE) region.setMaxWidth(Double.MAX_VALUE);
        }
        super.layoutChildren();
    }

    public void destroy() {
        Events.removeListener(ProjectTreeViewEvent.SELECTED, selectionHandler);
        if (propertiesDialog != null) propertiesDialog.close();
    }

    private void onSelection(ProjectTreeViewEvent event) {
        // An event without a selection keeps the previous path and kind; until the first selection
        // both stay null and are passed to the dialog as such.
        if (event.get() == null) return;
        selectedPath = event.get().path();
        selectedKind = event.get().kind();
    }

    private void toggleProperties() {
        // While the field is set, a click closes the dialog instead of opening another. The field
        // is cleared only by the callback passed below, which also resets the checkbox icon.
        if (propertiesDialog != null) {
            propertiesDialog.close();
            return;
        }
        propertiesDialog = new PropertiesDialog(getScene().getWindow(),
            propertiesButtonScreenBounds(),
            selectedPath,
            selectedKind,
            () -> {
                propertiesDialog = null;
                propertiesLabel.setGraphic(FontIcon.of(MaterialDesignC.CHECKBOX_BLANK_OUTLINE));
            });
        propertiesLabel.setGraphic(FontIcon.of(MaterialDesignC.CHECKBOX_MARKED));
        propertiesDialog.show();
    }

    private Bounds propertiesButtonScreenBounds() {
        // Anchor to the header button of the properties menu, falling back to its label.
        Node button = propertiesMenu.getStyleableNode();
        if (button == null) button = propertiesLabel;
        // Screen coordinates let the dialog position itself next to the header, even though it
        // lives in its own window.
        return button.localToScreen(button.getBoundsInLocal());
    }

    private void updateProjectHistory() {
        // Removing the items in the menu
        for (var item : projectHistoryMenuItemsByPath.values()) projectMenu.getItems().remove(item);
        projectHistoryMenuItemsByPath.clear();

        // New items
        for (var projectPath : Config.get().getProjectHistory()) {
            var menuItem = new MenuItem(projectPath.toString(), FontIcon.of(MaterialDesignF.FOLDER_CLOCK));
            menuItem.setOnAction(e -> {
                log.info("Loading history project %s".formatted(projectPath));
                ProjectService.open(projectPath);
            });
            projectMenu.getItems().add(menuItem);
            projectHistoryMenuItemsByPath.put(projectPath, menuItem);
        }
    }

    private void openProject() {
        var chooser = new FileChooser();
        chooser.setTitle("Crear carpeta y abrir como proyecto");
        var projectFilter = new FileChooser.ExtensionFilter("Ficheros de proyecto", "project.yml");
        chooser.getExtensionFilters().add(projectFilter);
        chooser.setSelectedExtensionFilter(projectFilter);
        var projectFile = chooser.showOpenDialog(getScene().getWindow());
        // A null file means the chooser was cancelled, so nothing is opened.
        if (projectFile == null) return;
        var project = projectFile.toPath();

        log.info("Opening project %s.".formatted(project));
        // The project is identified by its project.yml file, not by its directory.
        ProjectService.open(project);
    }

    private void createProject() {
        new CreateProjectDialog(getScene().getWindow()).show();
    }
}
