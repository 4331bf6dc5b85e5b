/*
 * Asks for confirmation before deleting a project, test case or step, then calls the service that
 * matches the node's kind. The header names the kind in Spanish and the item's name, and the
 * content shows the item's lineage path.
 */
package com.almenia.sopa.ui.navpane;

import com.almenia.sopa.project.ProjectService;
import com.almenia.sopa.step.StepService;
import com.almenia.sopa.testcase.TestCaseService;
import com.almenia.sopa.ui.lib.Lineage;
import com.almenia.sopa.ui.lib.Packing;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

/** Confirmation before deleting a project, test case or step. */
public class DeleteDialog {
    private static final ButtonType DELETE = new ButtonType("Eliminar", ButtonBar.ButtonData.OK_DONE);
    private static final ButtonType CANCEL = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);

    public static void confirmAndDelete(TreeIdentity identity) {
        // The content text starts empty and is filled with the lineage once the name has been
        // looked up.
        var alert = Packing.pack(new Alert(Alert.AlertType.CONFIRMATION, "", DELETE, CANCEL));
        alert.setTitle("Eliminar");

        String name = switch (identity.kind()) {
            case project -> ProjectService.nameOf(identity.path());
            case testcase -> TestCaseService.nameOf(identity.path());
            case step -> StepService.nameOf(identity.path());
        };
        alert.setHeaderText("Seguro que desea eliminar el %s %s?".formatted(kindName(identity), name));
        alert.setContentText(Lineage.withPath(identity.kind(), identity.path()));

        // Closing the alert without pressing a button gives an empty result, which counts as
        // cancel; only the Eliminar button goes on to delete.
        if (alert.showAndWait().orElse(CANCEL) != DELETE) return;

        switch (identity.kind()) {
            case project -> ProjectService.delete(identity.path());
            case testcase -> TestCaseService.delete(identity.path());
            case step -> StepService.delete(identity.path());
        }
    }

    private static String kindName(TreeIdentity identity) {
        return switch (identity.kind()) {
            case project -> "proyecto";
            case testcase -> "caso de prueba";
            case step -> "paso";
        };
    }
}
