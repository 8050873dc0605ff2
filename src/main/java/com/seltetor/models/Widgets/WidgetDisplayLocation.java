/*
 * Places a widget can show; Utils.isWidgetLayout looks for HomeScreen.
 */
package com.seltetor.models.Widgets;

public enum WidgetDisplayLocation {
	HomeScreen
}
