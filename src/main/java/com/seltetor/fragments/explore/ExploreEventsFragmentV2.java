/*
 * Shows events in a RecyclerView, grouped under date headings. Events come either from a JSON
 * payload passed in the fragment arguments or, when none is given, from PageContentAPI, which
 * returns member events when the live-tile flag is set. Both paths end in setEventsView, which
 * builds the adapter items and closes the progress dialog that getData opened.
 */
package com.seltetor.fragments.explore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.seltetor.R;
import com.seltetor.adapters.EventsAdapter;
import com.seltetor.adapters.EventsListAdapterItem;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.ExploreBaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.Event;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.PageContentAPI;
import com.seltetor.widgets.dialogs.Progresser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ExploreEventsFragmentV2 extends ExploreBaseFragment {

	public static final String Tag = "Explore Area-Events-V2";
	/**
	 * These are the argument keys read in onCreate: the JSON event list and the flag that selects
	 * member events.
	 */
	public static final String EVENTS_PAYLOAD = "EventsPayload";
	public static final String EVENTS_LIVE_TILE = "EventsLiveTile";
	private RecyclerView recyclerView;
	private RecyclerView.Adapter adapter;
	private RecyclerView.LayoutManager layoutManager;
	private List<Event> events;
	private String payloadJson;
	private boolean liveTile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			liveTile = getArguments().getBoolean(EVENTS_LIVE_TILE, false);
			// Missing arguments default to no live tile and an empty payload, and an empty payload
			// makes getData fetch from the network.
			payloadJson = getArguments().getString(EVENTS_PAYLOAD, "");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View _v = inflater.inflate(R.layout.events_list, container, false);
		findViews(_v);
		return _v;
	}


	private void findViews(View _v) {
		_v.findViewById(R.id.events_parent).setBackgroundColor(SingleAppConfig.getInstance().colorForKey("body_background"));
		recyclerView = _v.findViewById(R.id.events_list_recycler_view);
	}


	protected void getData() {
		// A non-empty payload is parsed locally with no request; the dialog shown here is closed
		// again at once by setEventsView.
		if  (payloadJson!=null && payloadJson.length() > 0){
			Progresser.show(this.getLifecycleActivity(), getString(R.string.prompt_getting_data));
			events = extractEvents(payloadJson);
			setEventsView();
		}
		else {
			PageContentAPI api = new PageContentAPI(getLifecycleActivity());
			DefaultHttpCallback callback = new DefaultHttpCallback(){
				@Override
				public void onSuccess(ModelResult data) {
					events = data.getList();
					setEventsView();
				}
			};
			// The live-tile flag selects the member events request instead of the general events
			// request.
			if (liveTile){
				api.memberEvents(callback);
			}
			else {
				api.events(callback);
			}
			// The dialog stays open until a successful response reaches setEventsView; success is
			// the only outcome handled here.
			Progresser.show(this.getLifecycleActivity(), getString(R.string.prompt_getting_data));
		}
	}

	private void setRecyclerView(List<Event> events) {

		// The layout manager is built from the static MainActivity instance, not from this
		// fragment's context.
		layoutManager = new LinearLayoutManager(MainActivity.mainActivityInstance);
		recyclerView.setLayoutManager(layoutManager);
		List<EventsListAdapterItem> eventsListAdapterItems = new ArrayList<>();
		List<String> dates = new ArrayList<>();
		// Dates are collected in order of first appearance using MM/dd/yyyy keys, so the groups
		// follow the order of the input, not calendar order.
		for (int i = 0; i < events.size(); i++) {
			if (!dates.contains(events.get(i).getStartDate("MM/dd/yyyy"))) {
				dates.add(events.get(i).getStartDate("MM/dd/yyyy"));
			}
		}

		for (int i = 0; i < dates.size(); i++) {

			final int dateIndex = i;
			List<Event> eventsByDate = events.stream()
					.filter(event -> dates.get(dateIndex)
							.equals(event.getStartDate("MM/dd/yyyy")))
					.collect(Collectors.toList());

			if (eventsByDate == null || eventsByDate.size() == 0) {
				continue;
			}

			// The heading text is the first event's start date in the "E, MMMM d, yyyy" format.
			EventsListAdapterItem eventsListAdapterItemDate = new EventsListAdapterItem(null, true,
					eventsByDate.get(0).getStartDate("E, MMMM d, yyyy"), false);
			eventsListAdapterItems.add(eventsListAdapterItemDate);

			for (int j = 0; j < eventsByDate.size(); j++) {
				Event event = eventsByDate.get(j);

				EventsListAdapterItem eventsListAdapterItem = new EventsListAdapterItem(event, false, "", false);
				int count = j + 1;
				eventsListAdapterItems.add(eventsListAdapterItem);

				// A divider follows every event except the last one of a group, but the last group
				// also gets a divider after its final event. For groups A (2 events) and B (2
				// events) this gives A1, divider, A2, B1, divider, B2, divider.
				if ((count) < eventsByDate.size() || i == dates.size() - 1) {
					EventsListAdapterItem eventsListAdapterItemDivider = new EventsListAdapterItem(null, false, "", true);
					eventsListAdapterItems.add(eventsListAdapterItemDivider);
				}

			}
		}
		adapter = new EventsAdapter(eventsListAdapterItems);
		recyclerView.setAdapter(adapter);
	}

	private List<Event> extractEvents(String payloadJson) {
		try {
			if  (payloadJson.length() > 0){
				Gson gson = new Gson();
				Type listType = new TypeToken<List<Event>>() {
				}.getType();
				// If the JSON fails to parse, the exception is swallowed and the method returns an
				// empty list, so a malformed payload shows an empty list.
				return gson.fromJson(payloadJson, listType);
			}
		}
		catch (Exception x){

		}
		return new ArrayList<>();
	}


	private void setEventsView() {
		setRecyclerView(events);
		if (Progresser.isProgressDialogShowing()) {
			Progresser.close();
		}
	}


	@Override
	public String getScreenName() {
		return Tag;
	}

}
