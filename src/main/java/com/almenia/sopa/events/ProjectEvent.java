/*
 * Event carrying a project folder path. Its added, removed and changed types are children of
 * Event.ANY, so a handler registered for ANY also receives them.
 */
package com.almenia.sopa.events;

import java.nio.file.Path;

import javafx.event.Event;
import javafx.event.EventType;

public class ProjectEvent extends SopaEvent<Path> {
	public static final EventType<ProjectEvent> ADDED = new EventType<>(ANY, "PROJECT_ADDED");
	public static final EventType<ProjectEvent> REMOVED = new EventType<>(ANY, "PROJECT_REMOVED");
	public static final EventType<ProjectEvent> CHANGED = new EventType<>(ANY, "PROJECT_CHANGED");

	public ProjectEvent(EventType<? extends Event> eventType, Path folder) {
		super(eventType, folder);
	}
}
