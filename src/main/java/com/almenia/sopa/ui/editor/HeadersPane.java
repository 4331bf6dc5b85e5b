/*
 * Edits a map of HTTP header names to values, drawing inherited headers as subtle, read-only
 * labels above editable key/value rows with delete buttons. Editable rows write into the caller's
 * map on every keystroke. Key edits move the entry through replaceHeader, value edits put under
 * the current key, and delete removes the entry. update rebuilds the whole grid from the inherited
 * map and then the headers map; updateInherited swaps the inherited map before rebuilding.
 * onSubmit runs on a field commit and after a delete, never on mere typing.
 */
package com.almenia.sopa.ui.editor;

import atlantafx.base.theme.Styles;

import com.almenia.sopa.ui.lib.Commit;

import java.util.Map;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignD;
import org.kordamp.ikonli.materialdesign2.MaterialDesignP;

public class HeadersPane extends GridPane {
    GridPane headersGrid;
    /**
     * Replaced by the constructor's map, which must be mutable because update and the row
     * listeners put into it and remove from it.
     */
    Map<String, String> headers = Map.of();
    Map<String, String> inherited = Map.of();
    private final Runnable onSubmit;

    public HeadersPane(Map<String, String> headers, Runnable onSubmit) {
        this.headers = headers;
        this.onSubmit = onSubmit;
        setVgap(8);
        setPadding(new Insets(0));

        // Column 0 grows and column 1 sizes to the add button, which sits right-aligned there
        // under the spanning headers grid.
        getColumnConstraints().addAll(growing(), new ColumnConstraints());

        var headersLabel = new Label("HTTP headers");
        add(headersLabel, 0, 0);
        Styles.addStyleClass(headersLabel, Styles.TITLE_2);

        headersGrid = new GridPane();
        headersGrid.setHgap(4);
        headersGrid.setVgap(8);

        // The key and value columns share the spare width; the delete column sizes to its button.
        headersGrid.getColumnConstraints().addAll(growing(), growing(),
                new ColumnConstraints());
        add(headersGrid, 0, 1);
        setColumnSpan(headersGrid, 2);

        var addHeaderBtn = new Button("Agregar header", FontIcon.of(MaterialDesignP.PLUS));
        addHeaderBtn.setOnAction(e -> addEmpty());
        add(addHeaderBtn, 1, 2);
        addHeaderBtn.setAlignment(Pos.CENTER_RIGHT);
        setHalignment(addHeaderBtn, HPos.RIGHT);

    }

    private static ColumnConstraints growing() {
        var column = new ColumnConstraints();
        column.setHgrow(Priority.ALWAYS);
        return column;
    }

    public void update() {
        // Discards every row, including blank rows added by addEmpty that were never typed into.
        headersGrid.getChildren().clear();

        // Puts a ("", "") entry into the map itself, so an empty header set still shows one
        // editable row. That entry stays until its key is edited or the row is deleted.
        if (headers.isEmpty()) {
            headers.put("", "");
        }

        // Shared row counter: inherited labels take the first rows and editable rows follow below
        // them.
        int row = 0;

        for (Map.Entry<String, String> inherited : this.inherited.entrySet()) {
            String key = inherited.getKey();
            String value = inherited.getValue();

            var keyLabel = new Label(key);
            var valueLabel = new Label(value);

            headersGrid.add(keyLabel, 0, row);
            headersGrid.add(valueLabel, 1, row);

            Styles.addStyleClass(keyLabel, Styles.TEXT_SUBTLE);
            Styles.addStyleClass(valueLabel, Styles.TEXT_SUBTLE);

            row += 1;
        }

        for (Map.Entry<String, String> header : headers.entrySet()) {
            String key = header.getKey();
            String value = header.getValue();

            var keyTextField = new TextField(key);
            var valueTextField = new TextField(value);
            var removeBtn = new Button("", FontIcon.of(MaterialDesignD.DELETE));

            keyTextField.setPromptText("llave");
            valueTextField.setPromptText("valor");

            Commit.onCommit(keyTextField, onSubmit);
            Commit.onCommit(valueTextField, onSubmit);

            headersGrid.add(keyTextField, 0, row);
            headersGrid.add(valueTextField, 1, row);
            headersGrid.add(removeBtn, 2, row);

            // Each keystroke moves the entry. For example, typing "-" after "Accept" removes
            // "Accept" and puts "Accept-" with the value field's text.
            keyTextField.textProperty().addListener((obs, oldKey, newKey) -> {
                replaceHeader(oldKey, newKey, valueTextField.getText());
            });
            valueTextField.textProperty().addListener((obs, oldValue, newValue) -> {
                // Stores under whatever the key field shows, so a value typed before any key goes
                // under the blank key.
                headers.put(keyTextField.getText(), newValue);
            });
            removeBtn.setOnAction(e -> {
                // Removes by the key shown now, which the key listener has kept as the entry's
                // key.
                headers.remove(keyTextField.getText());
                headersGrid.getChildren().removeAll(keyTextField, valueTextField, removeBtn);
                onSubmit.run();
            });
            row += 1;
        }
    }

    /**
     * Appends a blank row wired like those of update but adds nothing to the map; the first
     * keystroke in either field creates the entry.
     */
    private void addEmpty() {
        // Counts inherited and editable rows alike, so the blank row lands at the bottom.
        int row = headersGrid.getRowCount();

        TextField keyTextField = new TextField();
        TextField valueTextField = new TextField();
        var removeBtn = new Button("", FontIcon.of(MaterialDesignD.DELETE));

        keyTextField.setPromptText("llave");
        valueTextField.setPromptText("valor");

        Commit.onCommit(keyTextField, onSubmit);
        Commit.onCommit(valueTextField, onSubmit);

        headersGrid.add(keyTextField, 0, row);
        headersGrid.add(valueTextField, 1, row);
        headersGrid.add(removeBtn, 2, row);

        keyTextField.textProperty().addListener((obs, oldKey, newKey) -> {
            replaceHeader(oldKey, newKey, valueTextField.getText());
        });
        valueTextField.textProperty().addListener((obs, oldValue, newValue) -> {
            headers.put(keyTextField.getText(), newValue);
        });
        removeBtn.setOnAction(e -> {
            headers.remove(keyTextField.getText());
            headersGrid.getChildren().removeAll(keyTextField, valueTextField, removeBtn);
            onSubmit.run();
        });
    }

    /**
     * The row's value, as its field shows it, moves from the old key to the new one, even when a
     * save dropped the entry of a blank key or value. A blank new key drops the header.
     */
    private void replaceHeader(String oldKey, String newKey, String value) {
        headers.remove(oldKey);
        if (newKey.isBlank())
            return;
        headers.put(newKey, value);
    }

    /**
     * Rebuilds every row, so blank rows that were added but never typed into are lost, and
     * editable rows are redrawn from the map.
     */
    public void updateInherited(Map<String, String> inherited) {
        this.inherited = inherited;
        update();
    }
}
