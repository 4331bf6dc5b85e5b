/*
 * Assembles the full editor for one step: a title, collapsible call-details and
 * assertions/extractions panes, a split between the request payload and the call log tabs, and a
 * bottom bar with an active switch and a run button. Every part edits the same Step object. The
 * save shortcut, the details pane's commits, focus leaving the payload, the active toggle and the
 * run button all call submit, which writes the step to stepPath. Selecting a WSDL action for this
 * step builds an example payload on a virtual thread and hands it back to the FX thread. destroy
 * also tears down the details and call log panes.
 */
package com.almenia.sopa.ui.editor.step;

import atlantafx.base.controls.Spacer;
import atlantafx.base.controls.ToggleSwitch;
import atlantafx.base.theme.Styles;

import com.almenia.sopa.Utils;
import com.almenia.sopa.data.yaml.Config;
import com.almenia.sopa.data.yaml.Step;
import com.almenia.sopa.events.EventListeners;
import com.almenia.sopa.events.SopaEvent;
import com.almenia.sopa.events.UiEvent;
import com.almenia.sopa.project.ProjectService;
import com.almenia.sopa.soap.SoapService;
import com.almenia.sopa.step.StepService;
import com.almenia.sopa.ui.editor.Destroyable;
import com.almenia.sopa.ui.lib.Shortcuts;
import com.almenia.sopa.ui.lib.XmlArea;
import com.almenia.sopa.wsdl.WsdlService;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignS;

public class StepEditorPane extends BorderPane implements Destroyable {
    private static final Logger log = Logger.getLogger(StepEditorPane.class.getName());
    /**
     * These static maps are keyed by step path, so the expanded state of both titled panes
     * survives reopening a step's editor; a step that was never opened starts collapsed.
     */
    private static final Map<Path, Boolean> wasDetailsExpanded = new HashMap<>();
    private static final Map<Path, Boolean> wasAssertionsExtractionsExpanded = new HashMap<>();
    Label title;
    ToggleSwitch activeToggle;
    XmlArea payload;
    private final CallLogPane responses;
    private final CallDetailsPane details;
    private final EventListeners listeners = new EventListeners();

    public StepEditorPane(Path stepPath, Step step) {
        // Writes the whole step; the same runnable is handed to CallDetailsPane as its onSubmit.
        Runnable submit = () -> StepService.write(stepPath, step);
        Shortcuts.on(this, Shortcuts.SAVE, submit);

        var top = new VBox();
        setTop(top);

        title = new Label("Paso ?");
        Styles.addStyleClass(title, Styles.TITLE_1);
        top.getChildren().add(title);

        var detailsTitledPane = new TitledPane();
        detailsTitledPane.setText("Editar llamada");
        detailsTitledPane.setMaxWidth(Double.MAX_VALUE);
        detailsTitledPane.setExpanded(wasDetailsExpanded.getOrDefault(stepPath, false));
        detailsTitledPane.expandedProperty().addListener((_, _, value) -> wasDetailsExpanded.put(stepPath, value));
        top.getChildren().add(detailsTitledPane);

        details = new CallDetailsPane(stepPath, step, submit);
        detailsTitledPane.setContent(details);
        // The title follows later name edits; loadStep sets the initial title.
        details.nameField.textProperty().addListener((_, _, value) -> {
            title.setText("Paso %s".formatted(value));
        });

        var assertionsExtractionsTitledPane = new TitledPane();
        assertionsExtractionsTitledPane.setText("Aserciones y Extracciones");
        assertionsExtractionsTitledPane.setExpanded(wasAssertionsExtractionsExpanded.getOrDefault(stepPath, false));
        assertionsExtractionsTitledPane.expandedProperty().addListener((_, _, value) -> wasAssertionsExtractionsExpanded.put(stepPath, value));
        top.getChildren().add(assertionsExtractionsTitledPane);

        var assertionsExtractionsPane = new StepAssertionsExtractionsPane(stepPath, step);
        assertionsExtractionsTitledPane.setContent(assertionsExtractionsPane);

        payload = new XmlArea();
        payload.setPadding(new Insets(4));
        payload.setMinHeight(300);
        payload.setMinWidth(200);
        // The payload is cleared before its text listener is attached, so this does not empty the
        // step's payload; loadStep later sets the real text.
        payload.setXml("");
        payload.textProperty().addListener((_, _, value) -> {
            step.setPayload(value);
        });
        // The payload area has no commit hook, so losing focus is what saves it.
        payload.focusedProperty().addListener((_, _, focused) -> {
            if (!focused) {
                submit.run();
            }
        });

        responses = new CallLogPane(stepPath);

        var payloadAndResponses = new SplitPane();
        setMargin(payloadAndResponses, new Insets(8, 0, 8, 0));
        payloadAndResponses.getItems().addAll(payload, responses);
        payloadAndResponses.setDividerPosition(0, Config.get().getResponseHistorySplitPaneDividerPosition());
        payloadAndResponses.getDividers().getFirst().positionProperty().addListener((_, _, value) ->
                Config.get().setResponseHistorySplitPaneDividerPosition(value.doubleValue()));
        setCenter(payloadAndResponses);

        var bottom = new HBox();
        setBottom(bottom);

        activeToggle = new ToggleSwitch("Activo");
        activeToggle.setSelected(step.isActive());
        activeToggle.selectedProperty().addListener((_, _, value) -> {
            step.setActive(value);
            submit.run();
        });
        bottom.getChildren().add(activeToggle);

        bottom.getChildren().add(new Spacer());

        var execute = new Button("Ejecutar", FontIcon.of(MaterialDesignS.SEND));
        // The step is written first so the saved file matches the editor before a call is started
        // from the step path alone.
        execute.setOnAction(e -> {
            submit.run();
            SoapService.createAndStartCallForStep(stepPath);
        });
        Styles.addStyleClass(execute, Styles.ACCENT);
        bottom.getChildren().add(execute);

        loadStep(step);

        listeners.on(UiEvent.ACTION_SELECTED, event -> onActionSelected(stepPath, event));
        listeners.addAll();
    }

    @Override
    public void destroy() {
        listeners.removeAll();
        // Both child panes register event handlers of their own, so they must be torn down
        // together with this pane.
        details.destroy();
        responses.destroy();
    }

    private void onActionSelected(Path stepPath, SopaEvent<Object> event) {
        if (event.get() instanceof UiEvent.ActionSelection selection && selection.path().equals(stepPath)) {
            // The project file is taken three folders above the step path, as in CallDetailsPane;
            // that pane answers the same event by filling the action field.
            fillPayloadWithExampleInBackground(selection, stepPath.getParent().getParent().getParent().resolve("project.yml"));
        }
    }

    private void fillPayloadWithExampleInBackground(UiEvent.ActionSelection selection, Path projectPath) {
        // Reading the project and generating the example run off the FX thread, and the payload is
        // changed only through Platform.runLater.
        Thread.ofVirtual().start(() -> {
            var project = ProjectService.read(projectPath);
            // With no readable project the selection is silently ignored.
            if (project == null) {
                return;
            }
            try {
                // The example is built for the project version mapped to the selected endpoint.
                var example = WsdlService.generateExample(selection.wsdl(), selection.object(), project.versionOf(selection.endpoint()));
                Platform.runLater(() -> payload.setXml(example));
            } catch (Exception cannotGenerate) {
                // A failure is logged and shown to the user; String.valueOf turns a null message
                // into the text null.
                log.log(Level.WARNING, "Cannot generate example for %s".formatted(selection.object()), cannotGenerate);
                Utils.alert(
                        "Fallo de WSDL",
                        "No se ha podido generar un ejemplo para:\n%s".formatted(selection.object()),
                        String.valueOf(cannotGenerate.getMessage())
                );
            }
        });
    }

    /**
     * Setting the payload text passes through the text listener, so step.setPayload is called
     * again with the same value.
     */
    private void loadStep(Step step) {
        title.setText("Paso %s".formatted(step.getName()));
        payload.setXml(step.getPayload());
    }
}
