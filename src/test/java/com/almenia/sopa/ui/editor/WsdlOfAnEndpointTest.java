/*
 * Records two endpoints of a local TestServer with the wrong SOAP version each, then presses every
 * "Descargar WSDL" button in the project editor. It waits until both downloads have stored the
 * detected version, then checks that both WSDL files exist and that the v1.2 one lists ten
 * actions.
 */
package com.almenia.sopa.ui.editor;

import com.almenia.sopa.Fixtures;
import com.almenia.sopa.Fx;
import com.almenia.sopa.data.yaml.Endpoint;
import com.almenia.sopa.project.ProjectRepository;
import com.almenia.sopa.project.ProjectService;
import com.almenia.sopa.server.TestServer;
import com.almenia.sopa.soap.SoapVersion;
import com.almenia.sopa.wsdl.WsdlService;

import java.nio.file.Path;

import javafx.scene.Scene;
import javafx.scene.control.Button;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WsdlOfAnEndpointTest {

    @TempDir
    Path folder;

    @Test
    void downloadingTheWsdlOfEachEndpointDetectsItsSoapVersion() throws Exception {
        var server = TestServer.start(0);
        var base = "http://localhost:" + server.getAddress().getPort();
        // Both recorded with the other version, so that only the detection can set them right.
        var projectPath = Fixtures.project(folder.resolve("school"), base + "/v11", SoapVersion.ONE_TWO);
        var project = ProjectService.read(projectPath);
        // The v12 endpoint is added as ONE_ONE, the opposite of what its WSDL declares.
        project.getEndpoints().put(base + "/v12", new Endpoint(SoapVersion.ONE_ONE));
        ProjectService.write(projectPath, project);

        var stage = Fx.start();
        var pane = Fx.call(() -> {
            var editor = new ProjectEditorPane(projectPath, ProjectService.read(projectPath));
            stage.setScene(new Scene(editor, 900, 500));
            stage.show();
            return editor;
        });
        // Fires one download button per endpoint on the FX thread; both downloads are started
        // before either finishes.
        Fx.run(() -> Fx.all(pane, Button.class).stream()
                .filter(button -> "Descargar WSDL".equals(button.getText())).toList().forEach(Button::fire));

        // The downloads finish after the run returns, so the test polls the project file until
        // both versions have changed.
        Fx.waitFor("both versions detected", () -> {
            var saved = ProjectRepository.get(projectPath);
            return saved.versionOf(base + "/v11") == SoapVersion.ONE_ONE && saved.versionOf(base + "/v12") == SoapVersion.ONE_TWO;
        });
        assertTrue(WsdlService.exists(projectPath, base + "/v11") && WsdlService.exists(projectPath, base + "/v12"));
        // The v12 WSDL yields the same ten operations that WsdlRulesTest lists.
        assertEquals(10, WsdlService.getActions(projectPath, base + "/v12").size());
        server.stop(0);
    }
}
