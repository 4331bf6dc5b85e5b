/*
 * Shows and edits one test case, binding name, endpoint, action, headers and an active switch to
 * the same TestCase object. submit writes that object to testCasePath on a field commit, on the
 * save shortcut or on any flip of the switch. The project file found above the test case supplies
 * inherited headers, shown read-only above the case's own headers. EndpointWsdl ties the endpoint
 * field to buttons that pick an endpoint and an action. An ACTION_SELECTED listener fills the
 * action field for this case, and destroy removes it.
 */
package com.almenia.sopa.ui.editor;

import atlantafx.base.controls.ToggleSwitch;
import atlantafx.base.theme.Styles;

import com.almenia.sopa.data.yaml.Project;
import com.almenia.sopa.data.yaml.TestCase;
import com.almenia.sopa.events.EventListeners;
import com.almenia.sopa.events.SopaEvent;
import com.almenia.sopa.events.UiEvent;
import com.almenia.sopa.project.ProjectService;
import com.almenia.sopa.testcase.TestCaseService;
import com.almenia.sopa.ui.lib.Commit;
import com.almenia.sopa.ui.lib.Shortcuts;

import java.nio.file.Path;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class TestCaseEditorPane extends BorderPane implements Destroyable {

    Label title;
    TextField nameField;
    ToggleSwitch activeToggle;
    TextField endpointField;
    TextField actionField;
    HeadersPane headersPane;
    EndpointWsdl wsdl;
    private final EventListeners listeners = new EventListeners();

    public TestCaseEditorPane(Path testCasePath, TestCase testCase) {
        Runnable submit = () -> TestCaseService.write(testCasePath, testCase);
        Shortcuts.on(this, Shortcuts.SAVE, submit);

        // Goes up two levels and looks for project.yml there; for /p/cases/a.yml that is
        // /p/project.yml. A path with fewer than two parents makes getParent return null, and this
        // line then throws.
        Path projectPath = testCasePath.getParent().getParent().resolve("project.yml");

        var headerBar = new VBox(8);
        setTop(headerBar);

        title = new Label("Caso ?");
        Styles.addStyleClass(title, Styles.TITLE_1);
        headerBar.getChildren().add(title);

        GridPane fields = new GridPane();
        fields.setVgap(8);
        fields.setHgap(16);
        ColumnConstraints fieldColumn = new ColumnConstraints();
        fieldColumn.setHgrow(Priority.ALWAYS);
        fields.getColumnConstraints().addAll(new ColumnConstraints(), fieldColumn);
        headerBar.getChildren().add(fields);

        int row = 0;
        fields.add(new Label("Nombre:"), 0, row);
        nameField = new TextField("");
        nameField.textProperty().addListener((obs, old, value) -> {
            testCase.setName(value);
            title.setText("Caso %s".formatted(value));
        });
        Commit.onCommit(nameField, submit);
        fields.add(nameField, 1, row);
        row += 1;

        fields.add(new Label("Endpoint:"), 0, row);
        endpointField = new TextField("");
        // Text edits change the test case in memory only; the change is written on commit or on
        // another submit.
        endpointField.textProperty().addListener((obs, old, value) -> testCase.setEndpoint(value));
        Commit.onCommit(endpointField, submit);
        fields.add(endpointField, 1, row);
        wsdl = new EndpointWsdl(projectPath, testCasePath, endpointField);
        fields.add(wsdl.selectEndpointButton(), 2, row);
        row += 1;

        fields.add(new Label("Accion:"), 0, row);
        actionField = new TextField("");
        actionField.textProperty().addListener((obs, old, value) -> testCase.setAction(value));
        Commit.onCommit(actionField, submit);
        fields.add(actionField, 1, row);
        fields.add(wsdl.selectActionButton(testCasePath), 2, row);
        row += 1;

        headersPane = new HeadersPane(testCase.getHeaders(), submit);
        setMargin(headersPane, new Insets(8, 0, 8, 0));
        setCenter(headersPane);

        var footerBar = new VBox(8);
        setBottom(footerBar);
        footerBar.getChildren().add(new Separator());

        var actionBar = new HBox();
        footerBar.getChildren().add(actionBar);
        activeToggle = new ToggleSwitch("Activo");
        // Set before the listener is attached, so the initial state does not trigger a write.
        activeToggle.setSelected(testCase.isActive());
        activeToggle.selectedProperty().addListener((obs, old, value) -> {
            testCase.setActive(value);
            // Unlike the text fields, which save on commit, the switch saves on each change.
            submit.run();
        });
        actionBar.getChildren().add(activeToggle);

        // loadTestCase builds the header rows once, then loadParent rebuilds them with the
        // inherited headers on top. When the project read returns null, only the case's own
        // headers show.
        loadTestCase(testCase);
        loadParent(projectPath);

        listeners.on(UiEvent.ACTION_SELECTED, event -> onActionSelected(testCasePath, event));
        listeners.addAll();
    }

    private void onActionSelected(Path testCasePath, SopaEvent<Object> event) {
        // Ignores payloads of other types and selections made for other test cases.
        if (event.get() instanceof UiEvent.ActionSelection selection
                && selection.path().equals(testCasePath)) {
            // The field listener copies the action into the test case; nothing is written until
            // the next submit.
            actionField.setText(selection.soapAction());
        }
    }

    private void loadTestCase(TestCase testCase) {
        title.setText("Caso %s".formatted(testCase.getName()));
        nameField.setText(testCase.getName());
        endpointField.setText(testCase.getEndpoint());
        // Called once the endpoint field holds the loaded value.
        wsdl.refresh();
        actionField.setText(testCase.getAction());
        headersPane.update();
    }

    private void loadParent(Path projectPath) {
        Project project = ProjectService.read(projectPath);
        if (project == null)
            return;
        headersPane.updateInherited(project.getHeaders());
    }

    @Override
    public void destroy() {
        listeners.removeAll();
    }
}
