/*
 * Event whose payload is the path of a properties file, typed as added, removed or changed. The
 * type names are the strings Events logs when such an event is emitted.
 */
package com.almenia.sopa.events;

import java.nio.file.Path;

import javafx.event.Event;
import javafx.event.EventType;

public class PropertiesEvent extends SopaEvent<Path> {
	public static final EventType<PropertiesEvent> ADDED = new EventType<>(ANY, "PROPERTIES_ADDED");
	public static final EventType<PropertiesEvent> REMOVED = new EventType<>(ANY, "PROPERTIES_REMOVED");
	public static final EventType<PropertiesEvent> CHANGED = new EventType<>(ANY, "PROPERTIES_CHANGED");

	public PropertiesEvent(EventType<? extends Event> eventType, Path propertiesFile) {
		super(eventType, propertiesFile);
	}
}
