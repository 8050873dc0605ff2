package com.seltetor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of the special offers screen.
 */
public class PagerListView extends ListView {
	/**
	 * Adds nothing to ListView beyond this constructor.
	 */
	public PagerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
