/*
 * Builds the right-click menu for a project node in the navigation tree, where each item hands the
 * project path to a service action. The items are laid out in groups: running all cases, then
 * create, duplicate and close, then delete. A transparent separator sets delete apart. Delete goes
 * through the confirmation dialog rather than straight to a service.
 */
package com.almenia.sopa.ui.navpane.context;

import com.almenia.sopa.data.yaml.Kind;
import com.almenia.sopa.project.ProjectService;
import com.almenia.sopa.soap.SoapService;
import com.almenia.sopa.testcase.TestCaseService;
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

public class ProjectContextMenu extends ContextMenu {

    public ProjectContextMenu(Path projectPath) {
        MenuItem run = new MenuItem("ejecutar todos los casos", FontIcon.of(MaterialDesignS.SEND));
        // The handler captures projectPath, so every call from this menu acts on the project the
        // menu was built for.
        run.setOnAction(_ -> SoapService.createAndStartCallsForProject(projectPath));

        MenuItem createCase = new MenuItem("crear caso de prueba", FontIcon.of(MaterialDesignP.PLUS));
        createCase.setOnAction(_ -> TestCaseService.create(projectPath));

        MenuItem duplicate = new MenuItem("duplicar proyecto", FontIcon.of(MaterialDesignC.CONTENT_DUPLICATE));
        duplicate.setOnAction(_ -> ProjectService.duplicate(projectPath));

        MenuItem close = new MenuItem("cerrar proyecto", FontIcon.of(MaterialDesignC.CLOSE));
        close.setOnAction(_ -> ProjectService.close(projectPath));

        MenuItem delete = new MenuItem("eliminar proyecto", FontIcon.of(MaterialDesignD.DELETE));
        // The path is wrapped with Kind.project so the dialog can tell which kind of tree node it
        // is deleting.
        delete.setOnAction(_ -> DeleteDialog.confirmAndDelete(
                new TreeIdentity(Kind.project, projectPath)));

        // The order given here is the order shown. The plain separator draws a line after the run
        // item, while the transparent one only leaves a gap.
        getItems().addAll(
                run,
                new SeparatorMenuItem(),
                createCase,
                duplicate,
                close,
                new TransparentSeparatorMenuItem(),
                delete
        );
    }
}
