package com.almenia.sopa.ui.lib;

import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

/** Shared keyboard shortcuts and a helper to bind them. */
public final class Shortcuts {

    /**
     * SHORTCUT maps to Ctrl or Cmd depending on the platform.
     */
    public static final KeyCombination SAVE = new KeyCodeCombination(KeyCode.S, KeyCombination.SHORTCUT_DOWN);
    public static final KeyCombination NEW = new KeyCodeCombination(KeyCode.N, KeyCombination.SHORTCUT_DOWN);

    private Shortcuts() {}

    /**
     * Runs {@code action} when {@code keys} is pressed anywhere inside {@code node}, consuming the event.
     */
    public static void on(Node node, KeyCombination keys, Runnable action) {
        // A filter rather than a handler, so the shortcut fires before focused children such as
        // text fields can consume the key.
        node.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (keys.match(event)) {
                event.consume();
                action.run();
            }
        });
    }
}
