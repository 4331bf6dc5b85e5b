/*
 * Builds a window-modal dialog that edits four integer settings of the shared Config object. Each
 * call to add puts one label and field row in the grid and records a Setting holding the field,
 * its minimum and its setter. The save method checks every field first and marks the invalid ones.
 * Only when all of them pass does it write each value through its setter, persist Config once and
 * close. Until then the fields hold only text and Config stays unchanged. The scene copies the
 * owner's stylesheets and is then handed to Packing.pack.
 */
package com.almenia.sopa.ui;

import atlantafx.base.controls.Spacer;
import atlantafx.base.theme.Styles;

import com.almenia.sopa.data.yaml.Config;
import com.almenia.sopa.ui.lib.Packing;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;

/** Pequeño diálogo modal con las opciones editables de la configuración. Se persiste todo junto con Guardar. */
public class ConfigDialog extends Stage {

    /** Un campo de texto enlazado con un valor entero: {@code min} es el mínimo aceptado (0 si admite 0). */
    private record Setting(TextField field, int min, Consumer<Integer> set) {}

    /**
     * Settings in row order; its current size gives the grid row for the next add, so list index
     * and grid row always match.
     */
    private final List<Setting> settings = new ArrayList<>();
    private final GridPane grid = new GridPane();

    public ConfigDialog(Window owner) {
        initOwner(owner);
        initModality(Modality.WINDOW_MODAL);
        setTitle("Configuración");

        Label title = new Label("Configuración");
        Styles.addStyleClass(title, Styles.TITLE_1);

        grid.setVgap(8);
        grid.setHgap(16);
        var valueColumn = new ColumnConstraints();
        valueColumn.setHgrow(Priority.ALWAYS);
        // The label column keeps default sizing; the second column grows so the fields fill the
        // remaining width.
        grid.getColumnConstraints().addAll(new ColumnConstraints(), valueColumn);

        // Each field starts from the value its getter returns now; nothing goes back to Config
        // until save passes.
        var config = Config.get();
        add("Historial de respuestas:",
            "Respuestas que se guardan por paso; al superarlas se borran las más antiguas.", 1,
            config::getResponseHistory, config::setResponseHistory);
        add("Tiempo de espera (s):",
            "Segundos que se espera a conectar con el servidor y a recibir su respuesta antes de" +
                " dar la llamada por fallida.", 1,
            config::getCallTimeout, config::setCallTimeout);
        add("Cambios a deshacer:",
            "Eliminaciones y modificaciones que se pueden deshacer con Ctrl+Z;" +
                " las más antiguas se olvidan.", 1,
            config::getMaxUndo, config::setMaxUndo);
        // Only this setting has minimum 0, so 0 is accepted and its tooltip gets no minimum
        // sentence.
        add("Agrupar ediciones (s):",
            "Las ediciones de un mismo fichero en estos segundos desde la primera se deshacen" +
                " juntas. Con 0 se deshacen una a una.", 0,
            config::getUndoMergeSeconds, config::setUndoMergeSeconds);

        var scroll = new ScrollPane(grid);
        scroll.setFitToWidth(true);
        scroll.setPadding(new Insets(4));

        var cancel = new Button("Cancelar");
        cancel.setCancelButton(true);
        cancel.setOnAction(e -> close());
        var save = new Button("Guardar cambios", FontIcon.of(MaterialDesignC.CONTENT_SAVE));
        Styles.addStyleClass(save, Styles.ACCENT);
        save.setDefaultButton(true);
        save.setOnAction(e -> save());

        var root = new BorderPane();
        root.setPadding(new Insets(16));
        root.setTop(title);
        BorderPane.setMargin(title, new Insets(0, 0, 8, 0));
        root.setCenter(scroll);
        root.setBottom(new VBox(8, new Separator(), new HBox(8, new Spacer(), cancel, save)));
        BorderPane.setMargin(root.getBottom(), new Insets(8, 0, 0, 0));
        root.setPrefWidth(480);

        var scene = new Scene(root);
        // The owner may be null or have no scene; only when it has one does the dialog take its
        // stylesheets, and so its look.
        if (owner != null && owner.getScene() != null) {
            scene.getStylesheets().addAll(owner.getScene().getStylesheets());
        }
        setScene(scene);
        Packing.pack(this, scene);
    }

    private void add(String name, String description, int min, Supplier<Integer> get,
                     Consumer<Integer> set) {
        var label = new Label(name);
        var field = new TextField(String.valueOf(get.get()));
        // Sólo dígitos; cualquier cambio que meta otro carácter (incluido el signo) se rechaza.
        field.setTextFormatter(new TextFormatter<>(change ->
            change.getControlNewText().matches("\\d*") ? change : null));
        // Any edit clears the danger mark from a failed save; only the next save can set it again.
        field.textProperty().addListener(
            (obs, old, value) -> field.pseudoClassStateChanged(Styles.STATE_DANGER, false));
        // With min 1 the tooltip ends in " Mínimo 1."; with min 0 nothing is appended.
        var tooltip = new Tooltip(description + (min > 0 ? " Mínimo %d.".formatted(min) : ""));
        tooltip.setWrapText(true);
        tooltip.setMaxWidth(360);
        label.setTooltip(tooltip);
        field.setTooltip(tooltip);
        // Fondo que abarca la fila entera, con el mismo tooltip que la etiqueta y el campo.
        var background = new Region();
        Tooltip.install(background, tooltip);

        // Row index for this setting: the first add gets row 0, the second row 1, and so on.
        int row = settings.size();
        // The background spans both columns and is added before the label and field, so it lies
        // behind them and shows the tooltip anywhere on the row.
        grid.add(background, 0, row, 2, 1);
        grid.add(label, 0, row);
        grid.add(field, 1, row);
        settings.add(new Setting(field, min, set));
    }

    private void save() {
        boolean valid = true;
        for (var setting : settings) {
            var value = valueOf(setting);
            boolean invalid = value == null;
            // Setting or clearing the mark on every field removes the marks of an earlier failed
            // save once a field is corrected.
            setting.field().pseudoClassStateChanged(Styles.STATE_DANGER, invalid);
            // The loop does not stop at the first failure, so every bad field is marked in one
            // pass.
            valid &= !invalid;
        }
        if (!valid) {
            // Los campos válidos tampoco se guardan: no se persiste un guardado a medias.
            return;
        }
        for (var setting : settings) {
            // valueOf runs again on unchanged text, so every value here passed the check above and
            // is non-null.
            setting.set().accept(valueOf(setting));
        }
        // Persists once, after all setters have run.
        Config.get().save();
        close();
    }

    /** Valor del campo, o {@code null} si está vacío, no es entero o queda bajo el mínimo. */
    private static Integer valueOf(Setting setting) {
        // The text contains only digits, so it is never negative. An empty field, or one such as
        // "99999999999" that exceeds int, throws and gives null. A "0" with min 1 also gives null.
        try {
            int value = Integer.parseInt(setting.field().getText());
            return value >= setting.min() ? value : null;
        } catch (NumberFormatException blankOrTooBig) {
            return null;
        }
    }
}
