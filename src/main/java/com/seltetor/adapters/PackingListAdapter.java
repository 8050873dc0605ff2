/*
 * Keeps packing items in list order; each move, removal or check rewrites the whole stored list so
 * the store matches the screen.
 */
package com.seltetor.adapters;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.managers.PackingItemManager;
import com.seltetor.models.PackingItem;
import com.seltetor.widgets.dragndroplist.DragNDropListView;

import java.util.List;

/**
 * The packing list: each item with its check box. Checking, moving and removing an item are
 * stored through PackingItemManager.
 */
public class PackingListAdapter extends RowAdapter<PackingItem> implements DragNDropListView.DragNDropAdapter {
	public PackingListAdapter(Context context) {
		super(context, R.layout.row_packing_item);
	}

	/**
	 * Adding does not save or notify; the caller refreshes the list.
	 */
	public void addItem(PackingItem item) {
		items.add(item);
	}

	public void addItems(List<PackingItem> packingItems) {
		items.addAll(packingItems);
	}

	public void removeAll() {
		items.clear();
		notifyDataSetChanged();
	}

	@Override
	public void move(int from, int to) {
		// Because the item is removed before it is inserted, to is an index into the shortened
		// list.
		items.add(to, items.remove(from));
		save();
	}

	@Override
	public void remove(int row) {
		items.remove(row);
		save();
	}

	private void save() {
		PackingItemManager manager = PackingItemManager.getManager();
		// Emptying the store first means saving each item in turn records the current order and
		// check states with no leftovers.
		manager.removeAllItems(context);
		for (PackingItem item : items) {
			manager.saveListingItem(context, item);
		}
		notifyDataSetChanged();
	}

	@Override
	protected void bind(View row, PackingItem item) {
		((TextView) row.findViewById(R.id.row_title)).setText(item.getPackName());
		CheckBox checked = row.findViewById(R.id.packing_checked);
		checked.setChecked(item.isChecked());
		// Rows are reused, so the listener is set on every bind; it copies the box's new state
		// into this item and saves the whole list.
		checked.setOnClickListener(v -> {
			item.setChecked(checked.isChecked());
			save();
		});
	}
}
