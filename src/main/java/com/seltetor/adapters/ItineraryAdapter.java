/*
 * Holds a flat list of day headers (type 1) and items (type 0) that the drag-and-drop list can
 * reorder or shorten.
 */
package com.seltetor.adapters;

import android.content.Context;
import android.view.View;

import com.seltetor.R;
import com.seltetor.managers.ItineraryListManager;
import com.seltetor.models.Itinerary;
import com.seltetor.widgets.dragndroplist.DragNDropListView;

/**
 * The itinerary: a header row for each day followed by that day's items. Moving and removing
 * items are stored through ItineraryListManager; a day left without items is dropped.
 */
public class ItineraryAdapter extends RowAdapter<Itinerary> implements DragNDropListView.DragNDropAdapter {
	public ItineraryAdapter(Context context) {
		super(context, R.layout.row_two_lines);
	}

	public void addItem(Itinerary itinerary) {
		items.add(itinerary);
		notifyDataSetChanged();
	}

	public void removeAll() {
		items.clear();
		notifyDataSetChanged();
	}

	@Override
	public void move(int from, int to) {
		// Only items move, and never into slot 0, so a header stays on top; to indexes the list
		// after the removal.
		if (items.get(from).getType() == 0 && to > 0) {
			items.add(to, items.remove(from));
			save();
		}
	}

	@Override
	public void remove(int row) {
		// Headers can't be removed directly; save drops them once they have no items.
		if (items.get(row).getType() == 0) {
			items.remove(row);
			save();
		}
	}

	private void save() {
		// Walking backward keeps removals from shifting rows not yet checked; a header is dropped
		// when it is last or followed by a header, so [day A, day B, item] loses day A.
		for (int i = items.size() - 1; i >= 0; i--) {
			if (items.get(i).getType() == 1 && (i + 1 == items.size() || items.get(i + 1).getType() == 1)) {
				items.remove(i);
			}
		}
		ItineraryListManager manager = ItineraryListManager.getManager();
		// The stored list is replaced wholesale, and each item is saved under the date label of
		// the nearest header above it.
		manager.removeAllItems(context);
		String day = null;
		for (Itinerary row : items) {
			if (row.getType() == 1) {
				day = row.getDateLabel();
			} else {
				manager.saveListingItem(context, day, row.getItem());
			}
		}
		notifyDataSetChanged();
	}

	@Override
	protected void bind(View row, Itinerary itinerary) {
		boolean day = itinerary.getType() == 1;
		texts(row, day ? itinerary.getDateLabel() : itinerary.getItem().getName(), day ? null : itinerary.getItem().getAddress());
	}
}
