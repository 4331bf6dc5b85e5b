/*
 * Shows and edits one project. The name field, the endpoints pane and the headers pane all change
 * the same Project object in place. Each of them, like the save shortcut, calls one submit that
 * writes the whole project to projectPath. The panes receive the project's own endpoint and header
 * maps, so their edits need no copying back. The constructor builds the controls first and then
 * loadProject fills them.
 */
package com.almenia.sopa.ui.editor;

import atlantafx.base.theme.Styles;

import com.almenia.sopa.data.yaml.Project;
import com.almenia.sopa.project.ProjectService;
import com.almenia.sopa.ui.lib.Commit;
import com.almenia.sopa.ui.lib.Shortcuts;

import java.nio.file.Path;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class ProjectEditorPane extends BorderPane implements Destroyable {
    Label title;
    TextField nameField;
    EndpointsPane endpointsPane;
    HeadersPane headersPane;

    public ProjectEditorPane(Path projectPath, Project project) {
        // Writes every pending change in the project, not only the change of the field that
        // committed.
        Runnable submit = () -> ProjectService.write(projectPath, project);
        Shortcuts.on(this, Shortcuts.SAVE, submit);

        var headerBar = new VBox(8);
        setTop(headerBar);

        title = new Label("Proyecto ?");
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

        nameField = new TextField("");
        // Attached before loadProject sets the text, so loading also sets the title and writes the
        // name back to the project.
        nameField.textProperty().addListener((obs, old, value) -> {
            project.setName(value);
            title.setText("Proyecto %s".formatted(value));
        });
        Commit.onCommit(nameField, submit);
        fields.add(new Label("Nombre:"), 0, row);
        fields.add(nameField, 1, row);
        row += 1;

        endpointsPane = new EndpointsPane(projectPath, project.getEndpoints(), submit);
        VBox.setMargin(endpointsPane, new Insets(8, 0, 0, 0));
        headerBar.getChildren().add(endpointsPane);

        headersPane = new HeadersPane(project.getHeaders(), submit);
        setMargin(headersPane, new Insets(8, 0, 8, 0));
        setCenter(headersPane);

        loadProject(project);
    }

    private void loadProject(Project project) {
        // Needed when the field's text does not change, as with an empty name, since the listener
        // above then does not fire.
        title.setText("Proyecto %s".formatted(project.getName()));
        nameField.setText(project.getName());

        // Rows are built from the maps only here; the panes' constructors leave their grids empty.
        endpointsPane.update();
        headersPane.update();
    }

    @Override
    public void destroy() {
        // nothing to do
    }
}
