/*
 * Builds a window-modal, read-only help dialog. It stacks titles, wrapped paragraphs and a
 * shortcut grid in a scroll pane. The grid gets one row per SHORTCUTS entry: the bold key
 * combination on the left and its wrapped description on the right. A single close button answers
 * both Enter and Escape. As in the other dialogs, the scene takes the owner's stylesheets and is
 * then handed to Packing.pack.
 */
package com.almenia.sopa.ui;

import atlantafx.base.controls.Spacer;
import atlantafx.base.theme.Styles;

import com.almenia.sopa.ui.lib.Packing;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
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

/** Pequeño diálogo de sólo lectura con la ayuda para el usuario: qué es la app y sus atajos. */
public class HelpDialog extends Stage {

    /** Atajos de teclado: combinación y, al lado, qué hace. */
    private static final String[][] SHORTCUTS = {
        {"Ctrl+N", "Crea dentro de lo seleccionado en el árbol:" +
            " un caso en un proyecto, un paso en un caso o en el caso de un paso." +
            " Sin selección, un proyecto."},
        {"Ctrl+S", "Guarda el editor o las propiedades abiertas."},
        {"Enter", "Guarda el campo."},
        {"Ctrl+Z", "En el árbol, deshace la última eliminación o modificación." +
            " Cada campo se guarda al salir de él, así que cada cambio se puede deshacer;" +
            " las ediciones de un mismo fichero en 10 s (por defecto, en Configuración)" +
            " se deshacen juntas."},
        {"Ctrl+C / X / V", "En el árbol, copia, corta y pega casos y pasos."},
        {"Supr", "En el árbol, elimina lo seleccionado."},
        {"Tab / Mayús+Tab", "En el XML, sangra o quita la sangría."},
    };

    public HelpDialog(Window owner) {
        initOwner(owner);
        initModality(Modality.WINDOW_MODAL);
        setTitle("Ayuda");

        var shortcuts = new GridPane();
        shortcuts.setHgap(16);
        shortcuts.setVgap(8);
        var descriptionColumn = new ColumnConstraints();
        descriptionColumn.setHgrow(Priority.ALWAYS);
        var keysColumn = new ColumnConstraints();
        keysColumn.setMinWidth(Region.USE_PREF_SIZE);
        // The key column comes first and never shrinks below its preferred width; the description
        // column takes any extra width.
        shortcuts.getColumnConstraints().addAll(keysColumn, descriptionColumn);

        // The array index is the grid row, so adding a pair to SHORTCUTS adds one row at the end.
        for (int row = 0; row < SHORTCUTS.length; row++) {
            var keys = new Label(SHORTCUTS[row][0]);
            Styles.addStyleClass(keys, Styles.TEXT_BOLD);
            // La tecla se muestra entera, sin recortarse.
            keys.setMinWidth(Region.USE_PREF_SIZE);
            shortcuts.add(keys, 0, row);
            // The description goes through text(), so long entries wrap inside the growing column.
            shortcuts.add(text(SHORTCUTS[row][1]), 1, row);
        }

        var content = new VBox(8,
            title("Sopa", Styles.TITLE_1),
            text("Sopa prueba servicios SOAP. Un proyecto tiene casos de prueba y cada caso,"
                + " pasos: llamadas SOAP con aserciones y extracciones que guardan propiedades"
                + " para los pasos siguientes. Ejecutar un caso o un proyecto ejecuta sus pasos"
                + " en orden y se detiene en el primero que falla."),
            title("Pensada para agentes", Styles.TITLE_3),
            text("Un proyecto son ficheros YAML y .properties legibles en su carpeta, descritos"
                + " en su AGENTS.md. Tú o un agente IA podéis editarlos desde fuera y la app los"
                + " recarga al momento; lo que cambias en la app se escribe en ellos."),
            title("Atajos", Styles.TITLE_3),
            shortcuts
        );

        content.setPadding(new Insets(4));
        // The scroll pane lets the help text exceed the window height without clipping.
        var scroll = new ScrollPane(content);
        // Fitting to the width makes wrapped labels break at the viewport width instead of
        // scrolling sideways.
        scroll.setFitToWidth(true);

        var close = new Button("Cerrar");
        close.setDefaultButton(true);
        // Being both default and cancel button, it closes the dialog on Enter as well as on
        // Escape.
        close.setCancelButton(true);
        close.setOnAction(e -> close());

        var root = new BorderPane();
        root.setPadding(new Insets(16));
        root.setCenter(scroll);
        root.setBottom(new VBox(8, new Separator(), new HBox(new Spacer(), close)));
        BorderPane.setMargin(root.getBottom(), new Insets(8, 0, 0, 0));
        // The preferred size 560 by 520 is a starting size; the scroll pane shows any content
        // beyond it.
        root.setPrefSize(560, 520);

        var scene = new Scene(root);
        if (owner != null && owner.getScene() != null) {
            scene.getStylesheets().addAll(owner.getScene().getStylesheets());
        }
        setScene(scene);
        Packing.pack(this, scene);
    }

    /**
     * Label carrying one AtlantaFX style class, such as TITLE_1 for the heading or TITLE_3 for
     * sections.
     */
    private static Label title(String text, String style) {
        var label = new Label(text);
        Styles.addStyleClass(label, style);
        return label;
    }

    /**
     * The minimum height follows the preferred height, so a wrapped paragraph keeps all its lines
     * when the VBox is short of space.
     */
    private static Label text(String text) {
        var label = new Label(text);
        label.setWrapText(true);
        label.setMinHeight(Region.USE_PREF_SIZE);
        return label;
    }
}
