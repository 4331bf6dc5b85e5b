/*
 * Shows a window-modal dialog over the owner that asks for a folder to turn into a new project.
 * The typed path is checked with ProjectRepository.canHoldNewProject in three cases: when the
 * field loses focus with text in it, after a folder is picked, and before creating. Any edit hides
 * the error until the next check. Create, from the button or from Enter in the field, builds a
 * Project named after the folder and passes it to ProjectService.create. The dialog closes only
 * when that call returns true.
 */
package com.almenia.sopa.ui.create;

import atlantafx.base.controls.Spacer;
import atlantafx.base.theme.Styles;

import com.almenia.sopa.data.yaml.Project;
import com.almenia.sopa.project.ProjectRepository;
import com.almenia.sopa.project.ProjectService;
import com.almenia.sopa.ui.lib.Packing;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignF;

public class CreateProjectDialog extends Stage {

    private static final Logger log = Logger.getLogger(CreateProjectDialog.class.getName());

    private final TextField pathField;
    private final Label pathError;

    public CreateProjectDialog(Window owner) {
        this.pathField = new TextField();
        // The same message is shown for every failed check, whether the text is not a path or the
        // folder cannot hold a new project.
        this.pathError = new Label("No es una carpeta vacia");

        initOwner(owner);
        initModality(Modality.WINDOW_MODAL);
        setTitle("Crear proyecto");

        Label title = new Label("Crear proyecto");
        Styles.addStyleClass(title, Styles.TITLE_1);

        GridPane fields = new GridPane();
        fields.setVgap(8);
        fields.setHgap(16);
        ColumnConstraints fieldColumn = new ColumnConstraints();
        fieldColumn.setHgrow(Priority.ALWAYS);
        // The three columns hold the label, the field and the chooser button. Only the middle
        // column grows, so a wider dialog stretches the text field.
        fields.getColumnConstraints().addAll(new ColumnConstraints(), fieldColumn, new ColumnConstraints());

        // Default to the current working directory
        pathField.setText(Path.of(System.getProperty("user.dir")).toString());
        // Editing clears the error at once. It is recomputed only on focus loss, after choosing a
        // folder, or on create.
        pathField.textProperty().addListener((obs, old, value) -> showPathError(false));
        pathField.focusedProperty().addListener((obs, old, focused) -> {
            // A blank field that loses focus is not flagged, so tabbing through an empty form
            // shows no error.
            boolean leftFilled = !focused && !pathField.getText().isBlank();
            if (leftFilled) {
                checkPath();
            }
        });
        // Enter bypasses the button's disabled state. On an empty field, checkPath finds it blank
        // and shows the error instead of creating.
        pathField.setOnAction(e -> create());

        Button choosePath = new Button("", FontIcon.of(MaterialDesignF.FOLDER_OPEN));
        choosePath.setOnAction(e -> choosePath());

        fields.add(new Label("Carpeta:"), 0, 0);
        fields.add(pathField, 1, 0);
        fields.add(choosePath, 2, 0);

        Styles.addStyleClass(pathError, Styles.DANGER);
        // Tying managed to visible removes the hidden label from layout, so the grid keeps no
        // empty row for it.
        pathError.managedProperty().bind(pathError.visibleProperty());
        pathError.setVisible(false);
        fields.add(pathError, 1, 1, 2, 1);

        Button create = new Button("Crear proyecto", FontIcon.of(MaterialDesignF.FOLDER_PLUS));
        Styles.addStyleClass(create, Styles.ACCENT);
        // Only truly empty text disables the button. Text of "   " enables it, but checkPath then
        // rejects it as blank.
        create.disableProperty().bind(pathField.textProperty().isEmpty());
        create.setOnAction(e -> create());

        var form = new VBox(8, title, fields, new Separator(), new HBox(8, new Spacer(), create));
        form.setPadding(new Insets(16));
        form.setPrefWidth(600);

        Scene scene = new Scene(form);
        // With no owner, or an owner without a scene, the dialog gets only the user agent
        // stylesheet.
        if (owner != null && owner.getScene() != null) {
            // Reuse whatever stylesheets the owner window already loaded
            scene.getStylesheets().addAll(owner.getScene().getStylesheets());
        }
        setScene(scene);

        Packing.pack(this, scene);
    }

    private void choosePath() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Crear carpeta y abrir como proyecto");
        // showDialog returns null on cancel, and the field keeps its text.
        File chosen = chooser.showDialog(this);
        if (chosen == null) {
            return;
        }

        pathField.setText(chosen.toPath().toString());
        checkPath();
    }

    private boolean checkPath() {
        boolean valid = false;
        try {
            // The text is stripped, so surrounding spaces are accepted. Path.of throws
            // InvalidPathException for text the file system cannot parse, and that case counts as
            // invalid.
            valid = !pathField.getText().isBlank()
                    && ProjectRepository.canHoldNewProject(Path.of(pathField.getText().strip()));
        } catch (InvalidPathException notAPath) {
            log.fine("Not a path: %s".formatted(notAPath.getMessage()));
        }

        showPathError(!valid);
        return valid;
    }

    private void showPathError(boolean error) {
        pathField.pseudoClassStateChanged(Styles.STATE_DANGER, error);
        pathError.setVisible(error);
    }

    private void create() {
        if (!checkPath()) {
            return;
        }

        // A relative path resolves against the working directory. For example, "demo" with /home/u
        // becomes /home/u/demo, and the project is named "demo".
        Path directory = Path.of(pathField.getText().strip()).toAbsolutePath();
        if (ProjectService.create(directory, new Project(directory.getFileName().toString(), List.of()), true)) {
            close();
        }
    }
}
