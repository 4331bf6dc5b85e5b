package com.almenia.sopa.ui.lib;

import javafx.scene.control.TextField;

/**
 * One place for the "commit on Enter or focus-lost" rule, so fields don't each re-wire the two handlers by hand.
 */
public final class Commit {

    private Commit() {}

    /** Runs {@code save} when the field commits on Enter or when it loses focus. */
    public static void onCommit(TextField field, Runnable save) {
        // Enter and a later focus loss both run save, so one edit can save twice; save must
        // tolerate being repeated.
        field.setOnAction(e -> save.run());
        field.focusedProperty().addListener((obs, old, focused) -> {
            if (!focused) {
                save.run();
            }
        });
    }
}
