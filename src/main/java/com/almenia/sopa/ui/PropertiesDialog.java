package com.almenia.sopa.ui;

import atlantafx.base.controls.Spacer;
import atlantafx.base.theme.Styles;

import com.almenia.sopa.data.yaml.Config;
import com.almenia.sopa.data.yaml.Kind;
import com.almenia.sopa.events.Events;
import com.almenia.sopa.events.ProjectTreeViewEvent;
import com.almenia.sopa.events.PropertiesEvent;
import com.almenia.sopa.project.ProjectService;
import com.almenia.sopa.properties.PropertiesService;
import com.almenia.sopa.testcase.TestCaseService;
import com.almenia.sopa.ui.editor.Destroyable;
import com.almenia.sopa.ui.lib.Shortcuts;
import com.almenia.sopa.ui.navpane.TreeIdentity;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignD;
import org.kordamp.ikonli.materialdesign2.MaterialDesignP;

/**
 * Pequeña ventana con las propiedades del proyecto actual, o del proyecto y caso seleccionados.
 *
 * <p>Sigue la selección del árbol.</p>
 * <ul>
 *     <li>Si se selecciona un proyecto, se muestran sus propiedades.</li>
 *     <li>Si se selecciona un caso, se muestran las propiedades de este y las de su proyecto.</li>
 *     <li>Si se selecciona un paso, se muestran las propiedades de su caso y las de su proyecto.</li>
 * </ul>
 *
 * <p>Al agregar u actualizar una propiedad, se guarda donde ya exista. Si no existe,
 * se crea en el caso si lo hay; si no, en el proyecto.</p>
 */
public class PropertiesDialog extends Stage implements Destroyable {

    private static final Logger log = Logger.getLogger(PropertiesDialog.class.getName());

    private static final double DEFAULT_WIDTH = 420;
    private static final double DEFAULT_HEIGHT = 360;

    /** Última selección del árbol. */
    private Path path;
    private Kind kind;
    /** Ruta a {@code project.yml} de la selección. */
    private Path projectPath;
    /** Propiedades del proyecto. */
    private Map<String, String> projectProperties;
    /** Ruta a {@code testcase.yml} de la selección. {@code null} si no hay caso. */
    private Path testCasePath;
    /** Propiedades del caso. */
    private Map<String, String> testCaseProperties;
    private final Label title;
    private final GridPane grid;
    private final Button addBtn;
    private final Button saveBtn;
    private final List<Row> rows = new ArrayList<>();

    private record Row(TextField key, TextField value, Button remove) {}

    /** Se quita al destruirse. */
    private final EventHandler<ProjectTreeViewEvent> selectionHandler = this::onSelection;

    /** Recarga si cambian por fuera las propiedades mostradas. */
    private final EventHandler<PropertiesEvent> propertiesHandler = this::onPropertiesFile;

    /**
     * @param owner ventana a la que se ancla.
     * @param anchor cuadro contra el que se coloca si no hay posición guardada, o {@code null} para centrarla.
     * @param initialPath ruta del proyecto, caso o paso que se muestra al instante.
     * @param initialKind tipo de {@code initialPath}.
     * @param onDestroyed llamado al destruir el diálogo, para soltar la referencia.
     */
    public PropertiesDialog(Window owner, Bounds anchor, Path initialPath, Kind initialKind,
                            Runnable onDestroyed) {
        initOwner(owner);
        // The window is not modal and stays on top so that the tree can keep being used to change
        // the selection while it is open.
        initModality(Modality.NONE);
        initStyle(StageStyle.UTILITY);
        setAlwaysOnTop(true);
        setTitle("Propiedades");

        title = new Label("Propiedades");
        Styles.addStyleClass(title, Styles.TITLE_3);

        grid = new GridPane();
        grid.setHgap(4);
        grid.setVgap(8);
        var keyColumn = new ColumnConstraints();
        keyColumn.setHgrow(Priority.SOMETIMES);
        // The key column takes 40% of the width; the value column grows, and the third column
        // keeps the delete button at its natural size.
        keyColumn.setPercentWidth(40);
        var valueColumn = new ColumnConstraints();
        valueColumn.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(keyColumn, valueColumn, new ColumnConstraints());

        var scroll = new ScrollPane(grid);
        scroll.setFitToWidth(true);
        scroll.setPadding(new Insets(4));

        addBtn = new Button("Agregar propiedad", FontIcon.of(MaterialDesignP.PLUS));
        addBtn.setOnAction(e -> addRow("", ""));

        saveBtn = new Button("Guardar cambios", FontIcon.of(MaterialDesignC.CONTENT_SAVE));
        saveBtn.setOnAction(e -> save());

        var actions = new HBox(8, addBtn, new Spacer(), saveBtn);
        var bottom = new VBox(8, new Separator(), actions);

        var root = new BorderPane();
        root.setPadding(new Insets(8));
        root.setTop(title);
        BorderPane.setMargin(title, new Insets(0, 0, 8, 0));
        root.setCenter(scroll);
        root.setBottom(bottom);
        BorderPane.setMargin(bottom, new Insets(8, 0, 0, 0));
        // Todas las propiedades van en estas filas: se guarda con Ctrl+S o Enter desde cualquier campo.
        Shortcuts.on(root, Shortcuts.SAVE, this::save);

        // Tamaño guardado, o el de por defecto.
        var config = Config.get();
        double width = config.getPropertiesDialogWidth() != null
            ? config.getPropertiesDialogWidth() : DEFAULT_WIDTH;
        double height = config.getPropertiesDialogHeight() != null
            ? config.getPropertiesDialogHeight() : DEFAULT_HEIGHT;

        var scene = new Scene(root, width, height);
        // Mismas hojas de estilo que la ventana dueña.
        if (owner != null && owner.getScene() != null) {
            scene.getStylesheets().addAll(owner.getScene().getStylesheets());
        }
        setScene(scene);
        // Width and height are set on the stage as well as the scene, because position() computes
        // with these same values before the window is shown.
        setWidth(width);
        setHeight(height);
        position(config, anchor, width, height);

        // Al ocultarse guarda posición y tamaño y deja de escuchar eventos.
        setOnHidden(e -> {
            // Position and size are saved when the window is hidden, so the next dialog opens in
            // the same place.
            Config.get().updatePropertiesDialog(this).save();
            // Destroying removes the static listeners; without this, the closed window would keep
            // reacting and stay referenced.
            destroy();
            if (onDestroyed != null) {
                onDestroyed.run();
            }
        });

        // Subscribe events.
        Events.addListener(ProjectTreeViewEvent.SELECTED, selectionHandler);
        Events.addListener(PropertiesEvent.ADDED, propertiesHandler);
        Events.addListener(PropertiesEvent.CHANGED, propertiesHandler);
        Events.addListener(PropertiesEvent.REMOVED, propertiesHandler);

        // This is loaded after subscribing, so a selection arriving at the same time ends up in
        // the latest state.
        reload(initialPath, initialKind);
    }

    /** Restaura la última posición si cabe en la pantalla; si no, la coloca junto al ancla o la centra. */
    private void position(Config config, Bounds anchor, double width, double height) {
        if (config.getPropertiesDialogX() != null && config.getPropertiesDialogY() != null) {
            Double x = config.getPropertiesDialogX();
            Double y = config.getPropertiesDialogY();
            // The saved position is only used if some screen still contains the rectangle, for
            // example when a monitor has been disconnected.
            if (!Screen.getScreensForRectangle(x, y, width, height).isEmpty()) {
                setX(x);
                setY(y);
                return;
            }
        }
        if (anchor != null) {
            // Esquina superior derecha de la ventana en la esquina inferior derecha del ancla.
            setX(anchor.getMaxX() - width);
            setY(anchor.getMaxY());
        } else {
            Rectangle2D screen = Screen.getPrimary().getVisualBounds();
            setX(screen.getMinX() + (screen.getWidth() - width) / 2);
            setY(screen.getMinY() + (screen.getHeight() - height) / 2);
        }
    }

    private void onSelection(ProjectTreeViewEvent event) {
        TreeIdentity identity = event.get();
        if (identity == null) {
            return;
        }
        reload(identity.path(), identity.kind());
    }

    /**
     * Recarga cuando el fichero de propiedades cambiado está en la carpeta del proyecto o del caso
     * mostrados.
     */
    private void onPropertiesFile(PropertiesEvent event) {
        Path folder = event.get().getParent();
        // The path compared is the folder; the event is for the .properties file that sits next to
        // project.yml or testcase.yml.
        boolean shown = projectPath != null && folder.equals(projectPath.getParent())
            || testCasePath != null && folder.equals(testCasePath.getParent());
        if (shown) {
            // Null arguments keep the current selection; reloading discards unsaved edits in the
            // rows.
            reload(null, null);
        }
    }

    /** Muestra las propiedades de la selección; con {@code path} o {@code kind} nulos mantiene los anteriores. */
    public void reload(Path path, Kind kind) {
        if (path != null) this.path = path;
        if (kind != null) this.kind = kind;
        // Everything derived is cleared first, so an unknown kind or an early return never leaves
        // data from the previous selection behind.
        projectPath = null;
        projectProperties = null;
        testCasePath = null;
        testCaseProperties = null;

        if (this.path == null || this.kind == null) {
            title.setText("Selecciona un proyecto, caso o paso");
            showProperties(Map.of());
            return;
        }

        switch (this.kind) {
            case project -> projectPath = this.path;
            case testcase -> {
                testCasePath = this.path;
                // The project folder is two levels above testcase.yml; these path levels must
                // match the folder layout.
                projectPath = testCasePath.getParent().getParent().resolve("project.yml");
            }
            case step -> {
                // The same two levels take a step's file up to its case's testcase.yml.
                testCasePath = this.path.getParent().getParent().resolve("testcase.yml");
                projectPath = testCasePath.getParent().getParent().resolve("project.yml");
            }
            // An unknown kind leaves projectPath null, and showProperties then disables saving.
            default -> {}
        }

        // Las propiedades del proyecto se leen siempre; las del caso, sólo si hay caso.
        projectProperties = PropertiesService.read(projectPath);
        var properties = new HashMap<>(projectProperties);
        if (testCasePath != null) {
            testCaseProperties = PropertiesService.read(testCasePath);
            // Case properties are put after the project's, so a repeated key shows the case's
            // value.
            properties.putAll(testCaseProperties);
        }

        String name = testCasePath != null
            ? TestCaseService.nameOf(testCasePath) : ProjectService.nameOf(projectPath);
        title.setText("Propiedades de %s".formatted(name));
        showProperties(properties);
    }

    private void showProperties(Map<String, String> properties) {
        grid.getChildren().clear();
        rows.clear();
        // The TreeMap sorts the keys, so the rows appear alphabetically.
        new TreeMap<>(properties).forEach(this::addRow);

        // Las propiedades son editables, pero guardarlas necesita un proyecto a dónde escribir.
        boolean editable = projectPath != null;
        addBtn.setDisable(!editable);
        saveBtn.setDisable(!editable);
    }

    /** Añade una fila con su botón de eliminar. */
    private void addRow(String key, String value) {
        var keyField = new TextField(key);
        var valueField = new TextField(value);
        var removeBtn = new Button("", FontIcon.of(MaterialDesignD.DELETE));
        keyField.setPromptText("llave");
        valueField.setPromptText("valor");
        // Enter guarda desde cualquiera de los dos campos de la fila.
        keyField.setOnAction(e -> save());
        valueField.setOnAction(e -> save());

        var row = new Row(keyField, valueField, removeBtn);
        removeBtn.setOnAction(e -> {
            rows.remove(row);
            grid.getChildren().removeAll(keyField, valueField, removeBtn);
            // Removing a row saves immediately, so the deletion is written without pressing Save.
            save();
        });

        // getRowCount works as the next index because rows are only appended, and removed rows
        // free their slot; the grid is cleared whenever the view is rebuilt.
        int index = grid.getRowCount();
        grid.add(keyField, 0, index);
        grid.add(valueField, 1, index);
        grid.add(removeBtn, 2, index);
        rows.add(row);
    }

    /**
     * Un props conocido se guarda donde ya esté (proyecto o caso); el que aún no existe, en el
     * caso si hay uno, si no, en el proyecto. Un props que sólo estaba en el proyecto no se
     * duplica al caso, para que siga compartido con los demás casos.
     */
    private void save() {
        if (projectPath == null) return; // nada seleccionado en el árbol

        // Lo que hay ahora en los campos, sin filas con la llave vacía.
        var edited = new HashMap<String, String>();
        for (Row row : rows) {
            String key = row.key().getText();
            if (key == null || key.isBlank()) continue;
            // Keys are stripped, but values are kept as typed; if a key is repeated, the last row
            // wins.
            edited.put(key.strip(), row.value().getText() == null ? "" : row.value().getText());
        }

        var newProject = new HashMap<String, String>();
        var newTestCase = new HashMap<String, String>();
        for (var entry : edited.entrySet()) {
            String key = entry.getKey();
            // The checks go in this order: the case first, then the project, so an existing key
            // never changes where it is stored.
            if (testCaseProperties != null && testCaseProperties.containsKey(key)) {
                // Ya viviendo en el caso, donde sigue (así manda sobre la herencia del proyecto).
                newTestCase.put(key, entry.getValue());
            } else if (projectProperties.containsKey(key)) {
                // Actualiza una propiedad del proyecto: sigue en el proyecto.
                newProject.put(key, entry.getValue());
            } else if (testCaseProperties != null) {
                // Una propiedad nueva, con el caso seleccionado, vive en el caso.
                newTestCase.put(key, entry.getValue());
            } else {
                // Una propiedad nueva del proyecto, vive en el proyecto.
                newProject.put(key, entry.getValue());
            }
        }

        // Las propiedades del proyecto que el caso sobrescribe no salen en las filas: se
        // conservan en el proyecto con su valor.
        if (testCaseProperties != null) {
            for (var entry : projectProperties.entrySet()) {
                if (testCaseProperties.containsKey(entry.getKey())
                    && !newProject.containsKey(entry.getKey())) {
                    newProject.put(entry.getKey(), entry.getValue());
                }
            }
        }

        log.info("Saving properties of %s and %s.".formatted(projectPath, testCasePath));
        // The whole map is written over the file, so any key missing here is deleted from disk.
        PropertiesService.write(projectPath, newProject);
        if (testCasePath != null) {
            PropertiesService.write(testCasePath, newTestCase);
        }
        // Reloading from disk rebuilds the rows with what was actually written.
        reload(null, null);
    }

    @Override
    public void destroy() {
        // Stop listen events.
        Events.removeListener(ProjectTreeViewEvent.SELECTED, selectionHandler);
        Events.removeListener(PropertiesEvent.ADDED, propertiesHandler);
        Events.removeListener(PropertiesEvent.CHANGED, propertiesHandler);
        Events.removeListener(PropertiesEvent.REMOVED, propertiesHandler);
    }

}
