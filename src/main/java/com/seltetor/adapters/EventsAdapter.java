/*
 * A RecyclerView adapter over a fixed list of rows. Items flagged as dividers get view type 1 and
 * a one-pixel line. All other items share the two-line row layout and type 0.
 */
package com.seltetor.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;

import java.util.List;

/**
 * The events list: date headers, events with their time and place, and dividers.
 */
public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.Holder> {
	private final List<EventsListAdapterItem> items;

	public EventsAdapter(List<EventsListAdapterItem> items) {
		this.items = items;
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position).isDivider ? 1 : 0;
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == 0) {
			return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_two_lines, parent, false));
		}
		View divider = new View(parent.getContext());
		divider.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, 1));
		// The divider colour comes from the property config's "list_divider" key, and is black
		// when that key is unset.
		divider.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("list_divider"));
		return new Holder(divider);
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		EventsListAdapterItem item = items.get(position);
		// Header rows hide the second line; divider rows need no binding.
		if (item.isDateHeader) {
			RowAdapter.texts(holder.itemView, item.headerText, null);
		} else if (!item.isDivider) {
			// An event shows its name, then its start time in h:mm a with its location, for
			// example "7:30 PM, Ballroom".
			RowAdapter.texts(holder.itemView, item.event.getName(), item.event.getStartDate("h:mm a") + ", " + item.event.getLocation());
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	static class Holder extends RecyclerView.ViewHolder {
		Holder(View view) {
			super(view);
		}
	}
}
