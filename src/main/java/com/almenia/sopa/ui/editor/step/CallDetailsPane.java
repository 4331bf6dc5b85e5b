/*
 * Builds a three-column form that edits a step's name, endpoint, SOAP action and headers. Each
 * keystroke is written straight into the shared Step, and onSubmit runs when a field is committed.
 * The constructor lays out the rows, fills them from the step through loadStep, and then reads the
 * test case and project files in the step path's grandparent and great-grandparent folders. Their
 * endpoint and action become prompt text, and their headers are shown as inherited ones. An
 * action-selection subscription fills the action field for this step path, and destroy must be
 * called to drop it.
 */
package com.almenia.sopa.ui.editor.step;

import com.almenia.sopa.data.yaml.Step;
import com.almenia.sopa.events.EventListeners;
import com.almenia.sopa.events.SopaEvent;
import com.almenia.sopa.events.UiEvent;
import com.almenia.sopa.project.ProjectService;
import com.almenia.sopa.testcase.TestCaseService;
import com.almenia.sopa.ui.editor.Destroyable;
import com.almenia.sopa.ui.editor.EndpointWsdl;
import com.almenia.sopa.ui.editor.HeadersPane;
import com.almenia.sopa.ui.lib.Commit;

import java.nio.file.Path;
import java.util.HashMap;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

public class CallDetailsPane extends GridPane implements Destroyable {
    TextField nameField;
    TextField endpointField;
    TextField actionField;
    HeadersPane headersPane;
    EndpointWsdl wsdl;
    /**
     * Handlers are registered with on, attached together by addAll at the end of the constructor,
     * and detached by removeAll in destroy.
     */
    private final EventListeners listeners = new EventListeners();

    public CallDetailsPane(Path stepPath, Step step, Runnable onSubmit) {
        setVgap(8);
        setHgap(16);
        var fieldColumn = new ColumnConstraints();
        fieldColumn.setHgrow(Priority.ALWAYS);
        // Only the middle column grows, so the text fields take the spare width while the labels
        // and the WSDL buttons in the third column keep their preferred size.
        getColumnConstraints().addAll(new ColumnConstraints(), fieldColumn, new ColumnConstraints());

        var rowIndex = 0;
        add(new Label("Nombre:"), 0, rowIndex);
        nameField = new TextField("");
        // These text listeners are attached before loadStep fills the fields, so loading also
        // passes the step's own values back through its setters.
        nameField.textProperty().addListener((_, _, value) -> step.setName(value));
        Commit.onCommit(nameField, onSubmit);
        // The name field spans columns 1 and 2 because its row has no button.
        add(nameField, 1, rowIndex, 2, 1);
        rowIndex++;

        add(new Label("Endpoint:"), 0, rowIndex);
        endpointField = new TextField("");
        endpointField.textProperty().addListener((_, _, value) -> step.setEndpoint(value));
        Commit.onCommit(endpointField, onSubmit);
        add(endpointField, 1, rowIndex);
        // Example: for a step path a/b/c/d, the project file is a/project.yml and the test case
        // file is a/b/testcase.yml; loadParent derives the same two paths.
        var projectPath = stepPath.getParent().getParent().getParent().resolve("project.yml");
        var testCasePath = stepPath.getParent().getParent().resolve("testcase.yml");
        wsdl = new EndpointWsdl(projectPath, testCasePath, endpointField);
        add(wsdl.selectEndpointButton(), 2, rowIndex);
        rowIndex++;

        add(new Label("Accion:"), 0, rowIndex);
        actionField = new TextField("");
        actionField.textProperty().addListener((_, _, value) -> step.setAction(value));
        Commit.onCommit(actionField, onSubmit);
        add(actionField, 1, rowIndex);
        add(wsdl.selectActionButton(stepPath), 2, rowIndex);
        rowIndex++;

        headersPane = new HeadersPane(step.getHeaders(), onSubmit);
        add(headersPane, 0, rowIndex);
        setColumnSpan(headersPane, 3);
        rowIndex++;

        // loadStep needs every field, wsdl and headersPane to exist already, and loadParent needs
        // headersPane for the inherited headers, so both calls come last.
        loadStep(step);
        loadParent(stepPath);

        listeners.on(UiEvent.ACTION_SELECTED, event -> onActionSelected(stepPath, event));
        listeners.addAll();
    }

    @Override
    public void destroy() {
        listeners.removeAll();
    }

    private void onActionSelected(Path stepPath, SopaEvent<Object> event) {
        // Events for other step paths are ignored, so each open editor reacts only to selections
        // made for its own step.
        if (event.get() instanceof UiEvent.ActionSelection selection && selection.path().equals(stepPath)) {
            actionField.setText(selection.soapAction());
        }
    }

    public void loadStep(Step step) {
        nameField.setText(step.getName());
        endpointField.setText(step.getEndpoint());
        // The WSDL is refreshed after the endpoint text is set and before the action text, keeping
        // the endpoint and action load order.
        wsdl.refresh();
        actionField.setText(step.getAction());
        headersPane.update();
    }

    /**
     * Missing files, read as null, add nothing. Project headers are put first and test case
     * headers over them, so a key defined in both shows the test case value: project X=1 and test
     * case X=2 give inherited X=2. A null or blank endpoint or action leaves the prompt text
     * unset.
     */
    private void loadParent(Path stepPath) {
        var testCaseFolderPath = stepPath.getParent().getParent();
        var projectPath = testCaseFolderPath.getParent().resolve("project.yml");
        var project = ProjectService.read(projectPath);
        var inheritedHeaders = new HashMap<String, String>();
        if (project != null) {
            inheritedHeaders.putAll(project.getHeaders());
        }
        var testCasePath = testCaseFolderPath.resolve("testcase.yml");
        var testCase = TestCaseService.read(testCasePath);
        if (testCase != null) {
            var endpoint = testCase.getEndpoint();
            if (null != endpoint && !endpoint.isBlank()) {
                endpointField.setPromptText(endpoint);
            }
            var action = testCase.getAction();
            if (null != action && !action.isBlank()) {
                actionField.setPromptText(action);
            }
            inheritedHeaders.putAll(testCase.getHeaders());
        }
        headersPane.updateInherited(inheritedHeaders);
    }
}
