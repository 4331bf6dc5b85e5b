/*
 * Draws one project, test case or step row, reading its name and active flag from the matching
 * repository each time the cell is updated, and lets test cases and steps be dragged onto other
 * rows to move them. Drag data carries the source's TreeIdentity in kind:path form, and fromString
 * parses it back on drag-over and drop. Drops call the repository move methods. The cell itself
 * never edits tree items. The step icon comes from the flight-state function the pane passes in.
 */
package com.almenia.sopa.ui.navpane;

import com.almenia.sopa.data.DoesNotExistException;
import com.almenia.sopa.data.EmptyException;
import com.almenia.sopa.data.RepositoryException;
import com.almenia.sopa.data.yaml.Kind;
import com.almenia.sopa.project.ProjectRepository;
import com.almenia.sopa.step.StepRepository;
import com.almenia.sopa.testcase.TestCaseRepository;
import com.almenia.sopa.ui.navpane.context.ProjectContextMenu;
import com.almenia.sopa.ui.navpane.context.StepContextMenu;
import com.almenia.sopa.ui.navpane.context.TestCaseContextMenu;

import java.nio.file.Path;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignA;
import org.kordamp.ikonli.materialdesign2.MaterialDesignF;
import org.kordamp.ikonli.materialdesign2.MaterialDesignH;
import org.kordamp.ikonli.materialdesign2.MaterialDesignL;
import org.kordamp.ikonli.materialdesign2.MaterialDesignS;

public class SopaTreeCell extends TreeCell<TreeIdentity> {
    private static final Logger log = Logger.getLogger(SopaTreeCell.class.getName());

    /**
     * Static, so this JavaFX data format, whose id may be registered only once, is created once
     * per class load.
     */
    public static final DataFormat TREE_IDENTITY_FORMAT =
            new DataFormat("application/sopa-tree-identity");

    /**
     * Lookup supplied by the owning pane; each step redraw asks it for the step's current state.
     */
    private final Function<Path, FlightState> flightStates;

    public SopaTreeCell(Function<Path, FlightState> flightStates) {
        this.flightStates = flightStates;

        setOnDragDetected(this::handleDragDetected);
        setOnDragOver(this::handleDragOver);
        setOnDragDropped(this::handleDragDropped);
    }

    private void handleDragDetected(MouseEvent mouseEvent) {
        // Empty cells and project rows do not start a drag; only test cases and steps can be
        // moved.
        TreeItem<TreeIdentity> item = getTreeItem();
        if (item == null || item.getValue() == null) {
            return;
        }
        if (item.getValue().kind() == Kind.project) {
            return;
        }

        Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
        ClipboardContent content = new ClipboardContent();
        content.put(TREE_IDENTITY_FORMAT, item.getValue().toString());
        dragboard.setContent(content);

        mouseEvent.consume();
    }

    private void handleDragOver(DragEvent dragEvent) {
        Dragboard db = dragEvent.getDragboard();
        // Ignores drags that do not carry a tree identity, such as files from outside the app.
        if (!db.hasContent(TREE_IDENTITY_FORMAT)) {
          return;
        }
        
        var source = TreeIdentity.fromString((String) db.getContent(TREE_IDENTITY_FORMAT));
        var target = getItem();
        // Rejects empty target rows and dropping a row onto itself.
        if (target == null || source.equals(target)) {
            return;
        }

        // Accepted moves are a test case into a project, a step into a test case, and any row onto
        // a row of the same kind.
        if (  (source.kind() == Kind.testcase && target.kind() == Kind.project) 
           || (source.kind() == Kind.step && target.kind() == Kind.testcase)
           || (source.kind() == target.kind()) ) { // same kind: drop next to the target
            dragEvent.acceptTransferModes(TransferMode.MOVE);
        }

        // Consumed even when the move is refused, so parent nodes do not handle the drag.
        dragEvent.consume();
    }

    private void handleDragDropped(DragEvent dragEvent) {
        Dragboard db = dragEvent.getDragboard();
        var source = TreeIdentity.fromString((String) db.getContent(TREE_IDENTITY_FORMAT)); 
        var target = getItem();

        // Stays false for refused pairs and failed moves, which tells the drag source the drop did
        // not happen.
        boolean success = false;
        try {
            if (source.kind() == Kind.testcase && target.kind() == Kind.project) {
                log.info("Dropped testcase %s onto project %s.".formatted(source.path(), target.path()));
                TestCaseRepository.move(source.path(), target.path());
                success = true;
            } else if (source.kind() == Kind.step && target.kind() == Kind.testcase) {
                log.info("Dropped step %s onto testcase %s.".formatted(source.path(), target.path()));
                StepRepository.move(source.path(), target.path());
                success = true;
            } else if (source.kind() == target.kind()) {
                if (source.kind() == Kind.testcase) {
                    log.info("Dropped testcase %s onto testcase %s.".formatted(source.path(), target.path()));
                    // A test case dropped on another test case moves into that test case's
                    // project, whose project.yml is two levels above the target's file.
                    Path targetProjectPath = target.path().getParent().getParent().resolve("project.yml");
                    TestCaseRepository.move(source.path(), targetProjectPath);
                    success = true;
                } else if (source.kind() == Kind.step) {
                    log.info("Dropped step %s onto step %s.".formatted(source.path(), target.path()));
                    double mouseY = dragEvent.getY();
                    double cellHeight = getHeight();
                    // Example: a cell 24 pixels high with the mouse at y=10 gives 10 < 12, so the
                    // source step is placed above the target step.
                    boolean isAboveCenter = mouseY < cellHeight / 2;
                    StepRepository.moveReordering(source.path(), target.path(), isAboveCenter);
                    success = true;
                }                    
            }
        } catch (RepositoryException repo) {
            // A failed move is only logged; the tree stays as it was.
            log.log(Level.SEVERE, "Cannot move %s -> %s of paths: %s -> %s.".formatted(source.kind(), target.kind(), 
                    source.path(), target.path()), repo);
        }

        dragEvent.setDropCompleted(success);
        dragEvent.consume();

    }

    @Override
    protected void updateItem(TreeIdentity item, boolean empty) {
        super.updateItem(item, empty);
        // Cells are reused for other items, so text, icon, tooltip, menu and style classes are
        // cleared first, or the last row's values would show through.
        setText("");
        setGraphic(null);
        setTooltip(null);
        setContextMenu(null);
        // removeAll also stops the classes from piling up as duplicates across updates.
        getStyleClass().removeAll("text-bold", "inactive");

        if (empty || item == null) {
            return;
        }

        Path path = item.path();
        // Every branch reads the backing file, so a redraw always reflects the latest content.
        try {
            switch (item.kind()) {
                case project -> {
                    setText(ProjectRepository.get(path).getName());
                    setGraphic(FontIcon.of(MaterialDesignF.FOLDER_OUTLINE));         
                    setContextMenu(new ProjectContextMenu(item.path()));
                    getStyleClass().add("text-bold");
                }
                case testcase -> {
                    var testCase = TestCaseRepository.get(path);
                    setText(testCase.getName());
                    if (!testCase.isActive()) {
                        getStyleClass().add("inactive");
                    }
                    setGraphic(null);
                    setContextMenu(new TestCaseContextMenu(item.path()));
                }
                case step -> {
                    var step = StepRepository.get(path);
                    setText(step.getName());
                    if (!step.isActive()) {
                        getStyleClass().add("inactive");
                    }
                    setContextMenu(new StepContextMenu(item.path()));
                    setGraphic(flightIcon(flightStates.apply(path)));
                }
                // Reached for any other Kind constant, which gets an error label and an alert
                // icon.
                default -> {
                    log.severe("Calling cell update with unknown kind %s for path %s.".formatted(item.kind().name(), path));
                    setText("error");
                    setGraphic(FontIcon.of(MaterialDesignA.ALERT));
                }
            }
        } catch (DoesNotExistException moved) {
            // A missing file shows only a loading icon, with no text.
            setText(null);
            setTooltip(null);
            setGraphic(FontIcon.of(MaterialDesignL.LOADING));
        } catch (EmptyException emptyFile) {
            // An empty file shows the exception message and a sync icon, with the file path as
            // tooltip.
            setText(emptyFile.getMessage());
            setTooltip(new Tooltip(emptyFile.getPath().toString()));
            setGraphic(FontIcon.of(MaterialDesignS.SYNC));
        } catch (RepositoryException badObject) {
            // Any other repository failure is logged and shown with a help icon and the failing
            // path.
            log.log(Level.SEVERE, "Cannot update cell for %s.".formatted(path), badObject);
            setText(badObject.getMessage());
            setTooltip(new Tooltip(badObject.getPath().toString()));
            setGraphic(FontIcon.of(MaterialDesignH.HELP));
        }
    }

    private static FontIcon flightIcon(FlightState state) {
        FontIcon icon = FontIcon.of(state.icon());
        // The shared flight-icon class plus the state's own class let stylesheets color each
        // state.
        icon.getStyleClass().addAll("flight-icon", state.styleClass());
        return icon;
    }

}
