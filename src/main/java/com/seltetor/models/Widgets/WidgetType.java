/*
 * Kinds of widget a Widget reports through its WidgetType accessor.
 */
package com.seltetor.models.Widgets;

public enum WidgetType {
	HelloMember, ImageCarousel, QuickLinks, BottomSheet
}
