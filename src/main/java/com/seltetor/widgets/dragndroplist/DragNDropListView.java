package com.seltetor.widgets.dragndroplist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list whose rows move to where they are dropped after a long press; rows can also be removed
 * (SwipeToDeleteListener).
 */
public class DragNDropListView extends ListView {
	/**
	 * An adapter whose rows can be moved and removed.
	 */
	public interface DragNDropAdapter extends ListAdapter {
		void move(int from, int to);

		void remove(int row);
	}

	private DragNDropAdapter adapter;
	private int dragged = INVALID_POSITION;

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener((parent, view, position, id) -> {
			// Returning true consumes the long press, so no item click follows it. The press only
			// marks the row; the move happens on release.
			dragged = position;
			return true;
		});
	}

	public void setDragNDropAdapter(DragNDropAdapter adapter) {
		this.adapter = adapter;
		setAdapter(adapter);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// A drag ends on up or cancel. A cancel drops it without moving anything.
		if (dragged != INVALID_POSITION && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			int from = row(dragged);
			// pointToPosition gives INVALID_POSITION off the rows, which row() turns into -1, so
			// no move happens.
			int to = action == MotionEvent.ACTION_UP ? row(pointToPosition((int) event.getX(), (int) event.getY())) : -1;
			// Reset before moving, so a drag never outlives its gesture even if move throws.
			dragged = INVALID_POSITION;
			if (from >= 0 && to >= 0 && from != to) {
				adapter.move(from, to);
			}
		}
		// The event always reaches ListView, so scrolling and clicks keep working.
		return super.onTouchEvent(event);
	}

	/**
	 * Removes the row at this list position, unless it is a header or footer.
	 */
	public void remove(int position) {
		int row = row(position);
		if (row >= 0) {
			adapter.remove(row);
		}
	}

	private int row(int position) {
		int row = position - getHeaderViewsCount();
		// Positions count header views. With one header, position 3 is row 2. Headers, footers and
		// INVALID_POSITION give -1. Needs setDragNDropAdapter to have been called.
		return position == INVALID_POSITION || row < 0 || row >= adapter.getCount() ? -1 : row;
	}
}
