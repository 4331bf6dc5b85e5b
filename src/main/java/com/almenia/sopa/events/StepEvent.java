/*
 * Event carrying a step path together with its test case and project paths in one record, so
 * handlers receive all three at once. Its types are added, removed and changed.
 */
package com.almenia.sopa.events;

import java.nio.file.Path;

import javafx.event.Event;
import javafx.event.EventType;

public class StepEvent extends SopaEvent<StepEvent.StepAndProject> {
	public static final EventType<StepEvent> ADDED = new EventType<>(ANY, "STEP_ADDED");
	public static final EventType<StepEvent> REMOVED = new EventType<>(ANY, "STEP_REMOVED");
	public static final EventType<StepEvent> CHANGED = new EventType<>(ANY, "STEP_CHANGED");

	public record StepAndProject(Path step, Path testCase, Path project) {
	}

	public StepEvent(EventType<? extends Event> eventType, StepAndProject stepAndProject) {
		super(eventType, stepAndProject);
	}
}
