/*
 * Builds the right-click menu for a step node. It offers running the step alone or together with
 * the steps before or after it in its test case, toggling, duplicating, clipboard actions and
 * delete. The run actions go to SoapService and the edit actions go to StepService. The clipboard
 * actions all share one TreeIdentity for the step. The paste item is re-enabled or disabled each
 * time the menu opens.
 */
package com.almenia.sopa.ui.navpane.context;

import com.almenia.sopa.data.yaml.Kind;
import com.almenia.sopa.soap.SoapService;
import com.almenia.sopa.step.StepService;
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
import org.kordamp.ikonli.materialdesign2.MaterialDesignS;

public class StepContextMenu extends ContextMenu {

    public StepContextMenu(Path stepPath) {
        MenuItem run = new MenuItem("ejecutar paso", FontIcon.of(MaterialDesignS.SEND));
        run.setOnAction(_ -> SoapService.createAndStartCallForStep(stepPath));

        MenuItem runPreviousSteps = new MenuItem("ejecutar este y anteriores", FontIcon.of(MaterialDesignC.CHEVRON_UP));
        // The owning test case file is found by going up two directories from the step file and
        // resolving testcase.yml there. For example, a/b/c.yml gives a/testcase.yml. The step path
        // is passed as well, and it marks where the run stops.
        runPreviousSteps.setOnAction(_ -> SoapService.createAndStartCallsForTestCaseUntilStep(stepPath.getParent().getParent().resolve("testcase.yml"), stepPath));

        MenuItem runFollowingSteps = new MenuItem("ejecutar a partir de aqui", FontIcon.of(MaterialDesignC.CHEVRON_DOWN));
        // This uses the same test case lookup as the previous item. Here the step path marks where
        // the run begins.
        runFollowingSteps.setOnAction(_ -> SoapService.createAndStartCallsForTestCaseStartingFromStep(stepPath.getParent().getParent().resolve("testcase.yml"), stepPath));

        MenuItem toggle = new MenuItem("activar/desactivar paso", FontIcon.of(MaterialDesignC.CHECK_CIRCLE_OUTLINE));
        toggle.setOnAction(_ -> StepService.toggleActive(stepPath));

        MenuItem duplicate = new MenuItem("duplicar paso", FontIcon.of(MaterialDesignC.CONTENT_DUPLICATE));
        duplicate.setOnAction(_ -> StepService.duplicate(stepPath));

        // Copy, cut and paste all use this one identity, so the clipboard sees the same kind and
        // path for each of them.
        TreeIdentity identity = new TreeIdentity(Kind.step, stepPath);

        MenuItem copy = new MenuItem("copiar paso", FontIcon.of(MaterialDesignC.CONTENT_COPY));
        copy.setOnAction(_ -> Clipboard.copy(identity));

        MenuItem cut = new MenuItem("cortar paso", FontIcon.of(MaterialDesignC.CONTENT_CUT));
        cut.setOnAction(_ -> Clipboard.cut(identity));

        MenuItem paste = new MenuItem("pegar", FontIcon.of(MaterialDesignC.CONTENT_PASTE));
        paste.setOnAction(_ -> Clipboard.paste(identity));
        // The check runs on every showing rather than once at build time, because the clipboard
        // contents can change between openings of the same menu.
        setOnShowing(_ -> paste.setDisable(!Clipboard.canPaste(identity)));

        MenuItem delete = new MenuItem("eliminar paso", FontIcon.of(MaterialDesignD.DELETE));
        // This builds a fresh identity with the same kind and path as the shared one.
        delete.setOnAction(_ -> DeleteDialog.confirmAndDelete(new TreeIdentity(Kind.step, stepPath)));

        getItems().addAll(
                run,
                runPreviousSteps,
                runFollowingSteps,
                new SeparatorMenuItem(),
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
