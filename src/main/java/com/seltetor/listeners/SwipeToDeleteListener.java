/*
 * Records where each touch goes down and, on release, removes the row under that down point when
 * the gesture was a wide, mostly horizontal swipe.
 */
package com.seltetor.listeners;

import android.view.MotionEvent;
import android.view.View;

import com.seltetor.widgets.dragndroplist.DragNDropListView;

/**
 * Removes the row swiped sideways over a third of the list's width.
 */
public class SwipeToDeleteListener implements View.OnTouchListener {
	private final DragNDropListView list;
	private float downX;
	private float downY;

	public SwipeToDeleteListener(DragNDropListView list) {
		this.list = list;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = Math.abs(event.getX() - downX);
			// Example: on a 900-pixel view, a 320-pixel sideways move beats 300, and with 100
			// pixels vertical it beats 200, so the row goes.
			if (dx > v.getWidth() / 3f && dx > 2 * Math.abs(event.getY() - downY)) {
				list.remove(list.pointToPosition((int) downX, (int) downY));
			}
		}
		// Returning false leaves the event for the list's own handling.
		return false;
	}
}
