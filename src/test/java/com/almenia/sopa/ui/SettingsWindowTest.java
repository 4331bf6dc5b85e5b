/*
 * Drives the settings dialog that the application menu opens, first with invalid values and then
 * with valid ones, and checks which fields are marked and what reaches the settings file. An
 * attempt with any bad field must leave both the in-memory Config and the file under Fx.HOME
 * untouched. A valid attempt must write all four values and close the dialog.
 */
package com.almenia.sopa.ui;

import atlantafx.base.theme.Styles;

import com.almenia.sopa.Fx;
import com.almenia.sopa.data.yaml.Config;
import com.almenia.sopa.ui.menu.TopMenu;

import java.nio.file.Files;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SettingsWindowTest {

    @Test
    void settingsMarkEmptyOrTooSmallValuesAndSaveOnlyValidOnes() throws Exception {
        var stage = Fx.start();
        var settings = Fx.HOME.resolve(".config/sopa.yml");
        Fx.run(() -> {
            var menu = new TopMenu();
            stage.setScene(new Scene(menu, 600, 100));
            stage.show();
            // Fires the first item of the second menu; the test relies on that item opening the
            // ConfigDialog that Fx.window looks up next.
            menu.getMenus().get(1).getItems().getFirst().fire();
        });
        var dialog = Fx.window(ConfigDialog.class);
        var root = dialog.getScene().getRoot();
        // The final assertion shows the field order: 0 is responseHistory, 1 callTimeout, 2
        // maxUndo and 3 undoMergeSeconds.
        var fields = Fx.call(() -> Fx.all(root, TextField.class));
        var save = Fx.labeled(root, Button.class, "Guardar cambios");

        Fx.run(() -> {
            fields.get(0).setText("3");
            fields.get(1).setText("");
            fields.get(2).setText("0");
            fields.get(3).setText("0");
            save.fire();
        });
        // An empty callTimeout and a zero maxUndo are marked as danger, while zero for
        // undoMergeSeconds is accepted, so the lower bound differs per field.
        assertTrue(fields.get(1).getPseudoClassStates().contains(Styles.STATE_DANGER));
        assertTrue(fields.get(2).getPseudoClassStates().contains(Styles.STATE_DANGER));
        assertFalse(fields.get(3).getPseudoClassStates().contains(Styles.STATE_DANGER));
        // The valid 3 typed into field 0 has not reached Config, so one bad field blocks the whole
        // save.
        assertEquals(10, Config.get().getResponseHistory());
        assertFalse(Files.exists(settings));

        Fx.run(() -> {
            fields.get(1).setText("5");
            fields.get(2).setText("7");
            save.fire();
        });
        // With every field valid, the save closes the dialog and writes the file, including the 3
        // kept from the first attempt.
        assertFalse(dialog.isShowing());
        var saved = Files.readString(settings);
        assertTrue(saved.contains("responseHistory: 3") && saved.contains("callTimeout: 5")
                && saved.contains("maxUndo: 7") && saved.contains("undoMergeSeconds: 0"), saved);
    }
}
