/*
 * A BaseAdapter base. Subclasses supply a layout and bind(), and may swap the backing list by
 * overriding items(). getView inflates a row only when no recycled one is given, then binds it
 * every time, so bind must set every view it touches.
 */
package com.seltetor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seltetor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter that shows each item in a row of one layout.
 */
public abstract class RowAdapter<T> extends BaseAdapter {
	protected final Context context;
	private final int layout;
	protected List<T> items = new ArrayList<>();

	protected RowAdapter(Context context, int layout) {
		this.context = context;
		this.layout = layout;
	}

	/**
	 * Count and lookup go through here, so an override changes the data every base method sees.
	 */
	protected List<T> items() {
		return items;
	}

	@Override
	public int getCount() {
		return items().size();
	}

	@Override
	public T getItem(int position) {
		return items().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change when items move.
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		if (row == null) {
			row = LayoutInflater.from(context).inflate(layout, parent, false);
		}
		bind(row, getItem(position));
		return row;
	}

	protected abstract void bind(View row, T item);

	/**
	 * Fills the texts of a row_two_lines row; a null text hides the second line.
	 */
	protected static void texts(View row, CharSequence title, CharSequence text) {
		((TextView) row.findViewById(R.id.row_title)).setText(title);
		TextView second = row.findViewById(R.id.row_text);
		second.setText(text);
		// GONE, unlike INVISIBLE, takes no space, so the row shrinks to one line.
		second.setVisibility(text == null ? View.GONE : View.VISIBLE);
	}
}
