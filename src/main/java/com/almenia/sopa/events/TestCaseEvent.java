/*
 * Event whose payload is a record pairing a test case path with its project path, typed as added,
 * removed or changed. The record is declared after the constructor but serves as the payload type.
 */
package com.almenia.sopa.events;

import java.nio.file.Path;

import javafx.event.Event;
import javafx.event.EventType;

public class TestCaseEvent extends SopaEvent<TestCaseEvent.TestCaseAndProject> {

	public static final EventType<TestCaseEvent> ADDED = new EventType<>(ANY, "TESTCASE_ADDED");
	public static final EventType<TestCaseEvent> REMOVED = new EventType<>(ANY, "TESTCASE_REMOVED");
	public static final EventType<TestCaseEvent> CHANGED = new EventType<>(ANY, "TESTCASE_CHANGED");

	public TestCaseEvent(EventType<? extends Event> eventType, TestCaseAndProject payload) {
		super(eventType, payload);
	}

	public record TestCaseAndProject(Path testCase, Path project) {
	}
}
