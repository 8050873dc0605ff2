/*
 * Shows each feed item's title and description; tapping a row opens its link in a
 * CustomPageLinkFragment through the MainActivity.
 */
package com.seltetor.adapters;

import android.view.View;

import com.seltetor.R;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.models.RssFeedItem;

/**
 * The items of a feed page; a chosen item opens its link.
 */
public class RssListAdapter extends RowAdapter<RssFeedItem> {
	public RssListAdapter(MainActivity activity) {
		super(activity, R.layout.row_two_lines);
	}

	public void addItem(RssFeedItem item) {
		items.add(item);
	}

	@Override
	protected void bind(View row, RssFeedItem item) {
		texts(row, item.getTitle(), item.getDescription());
		// The context is cast back to MainActivity, the type the constructor requires.
		row.setOnClickListener(v -> ((MainActivity) context).startFragment(new CustomPageLinkFragment(-1, item.getLink()),
				"Custom-From Link", null, null, null));
	}
}
