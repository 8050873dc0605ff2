/*
 * Holds a widget's id, its kind and where it is displayed, and hands the kind and the place back
 * as stored.
 */
package com.seltetor.models.Widgets;

public class Widget {
	private int id;
	private WidgetType widgetType;
	private WidgetDisplayLocation displayLocation;

	public int getId() {
		return id;
	}

	public WidgetType WidgetType() {
		return widgetType;
	}

	public WidgetDisplayLocation DisplayLocation() {
		return displayLocation;
	}
}
