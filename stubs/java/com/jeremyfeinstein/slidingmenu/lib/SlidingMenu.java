// Stand-in for SlidingMenu (not served here): wraps the activity's content and shows the menu
// as a right-hand panel that showMenu opens and showContent closes; no touch, fade or animation.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int RIGHT = 1;
	public static final int TOUCHMODE_NONE = 2;
	public static final int SLIDING_CONTENT = 1;

	private View menu;
	private int offset;

	public SlidingMenu(Context context) {
		super(context);
	}

	/**
	 * Mode is ignored, so the menu is always on the right, unlike SlidingMenu.
	 */
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int mode) {
	}

	public void setBehindOffsetRes(int res) {
		offset = getResources().getDimensionPixelSize(res);
	}

	public void setFadeDegree(float degree) {
	}

	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent = activity.findViewById(android.R.id.content);
		View content = parent.getChildAt(0);
		parent.removeView(content);
		addView(content);
		parent.addView(this);
	}

	public void setMenu(View v) {
		menu = v;
		v.setVisibility(GONE);
		addView(v, new LayoutParams(getResources().getDisplayMetrics().widthPixels - offset,
				LayoutParams.MATCH_PARENT, Gravity.END));
	}

	public boolean isMenuShowing() {
		return menu.getVisibility() == VISIBLE;
	}

	public void showMenu() {
		menu.setVisibility(VISIBLE);
	}

	public void showContent() {
		menu.setVisibility(GONE);
	}
}
