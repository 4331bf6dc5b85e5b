/*
 * Adds wsdl buttons to an endpoint text field: download or update the wsdl, pick an endpoint from
 * the project's downloaded wsdls, and optionally pick a soap action. Each state change goes
 * through refresh. It reads the effective endpoint, which is the field's own text or else its
 * prompt text, asks WsdlService whether that endpoint has a wsdl, and sets each button's text,
 * accent and disabled state. Downloads run on a virtual thread and report back on the FX thread.
 * The downloading flag keeps the button disabled meanwhile. Choosing an action emits an
 * ACTION_SELECTED UiEvent carrying the target given when the action button was first requested.
 */
package com.almenia.sopa.ui.editor;

import com.almenia.sopa.events.Events;
import com.almenia.sopa.events.UiEvent;
import com.almenia.sopa.soap.SoapVersion;
import com.almenia.sopa.ui.lib.SelectDialog;
import com.almenia.sopa.wsdl.WsdlRemote;
import com.almenia.sopa.wsdl.WsdlService;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignD;
import org.kordamp.ikonli.materialdesign2.MaterialDesignF;
import org.kordamp.ikonli.materialdesign2.MaterialDesignL;

/**
 * The wsdl controls of an endpoint: download, endpoint selection and action selection.
 */
public class EndpointWsdl {

    /**
     * Passed to WsdlService.download on every download.
     */
    private static final int WSDL_TIMEOUT_SECONDS = 10;

    private final Path projectPath;
    private final Path testCasePath;
    private final TextField endpointField;

    private final Button downloadButton;
    private final Button selectEndpointButton;

    private Button selectActionButton;
    /**
     * Fixed by the first selectActionButton call and sent in every action selection event.
     */
    private Path actionTarget;

    /**
     * Set when a download starts and cleared in the runLater callback, so only the FX thread
     * touches it.
     */
    private boolean downloading = false;
    /**
     * A no-op default, so download can call it without a null check.
     */
    private Consumer<SoapVersion> onVersionDetected = version -> {};

    public EndpointWsdl(Path projectPath, Path testCasePath, TextField endpointField) {
        this.projectPath = projectPath;
        this.testCasePath = testCasePath;
        this.endpointField = endpointField;

        downloadButton = new Button("", FontIcon.of(MaterialDesignD.DOWNLOAD));
        downloadButton.setOnAction(e -> download());

        selectEndpointButton = new Button("Seleccionar", FontIcon.of(MaterialDesignL.LINK_VARIANT));
        selectEndpointButton.setOnAction(e -> selectEndpoint());

        // Enter, focus loss and prompt changes each trigger refresh. Typing alone does not, so
        // button states lag until one of these happens.
        endpointField.addEventHandler(ActionEvent.ACTION, e -> refresh());
        endpointField.focusedProperty().addListener((obs, old, focused) -> {
            if (!focused) {
                refresh();
            }
        });

        // The prompt text holds the inherited endpoint, used while the field is empty.
        endpointField.promptTextProperty().addListener((obs, old, value) -> refresh());

        // No action button exists yet, so this refresh covers only the download and endpoint
        // buttons.
        refresh();
    }

    /** Downloads the wsdl of the endpoint. */
    public Button downloadButton() {
        return downloadButton;
    }

    public void setOnVersionDetected(Consumer<SoapVersion> onVersionDetected) {
        this.onVersionDetected = onVersionDetected;
    }

    /** Opens a popup to pick the endpoint out of the wsdls already downloaded for the project. */
    public Button selectEndpointButton() {
        return selectEndpointButton;
    }

    /** Opens a popup to pick a soap action out of the wsdl, created on first call. */
    public Button selectActionButton(Path target) {
        // Only the first call's target is kept. Later calls return the same button whatever target
        // they pass.
        if (selectActionButton == null) {
            actionTarget = target;
            selectActionButton = new Button();
            // A new Button is blank, and refresh supplies its text, icon, handler and disabled
            // state.
            refresh();
        }
        return selectActionButton;
    }

    public String endpoint() {
        String own = endpointField.getText();
        if (own != null && !own.isBlank()) {
            return own.strip();
        }

        String inherited = endpointField.getPromptText();
        // Returns an empty string when there is no prompt, which refresh treats as blank.
        return inherited == null ? "" : inherited.strip();
    }

    public void refresh() {
        String endpoint = endpoint();
        boolean blank = endpoint.isBlank();
        boolean exists = WsdlService.exists(projectPath, endpoint);

        downloadButton.setText(exists ? "Actualizar WSDL" : "Descargar WSDL");
        // The accent is shown only when an endpoint is set but has no wsdl yet.
        setAccent(downloadButton, !blank && !exists);
        downloadButton.setDisable(downloading || blank);

        // Picking an endpoint requires at least one endpoint listed for the project.
        selectEndpointButton.setDisable(WsdlService.endpoints(projectPath).isEmpty());

        if (selectActionButton == null) {
            return;
        }

        // Three cases: blank gives "Seleccionar", disabled; set without a wsdl gives "Sin WSDL",
        // disabled; set with a wsdl gives "Seleccionar", enabled.
        selectActionButton.setText(!blank && !exists ? "Sin WSDL" : "Seleccionar");
        selectActionButton.setGraphic(FontIcon.of(MaterialDesignF.FORMAT_LIST_CHECKS));
        // The handler is replaced on each refresh rather than added, so only one handler is ever
        // attached.
        selectActionButton.setOnAction(e -> selectAction());
        selectActionButton.setDisable(blank || !exists);
    }

    private static void setAccent(Button button, boolean accent) {
        // Removing before adding keeps repeated refreshes from stacking duplicate "accent"
        // classes.
        button.getStyleClass().remove("accent");
        if (accent) {
            button.getStyleClass().add("accent");
        }
    }

    private void download() {
        // Captured on the FX thread before the thread starts, so later edits to the field do not
        // change which endpoint is downloaded.
        String endpoint = endpoint();

        // Refreshing here disables the button before the thread starts, so a second click cannot
        // start another download.
        downloading = true;
        refresh();

        Thread.ofVirtual().start(() -> {
            boolean done = WsdlService.download(projectPath, testCasePath, endpoint, WSDL_TIMEOUT_SECONDS);
            // The version is detected only after a successful download. A null version skips the
            // callback.
            SoapVersion version = !done ? null
                    : WsdlService.detectVersion(projectPath, testCasePath, endpoint);

            // Button and callback changes are posted back to the FX thread, where JavaFX controls
            // must be updated.
            Platform.runLater(() -> {
                downloading = false;
                refresh();
                if (done) {
                    // "Hecho" replaces refresh's label until the next refresh, for example on
                    // focus loss.
                    downloadButton.setText("Hecho");
                }
                if (version != null) {
                    onVersionDetected.accept(version);
                }
            });
        });
    }

    private void selectEndpoint() {
        // Each row shows the endpoint, with a "Sin WSDL" hint when its file is missing. Choosing
        // one calls refresh explicitly, because setText fires no ACTION event.
        new SelectDialog<>(
                endpointField.getScene().getWindow(),
                "Seleccionar endpoint",
                "El proyecto no tiene endpoints.",
                WsdlService.endpoints(projectPath),
                endpoint -> endpoint,
                endpoint -> WsdlService.exists(projectPath, endpoint) ? "" : "Sin WSDL",
                endpoint -> {
                    endpointField.setText(endpoint);
                    refresh();
                }
        ).show();
    }

    private void selectAction() {
        String endpoint = endpoint();
        WsdlRemote.Download wsdl = WsdlService.read(projectPath, endpoint);
        List<WsdlService.Action> actions = WsdlService.getActions(projectPath, endpoint);
        // Both the wsdl and its action list are needed. If either is null, no popup opens.
        if (wsdl == null || actions == null) {
            return;
        }

        // The endpoint used in the event is the one captured when the popup opened, not whatever
        // the field holds at selection time.
        new SelectDialog<>(
                selectActionButton.getScene().getWindow(),
                "Seleccionar accion",
                "El WSDL no tiene acciones.",
                actions,
                WsdlService.Action::name,
                WsdlService.Action::soapAction,
                action -> Events.emit(new UiEvent(UiEvent.ACTION_SELECTED, new UiEvent.ActionSelection(
                        actionTarget, endpoint, action.soapAction(), action.object(), wsdl)))
        ).show();
    }
}
