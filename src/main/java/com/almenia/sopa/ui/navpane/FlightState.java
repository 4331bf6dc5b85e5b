/*
 * Maps the outcome of a logged call to an icon and a CSS style class that show its state.
 */
package com.almenia.sopa.ui.navpane;

import com.almenia.sopa.data.yaml.CallLog;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.material2.Material2OutlinedAL;
import org.kordamp.ikonli.material2.Material2OutlinedMZ;

public enum FlightState {
    idle(Material2OutlinedMZ.RADIO_BUTTON_UNCHECKED, "idle"),
    inFlight(Material2OutlinedMZ.PLAY_CIRCLE_OUTLINE, "in-flight"),
    success(Material2OutlinedAL.CHECK_CIRCLE, "success"),
    failed(Material2OutlinedAL.CANCEL, "failed"),
    exception(Material2OutlinedAL.ERROR, "exception");

    private final Ikon icon;
    private final String styleClass;

    FlightState(Ikon icon, String styleClass) {
        this.icon = icon;
        this.styleClass = styleClass;
    }

    public Ikon icon() {
        return icon;
    }

    public String styleClass() {
        return styleClass;
    }

    /**
     * A missing log or result means idle. All three kinds of unsuccessful outcome become failed,
     * and this method never returns inFlight.
     */
    public static FlightState of(CallLog callLog) {
        if (callLog == null || callLog.getResult() == null) return idle;
        return switch (callLog.getResult()) {
            case success -> FlightState.success;
            case notCalled, assertionsFailed, extractionsFailed -> failed;
            case exception -> FlightState.exception;
        };
    }
}
