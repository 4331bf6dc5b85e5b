/*
 * Edits a map of endpoint URLs to Endpoint entries, with one grid row per entry: a URL field, a
 * WSDL download button, a radio group for the SOAP version and a delete button. The map belongs to
 * the caller and is rewritten in place. Every text change, version pick or removal calls sync,
 * which clears the map and rebuilds it from the rows list. update must run to build the rows from
 * the map. onSubmit runs on a field commit, a version selection and a removal.
 */
package com.almenia.sopa.ui.editor;

import atlantafx.base.theme.Styles;

import com.almenia.sopa.data.yaml.Endpoint;
import com.almenia.sopa.soap.SoapVersion;
import com.almenia.sopa.ui.lib.Commit;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignD;
import org.kordamp.ikonli.materialdesign2.MaterialDesignP;

public class EndpointsPane extends GridPane {

    private final Path projectPath;
    /**
     * Shared with the caller and cleared and refilled by sync, so it must be mutable.
     */
    private final Map<String, Endpoint> endpoints;
    private final Runnable onSubmit;
    private final GridPane endpointsGrid;
    /**
     * Holds one entry per visible row, in the order the rows were added; sync reads the rows from
     * here, not from the grid.
     */
    private final List<Row> rows = new ArrayList<>();

    /**
     * Ties a URL field to its version radios, so sync and WSDL detection can read or set the
     * version of one row.
     */
    private record Row(TextField field, ToggleGroup versions) {

        SoapVersion version() {
            Toggle selected = versions.getSelectedToggle();
            // A group with nothing selected counts as SOAP ONE_ONE.
            return selected == null ? SoapVersion.ONE_ONE : (SoapVersion) selected.getUserData();
        }

        void select(SoapVersion version) {
            for (Toggle toggle : versions.getToggles()) {
                // Matches each radio's user data by identity; if no radio carries the version, the
                // selection stays as it was. Selecting a radio fires the group listener added in
                // addRow, which syncs and saves.
                if (toggle.getUserData() == version) {
                    versions.selectToggle(toggle);
                }
            }
        }
    }

    public EndpointsPane(Path projectPath, Map<String, Endpoint> endpoints, Runnable onSubmit) {
        this.projectPath = projectPath;
        this.endpoints = endpoints;
        this.onSubmit = onSubmit;
        setVgap(8);

        var column = new ColumnConstraints();
        column.setHgrow(Priority.ALWAYS);
        getColumnConstraints().add(column);

        var title = new Label("Endpoints");
        Styles.addStyleClass(title, Styles.TITLE_2);
        add(title, 0, 0);

        endpointsGrid = new GridPane();
        endpointsGrid.setHgap(4);
        endpointsGrid.setVgap(8);

        ColumnConstraints fieldColumn = new ColumnConstraints();
        fieldColumn.setHgrow(Priority.ALWAYS);
        endpointsGrid.getColumnConstraints().add(fieldColumn);
        add(endpointsGrid, 0, 1);

        Button addButton = new Button("Agregar endpoint", FontIcon.of(MaterialDesignP.PLUS));
        addButton.setOnAction(e -> addRow("", SoapVersion.ONE_ONE).requestFocus());
        add(addButton, 0, 2);
        setHalignment(addButton, HPos.RIGHT);
    }

    public void update() {
        endpointsGrid.getChildren().clear();
        rows.clear();
        // Iterates a snapshot of the entries, so a rewrite of the map by sync during addRow cannot
        // disturb the loop.
        for (var endpoint : List.copyOf(endpoints.entrySet())) {
            addRow(endpoint.getKey(), endpoint.getValue().getVersion());
        }
        // An empty map still shows one blank row; sync skips blank text, so that row adds no
        // entry.
        if (endpoints.isEmpty()) {
            addRow("", SoapVersion.ONE_ONE);
        }
    }

    private TextField addRow(String endpoint, SoapVersion version) {
        // getRowCount reaches the last occupied row, so the new row goes below every existing one,
        // even after deletions leave gaps.
        int row = endpointsGrid.getRowCount();

        TextField field = new TextField(endpoint);
        field.setPromptText("http://host/servicio");
        Commit.onCommit(field, onSubmit);
        // The listener is attached after the initial text is set, so building a row does not
        // rewrite the map.
        field.textProperty().addListener((obs, old, value) -> sync());

        EndpointWsdl wsdl = new EndpointWsdl(projectPath, null, field);

        ToggleGroup versionGroup = new ToggleGroup();
        HBox versions = new HBox(8);
        versions.setAlignment(Pos.CENTER_LEFT);
        for (SoapVersion option : SoapVersion.values()) {
            RadioButton radio = new RadioButton("v" + option.getTitle());
            radio.setUserData(option);
            radio.setToggleGroup(versionGroup);
            // The group listener is added only after this loop, so the initial selection neither
            // syncs nor saves.
            radio.setSelected(option == version);
            versions.getChildren().add(radio);
        }

        Row current = new Row(field, versionGroup);
        versionGroup.selectedToggleProperty().addListener((obs, old, selected) -> {
            // Only a real selection syncs and saves; a cleared group leaves the map untouched.
            if (selected == null) {
                return;
            }
            sync();
            onSubmit.run();
        });
        // A version detected from the WSDL picks the matching radio, and so syncs and saves
        // through the listener above.
        wsdl.setOnVersionDetected(current::select);

        var removeButton = new Button("", FontIcon.of(MaterialDesignD.DELETE));
        List<Node> cells = List.of(field, wsdl.downloadButton(), versions, removeButton);
        // Columns follow the list order; only column 0, the URL field, has a growing constraint.
        for (int column = 0; column < cells.size(); column++) {
            endpointsGrid.add(cells.get(column), column, row);
        }
        rows.add(current);

        // Drops the row's four cells and its rows entry before sync, so the rebuilt map no longer
        // holds its URL.
        removeButton.setOnAction(e -> {
            endpointsGrid.getChildren().removeAll(cells);
            rows.remove(current);
            sync();
            onSubmit.run();
        });

        return field;
    }

    private void sync() {
        endpoints.clear();
        for (Row row : rows) {
            String text = row.field().getText();
            if (text != null && !text.isBlank()) {
                endpoints.put(text.strip(), new Endpoint(row.version()));
            }
        }
    }
}
