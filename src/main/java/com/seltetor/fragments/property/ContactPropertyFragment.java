/*
 * Shows the property's contact details, filled from two cached requests made in getData: the basic
 * info gives name and address, and the property data gives phone and website. Each callback stores
 * its half and calls loaded, which marks the data complete only once both halves are present and
 * refreshes the views while that is added. Taps on the call button, map button and website link
 * all go to onClick.
 */
package com.seltetor.fragments.property;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.PropertyBaseFragment;
import com.seltetor.models.MenuItem;
import com.seltetor.models.PropertyBasicInfo;
import com.seltetor.models.PropertyData;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.PropertyAPI;
import com.seltetor.utils.Utils;

/**
 * The property's name, address, phone and website, with a call button (as "/call-now") and a map
 * button.
 */
public class ContactPropertyFragment extends PropertyBaseFragment implements View.OnClickListener {
	public static final String Tag = "Contact Property";
	private TextView name, address, phone, website;
	private PropertyBasicInfo property;
	private PropertyData propertyData;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.f_contact_property, container, false);
		name = (TextView) v.findViewById(R.id.contact_name);
		name.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
		address = (TextView) v.findViewById(R.id.contact_address);
		phone = (TextView) v.findViewById(R.id.contact_phone);
		website = (TextView) v.findViewById(R.id.contact_website);
		website.setTextColor(SingleAppConfig.getInstance().colorForKey("body_links"));
		website.setOnClickListener(this);
		for (int id : new int[]{R.id.contact_call, R.id.contact_map}) {
			View button = v.findViewById(id);
			button.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
			button.setOnClickListener(this);
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity activity = (MainActivity) getLifecycleActivity();
		// The hotel name is put in the title bar only when the activity reports that no title bar
		// has been set yet.
		if (!activity.getTitleBarWasSet())
			activity.setTitleBar(true, true, SingleAppConfig.getInstance().getHotelName(), "", "ContactPropertyFragment");
	}

	@Override
	protected void getData() {
		PropertyAPI api = new PropertyAPI(getLifecycleActivity());
		// The two requests run independently and may finish in either order, so neither callback
		// assumes the other has arrived.
		api.dataBasicWithCache(new DefaultHttpCallback() {
			@Override
			public void onSuccess(ModelResult result) {
				property = (PropertyBasicInfo) result.getObj();
				loaded();
			}
		});
		api.dataWithCache(new DefaultHttpCallback() {
			@Override
			public void onSuccess(ModelResult result) {
				propertyData = (PropertyData) result.getObj();
				loaded();
			}
		});
	}

	private void loaded() {
		// True only after both callbacks have run with non-null results; one half alone leaves it
		// false.
		dataGetted = property != null && propertyData != null;
		if (that.isAdded())
			updateUi();
	}

	@Override
	protected void updateUi() {
		// Each half is filled only when present, so a partial update after the first callback
		// works. Example address: "1 Main St", "Springfield", "IL" becomes "1 Main St,
		// Springfield, IL".
		if (property != null) {
			name.setText(property.getName());
			address.setText(String.format("%s, %s, %s", property.getAddress(), property.getCity(), property.getState()));
		}
		if (propertyData != null) {
			phone.setText(propertyData.getInformation().getPhone());
			website.setText(propertyData.getLinks().getWebsite());
		}
	}

	@Override
	public void onClick(View v) {
		MainActivity activity = (MainActivity) getLifecycleActivity();
		switch (v.getId()) {
			case R.id.contact_call:
				MenuItem item = new MenuItem();
				item.setLinkTarget("/call-now");
				activity.navigate(item);
				break;
			case R.id.contact_map:
				activity.startPropertyMapFragment();
				break;
			case R.id.contact_website:
				// Opens whatever website text is currently shown, which stays empty until the
				// property data arrives.
				Utils.goToWebsite(activity, website.getText().toString());
				break;
		}
	}

	@Override
	public String getScreenName() {
		return Tag;
	}
}
