/*
 * Collects typed event handlers in insertion order so that a group can be registered on the global
 * event node with addAll and later detached with removeAll, each of which hands every stored pair
 * to Events. The map is keyed by event type, so calling on twice with the same type keeps only the
 * last handler.
 */
package com.almenia.sopa.events;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.event.EventHandler;
import javafx.event.EventType;

public class EventListeners {

	private final Map<EventType<?>, EventHandler<?>> handlers = new LinkedHashMap<>();

	@SuppressWarnings("unchecked")
	public <T extends SopaEvent<?>> EventListeners on(final EventType<T> eventType, final EventHandler<T> listener) {
		this.handlers.put(eventType, listener);
		return this;
	}

	public void addAll() {
		this.handlers.forEach((k, v) -> {
			@SuppressWarnings("unchecked")
			final var eventType = (EventType<SopaEvent<?>>) k;
			@SuppressWarnings("unchecked")
			final var eventHandler = (EventHandler<SopaEvent<?>>) v;
			Events.addListener(eventType, eventHandler);
		});
	}

	public void removeAll() {
		this.handlers.forEach((k, v) -> {
			@SuppressWarnings("unchecked")
			final var eventType = (EventType<SopaEvent<?>>) k;
			@SuppressWarnings("unchecked")
			final var eventHandler = (EventHandler<SopaEvent<?>>) v;
			Events.removeListener(eventType, eventHandler);
		});
	}
}
