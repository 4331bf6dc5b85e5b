/*
 * Event carrying the path of a response, with added, removed and changed types. Handlers read the
 * path with get and tell the cases apart through getEventType.
 */
package com.almenia.sopa.events;

import java.nio.file.Path;

import javafx.event.Event;
import javafx.event.EventType;

public class ResponseEvent extends SopaEvent<Path> {
	public static final EventType<ResponseEvent> ADDED = new EventType<>(ANY, "RESPONSE_ADDED");
	public static final EventType<ResponseEvent> REMOVED = new EventType<>(ANY, "RESPONSE_REMOVED");
	public static final EventType<ResponseEvent> CHANGED = new EventType<>(ANY, "RESPONSE_CHANGED");

	public ResponseEvent(EventType<? extends Event> eventType, Path response) {
		super(eventType, response);
	}
}
