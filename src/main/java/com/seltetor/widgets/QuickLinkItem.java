/*
 * Inflates a vertical, horizontally centred icon-over-label column and exposes both TextViews, so
 * callers such as the bottom sheet and the tab bar fill in the text, colours and background.
 */
package com.seltetor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltetor.R;

/**
 * A link shown as an icon glyph on a round shape above its label (widget_quick_link_item).
 */
public class QuickLinkItem extends LinearLayout {
	private final TextView icon, text;

	public QuickLinkItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		LayoutInflater.from(context).inflate(R.layout.widget_quick_link_item, this, true);
		icon = findViewById(R.id.quick_link_icon);
		text = findViewById(R.id.quick_link_text);
		// Mutating gives this item's icon its own drawable state, so recolouring one item's
		// background leaves other items from the same resource untouched.
		icon.getBackground().mutate();
	}

	public TextView getItemTextView() {
		return text;
	}

	public TextView getItemIconView() {
		return icon;
	}
}
