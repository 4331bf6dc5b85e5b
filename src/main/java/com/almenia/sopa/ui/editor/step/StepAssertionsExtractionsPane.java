/*
 * Edits a step's assertions and extractions in two sections of a split pane, each a grid of
 * editable rows under a title with an add button. The step is written through StepService when a
 * field is committed, an assertion type changes or a row is removed. Assertion rows are bound one
 * to one to Assertion objects in the step's list. Extraction rows are kept in extractionRows, and
 * the whole extraction map is rebuilt from them on every edit. The divider position is read from
 * Config and written back to it.
 */
package com.almenia.sopa.ui.editor.step;

import atlantafx.base.controls.Spacer;
import atlantafx.base.theme.Styles;

import com.almenia.sopa.data.yaml.Assertion;
import com.almenia.sopa.data.yaml.Config;
import com.almenia.sopa.data.yaml.Step;
import com.almenia.sopa.step.StepService;
import com.almenia.sopa.ui.lib.Commit;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignD;
import org.kordamp.ikonli.materialdesign2.MaterialDesignP;

public class StepAssertionsExtractionsPane extends SplitPane {

    /**
     * Types whose expression field is cleared and disabled.
     */
    private static final Set<Assertion.Type> WITHOUT_EXPRESSION = Set.of(
            Assertion.Type.httpStatus,
            Assertion.Type.contains,
            Assertion.Type.validPerWsdl,
            Assertion.Type.notSoapFault,
            Assertion.Type.soapFault
    );

    /**
     * Types whose value field is cleared and disabled; both are also in WITHOUT_EXPRESSION, so
     * these types take no text input at all.
     */
    private static final Set<Assertion.Type> WITHOUT_VALUE = Set.of(
            Assertion.Type.validPerWsdl,
            Assertion.Type.notSoapFault
    );

    private final Path stepPath;
    private final Step step;
    private final GridPane assertionsGrid;
    private final GridPane extractionsGrid;
    /**
     * Holds extraction rows in the order they were added; rebuildExtractionsFromRows walks this
     * list, and a row's delete button removes it.
     */
    private final List<ExtractionRow> extractionRows = new ArrayList<>();

    public StepAssertionsExtractionsPane(Path stepPath, Step step) {
        this.stepPath = stepPath;
        this.step = step;
        // The assertion columns are type, expression at 45 percent, value taking the rest, and the
        // delete button; growing(-1) sets no percentage.
        assertionsGrid = createGrid(new ColumnConstraints(), growing(45), growing(-1), new ColumnConstraints());
        extractionsGrid = createGrid(growing(40), growing(-1), new ColumnConstraints());
        var addAssertion = new Button("Agregar aserción", FontIcon.of(MaterialDesignP.PLUS));
        addAssertion.setOnAction(e -> {
            var assertion = new Assertion();
            // The new assertion joins the step's list at once but is only written when one of its
            // fields is committed, its type changes or a row is removed.
            step.getAssertions().add(assertion);
            addAssertionRow(assertion);
        });
        var addExtraction = new Button("Agregar extracción", FontIcon.of(MaterialDesignP.PLUS));
        // An added extraction row leaves the step unchanged until its text changes, and an empty
        // name is skipped by the rebuild anyway.
        addExtraction.setOnAction(e -> addExtractionRow("", ""));
        getItems().addAll(
                section("Aserciones", assertionsGrid, addAssertion),
                section("Extracciones", extractionsGrid, addExtraction)
        );
        setDividerPosition(0, Config.get().getAssertionsExtractionsSplitPaneDividerPosition());
        getDividers().getFirst().positionProperty().addListener((_, _, value) ->
                Config.get().setAssertionsExtractionsSplitPaneDividerPosition(value.doubleValue()));

        loadStep();
    }

    private static ColumnConstraints growing(double percentWidth) {
        var column = new ColumnConstraints();
        column.setHgrow(Priority.ALWAYS);
        // Only a positive width sets a percentage; zero or negative leaves the column simply
        // growing into free space.
        if (percentWidth > 0) {
            column.setPercentWidth(percentWidth);
        }
        return column;
    }

    private static GridPane createGrid(ColumnConstraints... columns) {
        var grid = new GridPane();
        grid.setHgap(4);
        grid.setVgap(8);
        grid.getColumnConstraints().addAll(columns);
        return grid;
    }

    private static VBox section(String title, GridPane grid, Button add) {
        var label = new Label(title);
        Styles.addStyleClass(label, Styles.TITLE_4);
        var header = new HBox(8, label, new Spacer(), add);
        header.setAlignment(Pos.CENTER_LEFT);
        var box = new VBox(8, header, grid);
        box.setPadding(new Insets(4, 8, 4, 8));
        return box;
    }

    private void loadStep() {
        // Clearing the grids and extractionRows first keeps a reload from stacking duplicate rows.
        assertionsGrid.getChildren().clear();
        extractionsGrid.getChildren().clear();
        extractionRows.clear();
        step.getAssertions().forEach(this::addAssertionRow);
        // Copying into a TreeMap shows extraction rows sorted by name, so names b then a appear as
        // a, b.
        new TreeMap<>(step.getExtractions()).forEach(this::addExtractionRow);
    }

    private void save() {
        StepService.write(stepPath, step);
    }

    private void addAssertionRow(Assertion assertion) {
        var typeBox = new ComboBox<Assertion.Type>();
        typeBox.getItems().addAll(Assertion.Type.values());
        typeBox.setValue(assertion.getType());

        var expressionField = new TextField(assertion.getExpression());
        expressionField.setPromptText("expresión");
        // The field is disabled whenever the current type is in WITHOUT_EXPRESSION, and the type
        // listener below keeps this up to date.
        expressionField.setDisable(WITHOUT_EXPRESSION.contains(assertion.getType()));
        expressionField.textProperty().addListener((_, _, value) -> assertion.setExpression(value));
        Commit.onCommit(expressionField, this::save);

        var valueField = new TextField(assertion.getValue());
        // Prompt and disabled state of the value field follow the type, at creation and on change.
        valueField.setPromptText(assertion.getType() == Assertion.Type.soapFault ? "código (opcional)" : "valor");
        valueField.setDisable(WITHOUT_VALUE.contains(assertion.getType()));
        valueField.textProperty().addListener((_, _, value) -> assertion.setValue(value));
        Commit.onCommit(valueField, this::save);

        // Text is cleared before the field is disabled, so its listener also clears the stale
        // expression or value in the assertion. The combo box has no commit hook, so the change is
        // saved here at once.
        typeBox.valueProperty().addListener((_, _, value) -> {
            assertion.setType(value);
            if (WITHOUT_EXPRESSION.contains(value)) {
                expressionField.setText("");
            }
            expressionField.setDisable(WITHOUT_EXPRESSION.contains(value));
            if (WITHOUT_VALUE.contains(value)) {
                valueField.setText("");
            }
            valueField.setPromptText(value == Assertion.Type.soapFault ? "código (opcional)" : "valor");
            valueField.setDisable(WITHOUT_VALUE.contains(value));
            save();
        });

        var removeBtn = new Button("", FontIcon.of(MaterialDesignD.DELETE));
        removeBtn.setOnAction(e -> {
            step.getAssertions().remove(assertion);
            // Only this row's four nodes are removed; other rows keep their row indexes.
            assertionsGrid.getChildren().removeAll(typeBox, expressionField, valueField, removeBtn);
            save();
        });

        // getRowCount counts up to the highest row index in use, so a new row always goes below
        // the last occupied one, even after earlier rows were removed.
        var index = assertionsGrid.getRowCount();
        assertionsGrid.add(typeBox, 0, index);
        assertionsGrid.add(expressionField, 1, index);
        assertionsGrid.add(valueField, 2, index);
        assertionsGrid.add(removeBtn, 3, index);
    }

    private void addExtractionRow(String name, String xPath) {
        var nameField = new TextField(name);
        nameField.setPromptText("propiedad");
        // Any change to a name or XPath rebuilds the whole map, since a renamed key cannot be
        // updated in place.
        nameField.textProperty().addListener((_, _, _) -> rebuildExtractionsFromRows());
        Commit.onCommit(nameField, this::save);

        var xPathField = new TextField(xPath);
        xPathField.setPromptText("xpath");
        xPathField.textProperty().addListener((_, _, _) -> rebuildExtractionsFromRows());
        Commit.onCommit(xPathField, this::save);

        var removeBtn = new Button("", FontIcon.of(MaterialDesignD.DELETE));
        var row = new ExtractionRow(nameField, xPathField);
        removeBtn.setOnAction(e -> {
            extractionRows.remove(row);
            extractionsGrid.getChildren().removeAll(nameField, xPathField, removeBtn);
            rebuildExtractionsFromRows();
            save();
        });

        var index = extractionsGrid.getRowCount();
        extractionsGrid.add(nameField, 0, index);
        extractionsGrid.add(xPathField, 1, index);
        extractionsGrid.add(removeBtn, 2, index);

        extractionRows.add(row);
    }

    /**
     * Blank names are skipped, names are stripped, and a null XPath becomes an empty string. The
     * LinkedHashMap keeps row order, and a later duplicate name overwrites the earlier value: rows
     * (id, /a) and ( id , /b) give {id=/b}.
     */
    private void rebuildExtractionsFromRows() {
        var extractions = new LinkedHashMap<String, String>();
        for (var row : extractionRows) {
            var name = row.name().getText();
            if (name != null && !name.isBlank()) {
                extractions.put(name.strip(), row.xPath().getText() == null ? "" : row.xPath().getText());
            }
        }
        step.setExtractions(extractions);
    }

    /**
     * Record equality compares the two fields, and TextField uses identity equality, so
     * extractionRows.remove(row) removes exactly this row.
     */
    private record ExtractionRow(TextField name, TextField xPath) {
    }
}
