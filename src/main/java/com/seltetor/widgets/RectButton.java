/*
 * A tile with nothing set at construction: the constructor only inflates the layout and finds the
 * glyph and label views, and callers then set text, pixel sizes, colour and opacity.
 */
package com.seltetor.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.seltetor.R;

/**
 * A menu tile: an icon glyph above its label on a colour (widget_rect_button).
 */
public class RectButton extends FrameLayout {
	private final TextView icon, label;

	public RectButton(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.widget_rect_button, this, true);
		icon = findViewById(R.id.rect_button_icon);
		label = findViewById(R.id.rect_button_text);
	}

	public void setButtonText(String text) {
		label.setText(text);
	}

	/**
	 * The size is taken in raw pixels, so it does not scale with density or the user's font
	 * setting.
	 */
	public void setButtonTextSize(int px) {
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
	}

	public void setIconTextSize(int px) {
		icon.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
	}

	public void setIcon(CharSequence glyph) {
		icon.setText(glyph);
	}

	public void setBgColor(int color) {
		setBackgroundColor(color);
	}

	/**
	 * Opacity is a fraction from 0 to 1; 0.5 gives 127.5, truncated to alpha 127. It changes the
	 * current background drawable, so a background must already exist, for example from
	 * setBgColor.
	 */
	public void setButtonOpacity(double opacity) {
		getBackground().setAlpha((int) (opacity * 255));
	}
}
