package com.seltetor.adapters;

import com.seltetor.models.Event;

/**
 * One row of the events list: a date header, an event or a divider.
 */
public class EventsListAdapterItem {
	final Event event;
	final boolean isDateHeader;
	final String headerText;
	final boolean isDivider;

	/**
	 * When both flags are set, isDivider decides the view type; event is read only for rows that
	 * are neither a header nor a divider.
	 */
	public EventsListAdapterItem(Event event, boolean isDateHeader, String headerText, boolean isDivider) {
		this.event = event;
		this.isDateHeader = isDateHeader;
		this.headerText = headerText;
		this.isDivider = isDivider;
	}
}
