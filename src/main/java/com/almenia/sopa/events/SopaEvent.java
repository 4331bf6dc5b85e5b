/*
 * Base JavaFX Event that fixes one payload at construction in a final field; get returns it
 * unchanged.
 */
package com.almenia.sopa.events;

import javafx.event.Event;
import javafx.event.EventType;

public abstract class SopaEvent<T> extends Event {

	private final T payload;

	public SopaEvent(EventType<? extends Event> eventType, T payload) {
		super(eventType);
		this.payload = payload;
	}

	public T get() {
		return this.payload;
	}
}
