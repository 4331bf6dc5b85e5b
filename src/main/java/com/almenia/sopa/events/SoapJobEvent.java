/*
 * Event whose payload is a list of paths, stored as the given reference, marking the start and
 * finish of a job with its two types.
 */
package com.almenia.sopa.events;

import java.nio.file.Path;
import java.util.List;

import javafx.event.Event;
import javafx.event.EventType;

public class SoapJobEvent extends SopaEvent<List<Path>> {
	public static final EventType<SoapJobEvent> STARTED = new EventType<>(ANY, "SOAP_JOB_STARTED");
	public static final EventType<SoapJobEvent> FINISHED = new EventType<>(ANY, "SOAP_JOB_FINISHED");

	public SoapJobEvent(EventType<? extends Event> eventType, List<Path> ymlFiles) {
		super(eventType, ymlFiles);
	}
}
