/*
 * Shows a step's saved call logs as tabs titled by call time, each holding the logged body in an
 * XmlArea, kept sorted by title with the last tab selected. All logs are read at construction, and
 * ADDED and REMOVED response events then insert or drop tabs. Closing a tab deletes its log.
 * tabsByPath links event paths back to tabs, and destroy must be called to unregister the two
 * handlers.
 */
package com.almenia.sopa.ui.editor.step;

import com.almenia.sopa.calllog.CallLogService;
import com.almenia.sopa.data.yaml.CallLog;
import com.almenia.sopa.events.Events;
import com.almenia.sopa.events.ResponseEvent;
import com.almenia.sopa.ui.lib.XmlArea;

import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

public class CallLogPane extends TabPane {
    /**
     * The fixed-width fields run from year down to milliseconds, so within one century comparing
     * tab titles as text orders them by call time, which TAB_ORDER relies on.
     */
    public static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yy/MM/dd HH:mm:ss.SSS");
    private static final Comparator<Tab> TAB_ORDER = Comparator.comparing(Tab::getText);
    private Path stepPath;
    private Map<Path, Tab> tabsByPath = new HashMap<>();
    /**
     * The handlers are stored in fields so that destroy can pass the very same instances to
     * removeListener.
     */
    private final EventHandler<ResponseEvent> responseAddedHandler = this::onResponseAdded;
    private final EventHandler<ResponseEvent> responseRemovedHandler = this::onResponseRemoved;

    public CallLogPane(Path stepPath) {
        this.stepPath = stepPath;
        var responses = CallLogService.readAll(stepPath);
        // When readAll gives null, the constructor returns before any tab is built and before the
        // handlers are registered.
        if (responses == null) {
            return;
        }
        var tabs = new ArrayList<Tab>();
        for (var responseByPath : responses.entrySet()) {
            tabs.add(toTab(responseByPath.getKey(), responseByPath.getValue()));
        }
        tabs.sort(TAB_ORDER);
        getTabs().setAll(tabs);
        selectRightmost();

        Events.addListener(ResponseEvent.ADDED, responseAddedHandler);
        Events.addListener(ResponseEvent.REMOVED, responseRemovedHandler);
    }

    public void destroy() {
        Events.removeListener(ResponseEvent.ADDED, responseAddedHandler);
        Events.removeListener(ResponseEvent.REMOVED, responseRemovedHandler);
    }

    private Tab toTab(Path path, CallLog callLog) {
        var tab = new Tab();
        tabsByPath.put(path, tab);
        tab.setText(callLog.getTime().format(formatter));
        // Closing a tab deletes the log file at its path; the map entry stays until a REMOVED
        // event for that path arrives.
        tab.setOnClosed(e -> CallLogService.delete(path));
        var body = new XmlArea();
        body.setXml(callLog.getBody());
        body.setPadding(new Insets(4));
        body.setMinWidth(100);
        tab.setContent(body);
        return tab;
    }

    private void onResponseAdded(ResponseEvent event) {
        var responsePath = event.get();
        // Only responses whose path lies under the step path's parent folder are handled.
        if (!responsePath.startsWith(stepPath.getParent())) {
            return;
        }
        var existing = tabsByPath.get(responsePath);
        // A path that is already shown is just selected rather than added twice; the contains
        // check skips map entries whose tab was already closed, and those get a fresh tab.
        if (existing != null && getTabs().contains(existing)) {
            getSelectionModel().select(existing);
            return;
        }
        var response = CallLogService.read(responsePath);
        if (response == null) {
            return;
        }
        insertSorted(toTab(responsePath, response));
        selectRightmost();
    }

    private void onResponseRemoved(ResponseEvent event) {
        var removed = tabsByPath.remove(event.get());
        if (removed == null) {
            return;
        }
        var selected = getSelectionModel().getSelectedItem();
        getTabs().remove(removed);
        // The previous selection is restored unless it was the removed tab or nothing was
        // selected, in which case the rightmost tab is chosen.
        if (selected != null && selected != removed) {
            getSelectionModel().select(selected);
        } else {
            selectRightmost();
        }
    }

    private void insertSorted(Tab tab) {
        var tabs = getTabs();
        // binarySearch needs the tab list already sorted by TAB_ORDER and returns -(insertion
        // point)-1 when no title matches, so -3 becomes index 2; an equal title gives that tab's
        // index and the new tab goes before it.
        int index = Collections.binarySearch(tabs, tab, TAB_ORDER);
        tabs.add(index < 0 ? -index - 1 : index, tab);
    }

    private void selectRightmost() {
        if (!getTabs().isEmpty()) {
            getSelectionModel().selectLast();
        }
    }
}
