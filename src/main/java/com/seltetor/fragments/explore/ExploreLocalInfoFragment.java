/*
 * Fetches the listings of one category through PageContentAPI and shows each as a row; every
 * filter edit rebuilds the rows from the kept list. A subclass constructor fixes the category.
 * With the public no-argument constructor it is null, and getData uses the label of the "MenuItem"
 * argument, or "" when there is none. Tapping a row opens a date picker and saves the listing to
 * ItineraryListManager under a label for the chosen day.
 */
package com.seltetor.fragments.explore;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.ExploreBaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.managers.ItineraryListManager;
import com.seltetor.models.ItineraryItem;
import com.seltetor.models.MenuItem;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.PageContentAPI;
import com.seltetor.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Listings of one category (by default the one the menu item's label names) under the listings
 * disclaimer, with an optional filter box; tapping a listing adds it to the itinerary under a
 * chosen day.
 */
public class ExploreLocalInfoFragment extends ExploreBaseFragment {
	private final String category, screenName;
	/**
	 * Null until a load returns a list; until then updateUi shows no rows.
	 */
	private List<ItineraryItem> listings;
	private LinearLayout list;
	private EditText filter;

	public ExploreLocalInfoFragment() {
		this(null, "Explore Area-Listings");
	}

	protected ExploreLocalInfoFragment(String category, String screenName) {
		this.category = category;
		this.screenName = screenName;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.f_explore_listings, container, false);
		TextView disclaimer = (TextView) v.findViewById(R.id.listings_disclaimer);
		disclaimer.setText(Utils.getSharePersistent(getLifecycleActivity(), "LISTINGS_DISCLAIMER"));
		disclaimer.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
		list = (LinearLayout) v.findViewById(R.id.listings);
		filter = (EditText) v.findViewById(R.id.listings_filter);
		// The setting can only turn the box on; when it is off, visibility stays as the layout
		// sets it.
		if (Utils.getSharePersistentBoolean(getLifecycleActivity(), "SHOW_LISTINGS_FILTER")) {
			filter.setVisibility(View.VISIBLE);
		}
		filter.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit rebuilds the rows, even before listings arrive, when updateUi just
				// clears the list.
				updateUi();
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity activity = (MainActivity) getLifecycleActivity();
		if (!activity.getTitleBarWasSet())
			activity.setTitleBar(true, true, SingleAppConfig.getInstance().getHotelName(), "", getClass().getSimpleName());
	}

	@Override
	protected void getData() {
		String name = category;
		if (name == null) {
			MenuItem item = getArguments() == null ? null : (MenuItem) getArguments().getSerializable("MenuItem");
			name = item == null || item.getLabel() == null ? "" : item.getLabel();
		}
		new PageContentAPI(getLifecycleActivity()).listings(name, new DefaultHttpCallback() {
			@Override
			public void onSuccess(ModelResult result) {
				listings = result.getList();
				// dataGetted turns true only for a non-null list, so after a load that gave no
				// list BaseFragment calls getData again on the next resume.
				dataGetted = listings != null;
				// The reply may land after the fragment is detached, when inflating rows would
				// fail; the list is still kept for a later updateUi.
				if (that.isAdded())
					updateUi();
			}
		});
	}

	/**
	 * Whether the listing's name holds the filter box text.
	 */
	protected boolean shows(ItineraryItem listing) {
		// The filter is trimmed and both sides are lowercased, so " Cafe " matches "Old Cafe"; an
		// empty filter matches every listing.
		return listing.getName().toLowerCase().contains(filter.getText().toString().trim().toLowerCase());
	}

	@Override
	protected void updateUi() {
		// Clearing first keeps repeated calls, one per keystroke, from stacking rows.
		list.removeAllViews();
		if (listings == null)
			return;
		for (ItineraryItem listing : listings) {
			if (!shows(listing))
				continue;
			TextView row = (TextView) getLayoutInflater().inflate(R.layout.explore_listing_item, list, false);
			row.setText(listing.getAddress() == null ? listing.getName() : listing.getName() + "\n" + listing.getAddress());
			row.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
			row.setOnClickListener(v -> addToItinerary(listing));
			list.addView(row);
		}
	}

	private void addToItinerary(ItineraryItem listing) {
		Calendar today = Calendar.getInstance();
		// The picker opens on today; its month is zero-based like Calendar's, so it is passed
		// straight to set.
		new DatePickerDialog(getLifecycleActivity(), (picker, year, month, day) -> {
			Calendar date = Calendar.getInstance();
			// set changes only the date and keeps the current time of day, which the day format
			// drops.
			date.set(year, month, day);
			ItineraryListManager.getManager().saveListingItem(getLifecycleActivity(),
					new SimpleDateFormat("EEE / MMM dd, yyyy", Locale.ENGLISH).format(date.getTime()), listing);
			Toast.makeText(getLifecycleActivity(), getString(R.string.listing_added, listing.getName()), Toast.LENGTH_SHORT).show();
		}, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).show();
	}

	@Override
	public String getScreenName() {
		return screenName;
	}
}
