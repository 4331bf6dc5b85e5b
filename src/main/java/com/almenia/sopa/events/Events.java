/*
 * Routes every SopaEvent through one shared Stage. setGlobalEventNode must run before addListener
 * or removeListener, because those use the node directly. emit silently drops events while no node
 * is set. It logs each type except the watcher heartbeat, and moves firing onto the FX application
 * thread when called from any other thread.
 */
package com.almenia.sopa.events;

import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.stage.Stage;

public class Events {

	private static final Logger log = Logger.getLogger(Events.class.getName());

	// Global node that all events are fired on and listened to.
	private static Stage eventNode = null;

	public static void setGlobalEventNode(final Stage globalEventNode) {
		Events.eventNode = globalEventNode;
	}

	public static <T extends SopaEvent<?>> void addListener(final EventType<T> eventType,
			final EventHandler<T> listener) {
		eventNode.addEventHandler(eventType, listener);
	}

	public static <T extends SopaEvent<?>> void removeListener(final EventType<T> eventType,
			final EventHandler<T> listener) {
		eventNode.removeEventHandler(eventType, listener);
	}

	public static void emit(final SopaEvent<?> event) {
		if (null == eventNode) {
			return;
		}

		if (event.getEventType() != UiEvent.WATCHER_HEARTBEAT) {
			log.info("Firing %s.".formatted(event.getEventType().getName()));
		}

		if (!Platform.isFxApplicationThread()) {
			Platform.runLater(() -> eventNode.fireEvent(event));
		} else {
			eventNode.fireEvent(event);
		}
	}
}
