package com.seltetor.widgets;

/**
 * What the bottom sheet asks of the screen that holds it.
 */
public interface BottomSheetWidgetListener {
	void expandBottomSheet();

	void retractBottomSheet();

	/**
	 * Sent when the refresh button is tapped; the sheet only forwards it.
	 */
	void refreshBottomSheet();
}
