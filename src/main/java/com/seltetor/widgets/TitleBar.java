/*
 * Inflates the title bar and wires its buttons to the hosting MainActivity: back pops the back
 * stack, home clears it and goes home, and the message center button navigates to /message-center.
 * Screens choose single or double title mode with setDoubleTitle and fill the matching texts. The
 * hidden texts keep whatever they last held.
 */
package com.seltetor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.MenuItem;

/**
 * The title bar (widget_title_bar): back, home and message center buttons and a single or double
 * title.
 */
public class TitleBar extends FrameLayout {
	private final TextView title, titleAbove, titleBelow;
	private final View back;

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.widget_title_bar, this, true);
		title = findViewById(R.id.title);
		titleAbove = findViewById(R.id.title_above);
		titleBelow = findViewById(R.id.title_below);
		back = findViewById(R.id.title_back_button);
		// The cast means the bar can only be built inside a MainActivity; any other context fails
		// construction.
		MainActivity activity = (MainActivity) context;
		back.setOnClickListener(v -> activity.popBackStack());
		findViewById(R.id.title_home_button).setOnClickListener(v -> activity.clearBackStackAndGoHomeSingle());
		findViewById(R.id.title_message_center_button).setOnClickListener(v -> {
			MenuItem item = new MenuItem();
			item.setLinkTarget("/message-center");
			activity.navigate(item);
		});
	}

	public void setShowBack(boolean showBack) {
		back.setVisibility(showBack ? VISIBLE : GONE);
	}

	/**
	 * Double mode hides the single title and shows the upper and lower lines; single mode does the
	 * reverse.
	 */
	public void setDoubleTitle(boolean doubleTitle) {
		title.setVisibility(doubleTitle ? GONE : VISIBLE);
		titleAbove.setVisibility(doubleTitle ? VISIBLE : GONE);
		titleBelow.setVisibility(doubleTitle ? VISIBLE : GONE);
	}

	public void setTitle(String text) {
		title.setText(text);
	}

	public void setTitleAbove(String text) {
		titleAbove.setText(text);
	}

	public void setTitleBelow(String text) {
		titleBelow.setText(text);
	}

	/**
	 * Returns the lower line's text even when double mode is off and it is hidden.
	 */
	public String getTitleBelow() {
		return titleBelow.getText().toString();
	}

	public View getTitleBarContainer() {
		return findViewById(R.id.widget_title_bar_container);
	}
}
