package com.almenia.sopa.ui.editor;

import com.almenia.sopa.data.yaml.Kind;
import com.almenia.sopa.data.yaml.Project;
import com.almenia.sopa.data.yaml.Step;
import com.almenia.sopa.data.yaml.TestCase;
import com.almenia.sopa.data.yaml.Yaml;
import com.almenia.sopa.events.EventListeners;
import com.almenia.sopa.events.ProjectEvent;
import com.almenia.sopa.events.ProjectTreeViewEvent;
import com.almenia.sopa.events.StepEvent;
import com.almenia.sopa.events.TestCaseEvent;
import com.almenia.sopa.project.ProjectService;
import com.almenia.sopa.step.StepService;
import com.almenia.sopa.testcase.TestCaseService;
import com.almenia.sopa.ui.editor.step.StepEditorPane;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.StackPane;

/**
 * Shows the editor for the selected project, test case or step, reloading it on change events and
 * keeping the scroll offset per item.
 */
public class EditorPane extends StackPane {

    private static final Logger log = Logger.getLogger(EditorPane.class.getName());

    private Kind activeKind;
    private Path activePath;

    /** The entity currently shown in the viewer. */
    private Object shown;

    private final ScrollPane scrollPane;

    /** Vertical scroll offset of the shown editor, kept across reloads of the same item. */
    private double lastScrollPosition = 0;

    /** Item the kept scroll position belongs to. */
    private Path lastScrolledPath;

    /** True while the scroll offset should not be updated (a load is in flight). */
    private boolean restoringScroll = false;

    /**
     * Registered in the constructor and removed in destroy; each change event is reduced to the
     * path it refers to.
     */
    private final EventListeners listeners = new EventListeners()
            .on(ProjectTreeViewEvent.SELECTED, this::onSelectionChanged)
            .on(ProjectEvent.CHANGED, e -> onChanged(e.get()))
            .on(TestCaseEvent.CHANGED, e -> onChanged(e.get().testCase()))
            .on(StepEvent.CHANGED, e -> onChanged(e.get().step()));

    public EditorPane() {
        this.setMinWidth(100);

        scrollPane = new ScrollPane();
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(true);
        scrollPane.setPadding(new Insets(8, 8, 8, 8));

        // Remember scroll position for next item
        scrollPane.vvalueProperty().addListener((obs, old, value) -> {
            // Layout-driven scroll changes during a content swap are ignored, so they do not
            // overwrite the kept offset.
            if (!restoringScroll) {
                lastScrollPosition = value.doubleValue();
            }
        });

        this.getChildren().add(scrollPane);

        showCentered(new Label("Carga un proyecto y selecciona un caso!"));

        listeners.addAll();
    }

    /** Releases listeners on the editor and its nested nodes. */
    public void destroy() {
        listeners.removeAll();
        setContent(null);
    }

    /**
     * Reloads the shown project, test case or step when an event reports
     * a change on it or on a folder containing it. A change on the shown
     * file whose saved content equals what is shown leaves the fields and
     * scroll position untouched.
     */
    private void onChanged(Path changed) {
        if (activePath == null) {
            return;
        }

        // Skips reloading after this viewer's own save, which would otherwise reset fields being
        // edited.
        if (changed.equals(activePath) && showsSaved()) {
            return;
        }

        // A deleted file is no longer a directory, so its parent is used; activePath inside that
        // folder triggers a reload.
        Path folder = Files.isDirectory(changed) ? changed : changed.getParent();
        if (activePath.startsWith(folder)) {
            load(activeKind, activePath);
        }
    }

    /** Whether the file holds exactly the content the viewer shows. */
    private boolean showsSaved() {
        // Reads the file again to compare with the shown entity; a failed read counts as
        // different.
        Object saved = switch (activeKind) {
            case project -> ProjectService.read(activePath);
            case testcase -> TestCaseService.read(activePath);
            case step -> StepService.read(activePath);
            case null -> null;
        };

        return saved != null && Yaml.sameContent(saved, shown);
    }

    /** Loads the newly selected item. */
    private void onSelectionChanged(ProjectTreeViewEvent event) {
        clear();
        activeKind = event.get().kind();
        activePath = event.get().path();
        load(activeKind, activePath);
    }

    /**
     * Keeps the item's scroll position across a reload.
     * Switching to a different item starts at the top.
     */
    private void load(Kind kind, Path path) {
        // Only a path change resets the offset; reloading the same item keeps the user's place.
        if (!path.equals(lastScrolledPath)) {
            lastScrollPosition = 0;
            lastScrolledPath = path;
        }

        switch (kind) {
            case project -> loadProject(path);
            case testcase -> loadTestCase(path);
            case step -> loadStep(path);
            // A null kind only logs, leaving the loading indicator shown.
            case null -> log.warning("Unknown kind for %s".formatted(path));
        }

        // Runs even when a read fails, which also clears the restoring flag set by the previous
        // swap.
        restoreScroll();
    }

    private void clear() {
        showCentered(new ProgressBar(-1));
    }

    /**
     * Shows node in the middle of the viewer, for placeholders and the
     * loading indicator.
     */
    private void showCentered(Node node) {
        StackPane center = new StackPane(node);
        center.setAlignment(Pos.CENTER);
        setContent(center);
    }

    /**
     * Reapplies the kept scroll offset once the new content is laid
     * out, instead of leaving it where the previous content left it.
     */
    private void restoreScroll() {
        // Deferred one pulse so the new content has a size; otherwise the offset would be clamped
        // against the old content.
        Platform.runLater(() -> {
            scrollPane.setVvalue(lastScrollPosition);
            restoringScroll = false;
        });
    }

    private void setContent(Node content) {
        // Any change while the pane swaps content is a layout step,
        // not the user scrolling.
        restoringScroll = true;

        // The old content releases its listeners first, so a replaced editor keeps no event
        // handlers alive.
        if (scrollPane.getContent() instanceof Destroyable disposable) {
            disposable.destroy();
        }
        scrollPane.setContent(content);
    }

    private void loadProject(Path projectPath) {
        Project project = ProjectService.read(projectPath);
        // An unreadable file leaves the previous content and shown entity in place.
        if (project == null) {
            return;
        }

        shown = project;
        ProjectEditorPane editor = new ProjectEditorPane(projectPath, project);
        setContent(editor);
    }

    private void loadTestCase(Path testCasePath) {
        TestCase testCase = TestCaseService.read(testCasePath);
        if (testCase == null) {
            return;
        }

        shown = testCase;
        TestCaseEditorPane editor = new TestCaseEditorPane(testCasePath, testCase);
        setContent(editor);
    }

    private void loadStep(Path stepPath) {
        Step step = StepService.read(stepPath);
        if (step == null) {
            return;
        }

        shown = step;
        StepEditorPane editor = new StepEditorPane(stepPath, step);
        setContent(editor);
    }
}
