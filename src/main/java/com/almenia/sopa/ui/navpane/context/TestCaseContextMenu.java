/*
 * Builds the right-click menu for a test case node. It offers running every step, creating a step,
 * toggling the case active, duplicating, clipboard actions and delete. Each handler passes the
 * test case path to SoapService, StepService, TestCaseService, Clipboard or DeleteDialog. Copy,
 * cut and paste share one TreeIdentity of kind testcase. The paste item's enabled state is worked
 * out again each time the menu is shown.
 */
package com.almenia.sopa.ui.navpane.context;

import com.almenia.sopa.data.yaml.Kind;
import com.almenia.sopa.soap.SoapService;
import com.almenia.sopa.step.StepService;
import com.almenia.sopa.testcase.TestCaseService;
import com.almenia.sopa.ui.navpane.Clipboard;
import com.almenia.sopa.ui.navpane.DeleteDialog;
import com.almenia.sopa.ui.navpane.TreeIdentity;

import java.nio.file.Path;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignD;
import org.kordamp.ikonli.materialdesign2.MaterialDesignP;
import org.kordamp.ikonli.materialdesign2.MaterialDesignS;

public class TestCaseContextMenu extends ContextMenu {

    public TestCaseContextMenu(Path testCasePath) {
        MenuItem run = new MenuItem("ejecutar todos los pasos", FontIcon.of(MaterialDesignS.SEND));
        run.setOnAction(_ -> SoapService.createAndStartCallsForTestCase(testCasePath));

        MenuItem createStep = new MenuItem("crear paso", FontIcon.of(MaterialDesignP.PLUS));
        // The new step is created from the test case path, so it goes under the case this menu
        // belongs to.
        createStep.setOnAction(_ -> StepService.create(testCasePath));

        MenuItem toggle = new MenuItem("activar/desactivar caso", FontIcon.of(MaterialDesignC.CHECK_CIRCLE_OUTLINE));
        toggle.setOnAction(_ -> TestCaseService.toggleActive(testCasePath));

        MenuItem duplicate = new MenuItem("duplicar caso", FontIcon.of(MaterialDesignC.CONTENT_DUPLICATE));
        duplicate.setOnAction(_ -> TestCaseService.duplicate(testCasePath));

        // The three clipboard items share this single identity, so a copy or cut and a later paste
        // check refer to the same node.
        TreeIdentity identity = new TreeIdentity(Kind.testcase, testCasePath);

        MenuItem copy = new MenuItem("copiar caso", FontIcon.of(MaterialDesignC.CONTENT_COPY));
        copy.setOnAction(_ -> Clipboard.copy(identity));

        MenuItem cut = new MenuItem("cortar caso", FontIcon.of(MaterialDesignC.CONTENT_CUT));
        cut.setOnAction(_ -> Clipboard.cut(identity));

        MenuItem paste = new MenuItem("pegar", FontIcon.of(MaterialDesignC.CONTENT_PASTE));
        paste.setOnAction(_ -> Clipboard.paste(identity));
        // The clipboard can change after the menu is built, so paste is disabled on each showing
        // if the clipboard cannot paste onto this test case.
        setOnShowing(_ -> paste.setDisable(!Clipboard.canPaste(identity)));

        MenuItem delete = new MenuItem("eliminar caso", FontIcon.of(MaterialDesignD.DELETE));
        // This uses a new identity equal in kind and path to the shared one.
        delete.setOnAction(_ -> DeleteDialog.confirmAndDelete(new TreeIdentity(Kind.testcase, testCasePath)));

        getItems().addAll(
                run,
                new SeparatorMenuItem(),
                createStep,
                toggle,
                duplicate,
                cut,
                copy,
                paste,
                new TransparentSeparatorMenuItem(),
                delete
        );
    }
}
