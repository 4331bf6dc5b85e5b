package com.almenia.sopa.ui.lib;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

/**
 * Sizes windows to their content: {@link Packing#pack(Dialog)} handles dialogs, {@link Packing#pack(Stage,Scene)}
 * handles the stage.
 */
public final class Packing {

    private Packing() {}

    /** Keeps a dialog from shrinking below its content's preferred size and makes it resizable. */
    public static <D extends Dialog<?>> D pack(D dialog) {
        DialogPane pane = dialog.getDialogPane();
        pane.setMinHeight(Region.USE_PREF_SIZE);
        pane.setMinWidth(Region.USE_PREF_SIZE);
        dialog.setResizable(true);
        return dialog;
    }

    /**
     * Keeps the stage tall enough for its content: after each layout pulse, the stage grows by however much the root's
     * preferred height at the current width exceeds the scene height.
     */
    public static void pack(Stage stage, Scene scene) {
        // A one-element array so the listener lambda can update it; -1 cannot equal a ceiled
        // preferred height.
        double[] lastNeeded = {-1}; // never equal, so the first layout always packs
        scene.addPostLayoutPulseListener(() -> {
            if (!stage.isShowing()) {
                return;
            }
            Parent root = scene.getRoot();
            // Rounded up so fractional heights don't retrigger packing through tiny differences.
            double needed = Math.ceil(root.prefHeight(scene.getWidth()));
            // Growing the stage triggers another pulse; with an unchanged preferred height this
            // stops the loop.
            if (needed == lastNeeded[0]) {
                return; // our own resize comes back around here once
            }
            lastNeeded[0] = needed;
            double missing = needed - scene.getHeight();
            // Only ever grows; a stage taller than needed is left as the user sized it.
            if (missing > 0) {
                stage.setHeight(stage.getHeight() + missing);
            }
        });
    }
}
