/*
 * Event carrying a step path paired with an endpoint string, fired as STARTED or FINISHED. The
 * FINISHED type is named SOAP_LOGGED, and that is the name Events writes to the log.
 */
package com.almenia.sopa.events;

import java.nio.file.Path;

import javafx.event.Event;
import javafx.event.EventType;

public class SoapCallEvent extends SopaEvent<SoapCallEvent.StepAndEndpoint> {
	public static final EventType<SoapCallEvent> STARTED = new EventType<>(ANY, "SOAP_STARTED");
	public static final EventType<SoapCallEvent> FINISHED = new EventType<>(ANY, "SOAP_LOGGED");

	public record StepAndEndpoint(Path step, String endpoint) {
	}

	public SoapCallEvent(EventType<? extends Event> eventType, StepAndEndpoint stepAndEndpoint) {
		super(eventType, stepAndEndpoint);
	}
}
