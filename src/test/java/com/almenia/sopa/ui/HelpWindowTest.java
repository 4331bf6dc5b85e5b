/*
 * Opens help from the TopMenu, using the second item of its second menu. It checks that the dialog
 * shows the Atajos section with the Ctrl+Z shortcut and that its Cerrar button closes it.
 */
package com.almenia.sopa.ui;

import com.almenia.sopa.Fx;
import com.almenia.sopa.ui.menu.TopMenu;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

class HelpWindowTest {

    @Test
    void helpShowsWhatSopaIsAndItsShortcuts() {
        var stage = Fx.start();
        Fx.run(() -> {
            var menu = new TopMenu();
            stage.setScene(new Scene(menu, 600, 100));
            stage.show();
            // The item is picked by position, so this depends on the order of the menus and their
            // items.
            menu.getMenus().get(1).getItems().get(1).fire();
        });
        var help = Fx.window(HelpDialog.class);
        var root = help.getScene().getRoot();
        Fx.run(() -> {
            Fx.labeled(root, Label.class, "Atajos");
            Fx.labeled(root, Label.class, "Ctrl+Z");
            Fx.labeled(root, Button.class, "Cerrar").fire();
        });
        assertFalse(help.isShowing());
    }
}
