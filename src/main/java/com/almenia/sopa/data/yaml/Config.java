/*
 * Keeps the user settings (window geometry, divider positions, dialog bounds, limits and two
 * project lists) in one lazily created shared instance. get() reads it from sopa.yml in the user's
 * .config folder, and save() writes it back as YAML through Yaml. UI code copies the current
 * window state in with update and updatePropertiesDialog before saving. reloadSavedState restarts
 * the projects that were open last session and then subscribes to project added and removed
 * events, which keep both project sets current. destroy unsubscribes those same handlers.
 */
package com.almenia.sopa.data.yaml;

import com.almenia.sopa.data.ProjectMonitors;
import com.almenia.sopa.data.RepositoryException;
import com.almenia.sopa.events.Events;
import com.almenia.sopa.events.ProjectEvent;
import com.almenia.sopa.migrations.Migration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.SequencedSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.stage.Stage;

public class Config {
    private static final Logger log = Logger.getLogger(Config.class.getName());
    /**
     * Yaml.toYaml(Config) writes HEADER as the first line, and Yaml.toConfig needs it as a prefix,
     * so a settings file without it loads as defaults.
     */
    public static final String HEADER = "# com.almenia.sopa.Settings";
    private static final Path configs = Path.of(System.getProperty("user.home")).resolve(".config");
    private static final Path config = configs.resolve("sopa.yml");

    /**
     * Insertion order is kept. onProjectAdded puts the newest path first and caps this history at
     * five entries, while loadedProjects has no cap.
     */
    private SequencedSet<Path> projectHistory = new LinkedHashSet<>();
    private SequencedSet<Path> loadedProjects = new LinkedHashSet<>();
    private Boolean windowMaximized = false;
    private Double windowPositionX = 0.0;
    private Double windowPositionY = 0.0;
    private Double windowSizeWidth = 800.0;
    private Double windowSizeHeight = 500.0;
    private Double layoutSplitPosition = 0.2;
    /**
     * These stay null until the dialog's bounds are recorded. The shared mapper leaves out null
     * properties, so these keys are absent from the YAML until then.
     */
    private Double propertiesDialogX = null;
    private Double propertiesDialogY = null;
    private Double propertiesDialogWidth = null;
    private Double propertiesDialogHeight = null;
    private Integer responseHistory = 10;
    private Double responseHistorySplitPaneDividerPosition = 0.2;
    private Double assertionsExtractionsSplitPaneDividerPosition = 0.5;
    private Integer callTimeout = 10;
    private Integer maxUndo = 100;
    private Integer undoMergeSeconds = 10;

    /**
     * Created on the first get() and reused afterwards; save() writes this same object.
     */
    private static Config INSTANCE = null;

    public static Config get() {
        // A missing file, a file without HEADER, or an IOException while reading all end with a
        // default-constructed Config.
        if(INSTANCE == null) {
            try {
                if(Files.exists(config)) {
                    String yaml = Files.readString(config);
                    INSTANCE = Yaml.toConfig(yaml);
                    log.info("Loaded settings: \n%s".formatted(yaml));
                }
            } catch(IOException logAndIgnore) {
                log.log(Level.WARNING, "Cannot load settings.", logAndIgnore);
            }
            if(INSTANCE == null) {
                INSTANCE = new Config();
            }
            // Runs for loaded and default instances alike, pruning saved projects whose folders no
            // longer exist.
            INSTANCE.validateHistory();
        }
        return INSTANCE;
    }

    /**
     * Each stored path's parent is the folder that reloadSavedState monitors. An entry is dropped
     * when that folder is gone, so a deleted project disappears from both sets at the next start.
     */
    private void validateHistory() {
        projectHistory.removeIf(project -> !Files.isDirectory(project.getParent()));
        loadedProjects.removeIf(project -> !Files.isDirectory(project.getParent()));
    }

    public void save() {
        try {
            // Creates only the .config folder itself. Any failure, including the write, is logged
            // and the settings stay unsaved.
            if(!Files.isDirectory(configs)) {
                Files.createDirectory(configs);
            }
            String yaml = Yaml.toYaml(this);
            log.info("Saving settings: \n%s".formatted(yaml));
            Files.writeString(config, yaml);
        } catch (IOException logAndIgnore) {
            log.log(Level.WARNING, "Cannot save settings.", logAndIgnore);
        }
    }

    /**
     * Copies the main window's state in place and returns this, so a call can chain into save().
     * The layout position comes from the first divider of the node with id splitPane. An exception
     * stops the copying midway, and values already set stay changed.
     */
    public Config update(Stage stage, Node root) {
        try {
            setWindowMaximized(stage.isMaximized());
            setWindowSizeHeight(stage.getHeight());
            setWindowSizeWidth(stage.getWidth());
            setWindowPositionX(stage.getX());
            setWindowPositionY(stage.getY());
            setLayoutSplitPosition(((SplitPane) root.lookup("#splitPane")).getDividerPositions()[0]);
        } catch (Exception logAndIgnore) {
            log.log(Level.WARNING, "Cannot update settings.", logAndIgnore);
        }
        return this;
    }

    /**
     * Records the dialog's position and size for reuse. As with update, an exception leaves
     * earlier fields set and the later ones untouched.
     */
    public Config updatePropertiesDialog(Stage dialog) {
        try {
            setPropertiesDialogX(dialog.getX());
            setPropertiesDialogY(dialog.getY());
            setPropertiesDialogWidth(dialog.getWidth());
            setPropertiesDialogHeight(dialog.getHeight());
        } catch (Exception logAndIgnore) {
            log.log(Level.WARNING, "Cannot update properties dialog settings.", logAndIgnore);
        }
        return this;
    }

    /**
     * Each previously loaded project is migrated, then monitoring starts on its parent folder. A
     * RepositoryException skips only that project, which stays in loadedProjects. The loop runs
     * over a copy, so changes to the set cannot break iteration. Listeners are added only after
     * the loop, so events raised synchronously while restarting these projects are not recorded
     * here.
     */
    public void reloadSavedState() {
        for(Path project : List.copyOf(loadedProjects)) {
            try {
                Migration.migrate(project);
                ProjectMonitors.start(project.getParent());
            } catch (RepositoryException logAndIgnore) {
                log.log(Level.WARNING, "Cannot load previously loaded project at %s.".formatted(project), logAndIgnore);
            }
        }
        Events.addListener(ProjectEvent.ADDED, projectAddedHandler);
        Events.addListener(ProjectEvent.REMOVED, projectRemovedHandler);
    }

    /**
     * Must pass the same handler objects that reloadSavedState registered, which is why they are
     * held in final fields.
     */
    public void destroy() {
        Events.removeListener(ProjectEvent.ADDED, projectAddedHandler);
        Events.removeListener(ProjectEvent.REMOVED, projectRemovedHandler);
    }

    /**
     * Stored once so that adding and removing use the identical object; a fresh method reference
     * would be a different handler.
     */
    private final EventHandler<ProjectEvent> projectAddedHandler = this::onProjectAdded;

    private final EventHandler<ProjectEvent> projectRemovedHandler = this::onProjectRemoved;

    /**
     * addFirst moves a path that is already present to the front instead of duplicating it.
     * Example: with history [a,b,c,d,e], adding f gives [f,a,b,c,d,e], then the loop drops e.
     * Adding c instead gives [c,a,b,d,e] and nothing is trimmed.
     */
    private void onProjectAdded(ProjectEvent event) {
        log.info("Will load project %s next session.".formatted(event.get()));
        loadedProjects.addFirst(event.get());
        projectHistory.addFirst(event.get());
        while(projectHistory.size() > 5) {
            projectHistory.removeLast();
        }
    }

    /**
     * Only the open set shrinks; the path stays in projectHistory.
     */
    private void onProjectRemoved(ProjectEvent event) {
        loadedProjects.remove(event.get());
    }

    public Boolean isWindowMaximized() {
        return windowMaximized;
    }

    public void setWindowMaximized(Boolean maximized) {
        this.windowMaximized = maximized;
    }

    public Double getWindowPositionX() {
        return windowPositionX;
    }

    public void setWindowPositionX(Double windowPositionX) {
        this.windowPositionX = windowPositionX;
    }

    public Double getWindowPositionY() {
        return windowPositionY;
    }

    public void setWindowPositionY(Double windowPositionY) {
        this.windowPositionY = windowPositionY;
    }

    public Double getWindowSizeWidth() {
        return windowSizeWidth;
    }

    public void setWindowSizeWidth(Double windowSizeWidth) {
        this.windowSizeWidth = windowSizeWidth;
    }

    public Double getWindowSizeHeight() {
        return windowSizeHeight;
    }

    public void setWindowSizeHeight(Double windowSizeHeight) {
        this.windowSizeHeight = windowSizeHeight;
    }

    public Double getLayoutSplitPosition() {
        return layoutSplitPosition;
    }

    public void setLayoutSplitPosition(Double layoutSplitPosition) {
        this.layoutSplitPosition = layoutSplitPosition;
    }

    /**
     * Replaces the set reference. The five-entry cap is applied only when a project is added, so a
     * longer set stays as given until then.
     */
    public void setProjectHistory(SequencedSet<Path> projectHistory) {
        this.projectHistory = projectHistory;
    }

    /**
     * Returns the live set, so any changes the caller makes are what save() writes.
     */
    public Set<Path> getProjectHistory() {
        return projectHistory;
    }

    public void setLoadedProjects(SequencedSet<Path> loadedProjects) {
        this.loadedProjects = loadedProjects;
    }

    public Set<Path> getLoadedProjects() {
        return loadedProjects;
    }

    public Integer getResponseHistory() {
        return responseHistory;
    }

    public void setResponseHistory(Integer responseHistory) {
        this.responseHistory = responseHistory;
    }

    public Integer getCallTimeout() {
        return callTimeout;
    }

    public void setCallTimeout(Integer callTimeout) {
        this.callTimeout = callTimeout;
    }

    public Integer getMaxUndo() {
        return maxUndo;
    }

    public void setMaxUndo(Integer maxUndo) {
        this.maxUndo = maxUndo;
    }

    public Integer getUndoMergeSeconds() {
        return undoMergeSeconds;
    }

    public void setUndoMergeSeconds(Integer undoMergeSeconds) {
        this.undoMergeSeconds = undoMergeSeconds;
    }

    public Double getAssertionsExtractionsSplitPaneDividerPosition() {
        return assertionsExtractionsSplitPaneDividerPosition;
    }

    public void setAssertionsExtractionsSplitPaneDividerPosition(Double assertionsExtractionsSplitPaneDividerPosition) {
        this.assertionsExtractionsSplitPaneDividerPosition = assertionsExtractionsSplitPaneDividerPosition;
    }

    public Double getResponseHistorySplitPaneDividerPosition() {
        return responseHistorySplitPaneDividerPosition;
    }

    public void setResponseHistorySplitPaneDividerPosition(Double responseHistorySplitPaneDividerPosition) {
        this.responseHistorySplitPaneDividerPosition = responseHistorySplitPaneDividerPosition;
    }

    /**
     * Null until updatePropertiesDialog runs or a saved value is loaded, so callers must handle
     * the absent case.
     */
    public Double getPropertiesDialogX() {
        return propertiesDialogX;
    }

    public void setPropertiesDialogX(Double propertiesDialogX) {
        this.propertiesDialogX = propertiesDialogX;
    }

    public Double getPropertiesDialogY() {
        return propertiesDialogY;
    }

    public void setPropertiesDialogY(Double propertiesDialogY) {
        this.propertiesDialogY = propertiesDialogY;
    }

    public Double getPropertiesDialogWidth() {
        return propertiesDialogWidth;
    }

    public void setPropertiesDialogWidth(Double propertiesDialogWidth) {
        this.propertiesDialogWidth = propertiesDialogWidth;
    }

    public Double getPropertiesDialogHeight() {
        return propertiesDialogHeight;
    }

    public void setPropertiesDialogHeight(Double propertiesDialogHeight) {
        this.propertiesDialogHeight = propertiesDialogHeight;
    }
}
