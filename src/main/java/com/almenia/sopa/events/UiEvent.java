/*
 * General UI event whose payload is a plain Object, so handlers cast it according to the event
 * type. Events skips logging WATCHER_HEARTBEAT. ActionSelection bundles a path, endpoint, SOAP
 * action, qualified name and WSDL download into one payload.
 */
package com.almenia.sopa.events;

import com.almenia.sopa.wsdl.WsdlRemote;

import java.nio.file.Path;

import javafx.event.Event;
import javafx.event.EventType;

import javax.xml.namespace.QName;

public class UiEvent extends SopaEvent<Object> {
	public static final EventType<SopaEvent<Object>> WATCHER_HEARTBEAT = new EventType<>(ANY, "UI_WATCHER_HEARTBEAT");
	public static final EventType<SopaEvent<Object>> ACTION_SELECTED = new EventType<>(ANY, "UI_ACTION_SELECTED");

	public record ActionSelection(Path path, String endpoint, String soapAction, QName object, WsdlRemote.Download wsdl) {
	}

	public UiEvent(EventType<? extends Event> eventType, Object payload) {
		super(eventType, payload);
	}
}
