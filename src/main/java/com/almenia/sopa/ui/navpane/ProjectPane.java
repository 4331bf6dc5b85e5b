/*
 * Keeps a three-level JavaFX tree of projects, test cases and steps in step with project,
 * test-case and step events, and tracks a per-step run state that its cells draw as an icon. Add
 * events create missing parents as expanded placeholders, so a child can arrive before its parent.
 * Remove events accept items that are already gone, while change events log a severe message when
 * the item is missing. Each tree item holds a TreeIdentity of kind and path, and every lookup
 * matches children by path. Keyboard shortcuts and createInSelected act on the selected identity,
 * and the listeners registered in the constructor stay active until destroy is called.
 */
package com.almenia.sopa.ui.navpane;

import com.almenia.sopa.Utils;
import com.almenia.sopa.calllog.CallLogService;
import com.almenia.sopa.data.yaml.Kind;
import com.almenia.sopa.events.EventListeners;
import com.almenia.sopa.events.Events;
import com.almenia.sopa.events.ProjectEvent;
import com.almenia.sopa.events.ProjectTreeViewEvent;
import com.almenia.sopa.events.SoapCallEvent;
import com.almenia.sopa.events.SoapJobEvent;
import com.almenia.sopa.events.StepEvent;
import com.almenia.sopa.events.TestCaseEvent;
import com.almenia.sopa.step.StepService;
import com.almenia.sopa.testcase.TestCaseService;
import com.almenia.sopa.ui.create.CreateProjectDialog;
import com.almenia.sopa.undo.Undo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;

public class ProjectPane extends StackPane {
    private static final Logger log = Logger.getLogger(ProjectPane.class.getName());

    /**
     * Hidden root whose value stays null; its children are project items, their children are
     * test-case items, and theirs are step items.
     */
    private final TreeItem<TreeIdentity> rootItem;
    private final TreeView<TreeIdentity> treeView;

    /**
     * Run state per step path, read by every cell through the factory lambda; a path with no entry
     * is drawn as idle.
     */
    private final Map<Path, FlightState> flightStates = new HashMap<>();
    
    public ProjectPane() {
        // Lowers this logger's own threshold so the fine-level messages below are not discarded by
        // the logger itself.
        log.setLevel(Level.FINE);
        
        rootItem = new TreeItem<>(null);
        treeView = new TreeView<>(rootItem);
        treeView.setShowRoot(false);
        // Cells get only a lookup function, not the map, so they always see the pane's current
        // state when they redraw.
        treeView.setCellFactory(tv -> new SopaTreeCell(path ->
                flightStates.getOrDefault(path, FlightState.idle)));

        treeView.setTooltip(new Tooltip("Proyectos"));
        getChildren().add(treeView);

        treeView.getSelectionModel().selectedItemProperty().addListener((observable, oldItem, newItem) -> {
            // The selection becomes null when it is cleared, for example after the selected item
            // is removed, so there is nothing to announce.
            if (newItem == null) {
                return;
            }
            var identity = newItem.getValue();
            log.info("Selected %s %s.".formatted(identity.kind(), identity.path()));
            Events.emit(new ProjectTreeViewEvent(ProjectTreeViewEvent.SELECTED, identity));
        });

        treeView.addEventHandler(KeyEvent.KEY_PRESSED, this::onKeyPressed);

        // Field initializers run before the constructor body, so listeners is already built here
        // even though it is declared further down.
        listeners.addAll();
    }

    public void createInSelected() {
        // With nothing selected, a new project is created; otherwise the new child goes under the
        // selected item's level.
        var selectedCell = treeView.getSelectionModel().getSelectedItem();
        if (selectedCell == null || selectedCell.getValue() == null) {
            new CreateProjectDialog(getScene().getWindow()).show();            
            return;
        }
        var selected = selectedCell.getValue();
        switch (selected.kind()) {
            case project -> TestCaseService.create(selected.path());
            case testcase -> StepService.create(selected.path());
            // A selected step adds a sibling step: for a step at a/b/c.yml, the test case file is
            // a/testcase.yml.
            case step -> StepService.create(selected.path().getParent().getParent().resolve("testcase.yml"));
        }
    }

    /**
     * SHORTCUT_DOWN means Ctrl on most platforms and Meta on macOS.
     */
    private static final KeyCombination COPY = new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN);
    private static final KeyCombination CUT = new KeyCodeCombination(KeyCode.X, KeyCombination.SHORTCUT_DOWN);
    private static final KeyCombination PASTE = new KeyCodeCombination(KeyCode.V, KeyCombination.SHORTCUT_DOWN);
    private static final KeyCombination DELETE = new KeyCodeCombination(KeyCode.DELETE);
    private static final KeyCombination UNDO = new KeyCodeCombination(KeyCode.Z, KeyCombination.SHORTCUT_DOWN);

    private void onKeyPressed(KeyEvent event) {
        // Undo is checked before the selection because it does not act on any tree item.
        if (UNDO.match(event)) {
            Undo.undo();
            event.consume();
            return;
        }

        var selectedCell = treeView.getSelectionModel().getSelectedItem();
        if (selectedCell == null || selectedCell.getValue() == null) {
            return;
        }
        var selected = selectedCell.getValue();
        if (COPY.match(event)) {
            Clipboard.copy(selected);
        } else if (CUT.match(event)) {
            Clipboard.cut(selected);
        } else if (PASTE.match(event)) {
            Clipboard.paste(selected);
        } else if (DELETE.match(event)) {
            DeleteDialog.confirmAndDelete(selected);
        } else {
            // Unmatched keys are not consumed, so the TreeView's own key handling, such as arrow
            // navigation, still runs.
            return;
        }
        event.consume();
    }

    private void onJobStarted(SoapJobEvent event) {
        // A new job resets every step it covers to idle, clearing icons left by an earlier run.
        for (Path stepPath : event.get()) {
            setFlightState(stepPath, FlightState.idle);
        }
    }

    private void onCallStarted(SoapCallEvent event) {
        setFlightState(event.get().step(), FlightState.inFlight);
    }

    private void onCallFinished(SoapCallEvent event) {
        Path stepPath = event.get().step();
        // The finished state is derived from the step's latest call log entry rather than taken
        // from the event.
        setFlightState(stepPath, FlightState.of(CallLogService.readLatest(stepPath)));
    }

    private void setFlightState(Path stepPath, FlightState state) {
        log.fine("Step %s is now %s.".formatted(stepPath, state));
        // The state is stored even when the step is not in the tree yet, so its cell shows it once
        // the step is added.
        flightStates.put(stepPath, state);
        TreeItem<TreeIdentity> stepCell = findStep(stepPath);
        if (stepCell == null) {
            return;
        }
        // Replacing the value with a fresh record, even an equal one, makes the tree redraw the
        // cell, which rereads the file and the flight state.
        stepCell.setValue(new TreeIdentity(Kind.step, stepPath));
    }

    private TreeItem<TreeIdentity> findStep(Path stepPath) {
        // The search scans every project and test case, because only the step path is known here.
        for (TreeItem<TreeIdentity> projectCell : rootItem.getChildren()) {
            for (TreeItem<TreeIdentity> testCaseCell : projectCell.getChildren()) {
                TreeItem<TreeIdentity> stepCell = getChildByPath(testCaseCell, stepPath);
                if (stepCell != null) {
                    return stepCell;
                }
            }
        }
        return null;
    }

    /**
     * All handlers run in this pane; they are registered by the constructor and removed by
     * destroy.
     */
    private final EventListeners listeners = new EventListeners()
            .on(ProjectEvent.ADDED, this::onProjectAdded)
            .on(ProjectEvent.REMOVED, this::onProjectRemoved)
            .on(ProjectEvent.CHANGED, this::onProjectChanged)
            .on(TestCaseEvent.ADDED, this::onTestCaseAdded)
            .on(TestCaseEvent.REMOVED, this::onTestCaseRemoved)
            .on(TestCaseEvent.CHANGED, this::onTestCaseChanged)
            .on(StepEvent.ADDED, this::onStepAdded)
            .on(StepEvent.REMOVED, this::onStepRemoved)
            .on(StepEvent.CHANGED, this::onStepChanged)
            .on(SoapJobEvent.STARTED, this::onJobStarted)
            .on(SoapCallEvent.STARTED, this::onCallStarted)
            .on(SoapCallEvent.FINISHED, this::onCallFinished);

    public void destroy() {
        listeners.removeAll();
    }

    private void onProjectAdded(ProjectEvent event) {
        Path projectPath = event.get();
        log.info("Adding project %s.".formatted(projectPath));
        getOrCreateProject(projectPath);
    }

    private void onProjectRemoved(ProjectEvent event) {
        Path projectPath = event.get();
        log.info("Removing project %s.".formatted(projectPath));

        // A missing project is treated as already removed and logged only at fine level.
        TreeItem<TreeIdentity> projectCell = getChildByPath(rootItem, projectPath);
        if (projectCell == null) {
            log.fine("Project already removed: %s.".formatted(projectPath));
            return;
        }
        rootItem.getChildren().remove(projectCell);
    }

    private void onProjectChanged(ProjectEvent event) {
        Path projectPath = event.get();
        log.info("Updating project %s.".formatted(projectPath));

        TreeItem<TreeIdentity> projectCell = getChildByPath(rootItem, projectPath);
        if (projectCell == null) {
            log.severe("Update project but not in tree %s.".formatted(projectPath));
            return;
        }
        // The path does not change; setting the value only triggers a redraw so the new project
        // name is shown.
        projectCell.setValue(new TreeIdentity(Kind.project, event.get()));
    }

    private void onTestCaseAdded(TestCaseEvent event) {
        Path projectPath = event.get().project();
        Path testCasePath = event.get().testCase();
        log.info("Adding testcase %s.".formatted(testCasePath));

        // The project is created as a placeholder if its own event has not arrived yet.
        TreeItem<TreeIdentity> projectCell = getOrCreateProject(projectPath);
        getOrCreateTestCase(projectCell, testCasePath);
    }

    private void onTestCaseRemoved(TestCaseEvent event) {
        Path projectPath = event.get().project();
        Path testCasePath = event.get().testCase();
        log.info("Removing testcase %s.".formatted(testCasePath));

        TreeItem<TreeIdentity> projectCell = getChildByPath(rootItem, projectPath);
        if (projectCell == null) {
            log.fine("Testcase already removed: %s.".formatted(testCasePath));
            return;
        }
        TreeItem<TreeIdentity> testCaseCell = getChildByPath(projectCell, testCasePath);
        if (testCaseCell == null) {
            log.fine("Testcase already removed: %s.".formatted(testCasePath));
            return;
        }
        projectCell.getChildren().remove(testCaseCell);
    }

    private void onTestCaseChanged(TestCaseEvent event) {
        Path projectPath = event.get().project();
        Path testCasePath = event.get().testCase();
        log.info("Updating testcase %s.".formatted(testCasePath));

        TreeItem<TreeIdentity> projectCell = getChildByPath(rootItem, projectPath);
        if (projectCell == null) {
            log.severe("Update testcase for project not in tree %s.".formatted(projectPath));
            return;
        }
        TreeItem<TreeIdentity> testCaseCell = getChildByPath(projectCell, testCasePath);
        if (testCaseCell == null) {
            log.severe("Update testcase not in tree %s.".formatted(testCasePath));
            return;
        }
        // Same path again; this forces the cell to reload the test case's name and active flag.
        testCaseCell.setValue(new TreeIdentity(Kind.testcase, testCasePath));
    }

    private void onStepAdded(StepEvent event) {
        Path projectPath = event.get().project();
        Path testCasePath = event.get().testCase();
        Path stepPath = event.get().step();
        log.info("Adding step %s.".formatted(stepPath));

        // Both parents may be placeholders here if the step event arrives first.
        TreeItem<TreeIdentity> testCaseCell = getOrCreateTestCase(getOrCreateProject(projectPath), testCasePath);
        TreeItem<TreeIdentity> stepCell = getChildByPath(testCaseCell, stepPath);
        // Duplicate add events leave the tree unchanged.
        if (stepCell != null) {
            log.fine("Step already present: %s.".formatted(stepPath));
            return;
        }
        var treeItem = new TreeItem<>(new TreeIdentity(Kind.step, stepPath));
        treeItem.setExpanded(true);
        testCaseCell.getChildren().add(treeItem);

        // New steps are appended first and then moved into step order.
        sortSteps(testCaseCell);
    }

    private void onStepRemoved(StepEvent event) {
        Path projectPath = event.get().project();
        Path testCasePath = event.get().testCase();
        Path stepPath = event.get().step();
        log.info("Removing step %s.".formatted(stepPath));

        TreeItem<TreeIdentity> projectCell = getChildByPath(rootItem, projectPath);
        if (projectCell == null) {
            log.fine("Step already removed: %s.".formatted(stepPath));
            return;
        }
        TreeItem<TreeIdentity> testCaseCell = getChildByPath(projectCell, testCasePath);
        if (testCaseCell == null) {
            log.fine("Step already removed: %s.".formatted(stepPath));
            return;
        }        
        TreeItem<TreeIdentity> stepCell = getChildByPath(testCaseCell, stepPath);
        if (stepCell == null) {
            log.fine("Step already removed: %s.".formatted(stepPath));
            return;
        }
        testCaseCell.getChildren().remove(stepCell);
        // Dropping the state keeps the map from growing with paths of deleted steps.
        flightStates.remove(stepPath);

        // A test case with no file was only created as a placeholder by a step event, so it is
        // removed once its last step is gone.
        if (testCaseCell.getChildren().isEmpty() && !Files.exists(testCasePath)) {
            log.fine("Removing placeholder testcase with no backing file: %s.".formatted(testCasePath));
            projectCell.getChildren().remove(testCaseCell);
        }

        sortSteps(testCaseCell);
    }

    private void onStepChanged(StepEvent event) {
        Path projectPath = event.get().project();
        Path testCasePath = event.get().testCase();
        Path stepPath = event.get().step();
        log.info("Updating step %s.".formatted(stepPath));

        TreeItem<TreeIdentity> projectCell = getChildByPath(rootItem, projectPath);
        if (projectCell == null) {
            log.severe("Update step for project not in tree %s.".formatted(projectPath));
            return;
        }
        TreeItem<TreeIdentity> testCaseCell = getChildByPath(projectCell, testCasePath);
        if (testCaseCell == null) {
            log.severe("Update step for testcase not in tree %s.".formatted(testCasePath));
            return;
        }
        TreeItem<TreeIdentity> stepCell = getChildByPath(testCaseCell, stepPath);
        if (stepCell == null) {
            log.severe("Update step not in tree %s.".formatted(stepPath));
            return;
        }
        // The path is unchanged; the new value only forces the cell to reload the step.
        stepCell.setValue(new TreeIdentity(Kind.step, event.get().step()));
    }

    /**
     * New items are expanded so their future children are visible without user action.
     */
    private TreeItem<TreeIdentity> getOrCreateProject(Path projectPath) {
        TreeItem<TreeIdentity> projectCell = getChildByPath(rootItem, projectPath);
        if (projectCell == null) {
            log.fine("Creating placeholder project: %s.".formatted(projectPath));
            projectCell = new TreeItem<>(new TreeIdentity(Kind.project, projectPath));
            projectCell.setExpanded(true);
            rootItem.getChildren().add(projectCell);
        }
        return projectCell;
    }

    private TreeItem<TreeIdentity> getOrCreateTestCase(TreeItem<TreeIdentity> project, Path testCasePath) {
        TreeItem<TreeIdentity> testCaseCell = getChildByPath(project, testCasePath);
        if (testCaseCell == null) {
            log.fine("Creating placeholder testcase: %s.".formatted(testCasePath));
            testCaseCell = new TreeItem<>(new TreeIdentity(Kind.testcase, testCasePath));
            testCaseCell.setExpanded(true);
            project.getChildren().add(testCaseCell);
        }
        return testCaseCell;
    }

    private TreeItem<TreeIdentity> getChildByPath(TreeItem<TreeIdentity> parent, Path seek) {
        // Linear scan of direct children only, comparing paths by equals; returns null when no
        // child matches, and the first match wins if paths repeat.
        return parent.getChildren().stream()
                .filter(item -> item.getValue().path().equals(seek))
                .findFirst()
                .orElse(null);
    }

    private void sortSteps(TreeItem<TreeIdentity> testCaseCell) {
        // Sorting the child list can move or clear the selection, so the selected item is
        // remembered first.
        var selectedCell = treeView.getSelectionModel().getSelectedItem();
        testCaseCell.getChildren().sort((a, b) -> 
            Utils.STEP_ORDER.compare(a.getValue().path(), b.getValue().path()));
        // Reselects the same item so the sort does not leave a different row, or no row, selected.
        treeView.getSelectionModel().select(selectedCell);
    }
}
