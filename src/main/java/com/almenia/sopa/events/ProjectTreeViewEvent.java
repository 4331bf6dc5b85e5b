/*
 * Carries a TreeIdentity payload under a single SELECTED type, a child of Event.ANY, for handlers
 * registered through Events.
 */
package com.almenia.sopa.events;

import com.almenia.sopa.ui.navpane.TreeIdentity;

import javafx.event.Event;
import javafx.event.EventType;

public class ProjectTreeViewEvent extends SopaEvent<TreeIdentity> {
	public static final EventType<ProjectTreeViewEvent> SELECTED = new EventType<>(ANY, "PROJECT_PANE_SELECTED");

	public ProjectTreeViewEvent(final EventType<? extends Event> eventType, final TreeIdentity projectTreeItem) {
		super(eventType, projectTreeItem);
	}
}
