/*
 * Opens the PropertiesDialog for a selected test case that sees the properties of both its project
 * and the test case. It checks that each changed value is saved to the file where its key already
 * lives, that a new row goes to the test case, and that removing a row saves straight away.
 */
package com.almenia.sopa.ui;

import com.almenia.sopa.Fixtures;
import com.almenia.sopa.Fx;
import com.almenia.sopa.data.yaml.Kind;
import com.almenia.sopa.events.Events;
import com.almenia.sopa.events.ProjectTreeViewEvent;
import com.almenia.sopa.properties.PropertiesRepository;
import com.almenia.sopa.soap.SoapVersion;
import com.almenia.sopa.ui.menu.TopMenu;
import com.almenia.sopa.ui.navpane.TreeIdentity;

import java.nio.file.Path;
import java.util.Map;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PropertiesWindowTest {

    @TempDir
    Path folder;

    @Test
    void propertiesAreEditedWhereTheyLiveAndNewOnesGoToTheTestCase() throws Exception {
        var project = Fixtures.project(folder.resolve("school"), null, SoapVersion.ONE_ONE);
        var testCase = Fixtures.testCase(project, edited -> {});
        Fixtures.properties(project, Map.of("host", "a", "shared", "p"));
        Fixtures.properties(testCase, Map.of("id", "1"));
        var stage = Fx.start();
        Fx.run(() -> {
            var menu = new TopMenu();
            stage.setScene(new Scene(menu, 600, 100));
            stage.show();
            // The dialog is opened for whichever item was last selected in the tree, so a test
            // case selection event is sent first.
            Events.emit(new ProjectTreeViewEvent(ProjectTreeViewEvent.SELECTED, new TreeIdentity(Kind.testcase, testCase)));
            // The Propiedades label opens the dialog through its mouse-click handler, which is
            // called here with a null event.
            Fx.labeled(menu, Label.class, "Propiedades").getOnMouseClicked().handle(null);
        });
        var dialog = Fx.window(PropertiesDialog.class);
        var root = dialog.getScene().getRoot();

        Fx.run(() -> {
            var fields = Fx.all(root, TextField.class);
            // The fields come in key and value pairs sorted by key: 0 host, 2 id and 4 shared,
            // each followed by its value.
            assertEquals("host id shared", fields.get(0).getText() + " " + fields.get(2).getText() + " " + fields.get(4).getText());
            // host is defined in the project and id in the test case, so each new value should be
            // saved to its own file.
            fields.get(1).setText("b");
            fields.get(3).setText("2");
            Fx.labeled(root, Button.class, "Agregar propiedad").fire();
            // Adding a row adds a key field and a value field at indexes 6 and 7.
            var added = Fx.all(root, TextField.class);
            added.get(6).setText("token");
            added.get(7).setText("t");
            // removing a row saves at once
            Fx.all(root, Button.class).get(2).fire();
        });

        // The project keeps only host=b, so shared was the row removed by the third button. The
        // new token went to the test case next to id=2.
        assertEquals(Map.of("host", "b"), PropertiesRepository.get(PropertiesRepository.of(project)));
        assertEquals(Map.of("id", "2", "token", "t"), PropertiesRepository.get(PropertiesRepository.of(testCase)));
    }
}
