/*
 * Lists one row per property in MultiAppConfig, each with a choose and a book button. Both buttons
 * call MainActivity.ConfigureSingleApp with the property's name, passing false and true
 * respectively.
 */
package com.seltetor.fragments.multi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.MultiAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.PropertyBasicInfo;

/**
 * The properties of a multi-property app: choose one to open its app, or book it.
 */
public class MultiHomeFragment extends BaseFragment {
	/**
	 * Returned as the screen name.
	 */
	public static final String Tag = "Multi Home";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.f_multi_home, container, false);
		LinearLayout list = (LinearLayout) v.findViewById(R.id.multi_properties);
		MainActivity activity = (MainActivity) getLifecycleActivity();
		// With no property list the screen stays empty.
		if (MultiAppConfig.getInstance().getProperties() != null) {
			// Rows are built in onCreateView, so they are rebuilt from the config each time the
			// view is made.
			for (PropertyBasicInfo property : MultiAppConfig.getInstance().getProperties()) {
				View row = inflater.inflate(R.layout.multi_property_item, list, false);
				((TextView) row.findViewById(R.id.multi_property_name)).setText(property.getName());
				row.findViewById(R.id.multi_property_choose).setOnClickListener(b -> activity.ConfigureSingleApp(property.getName(), false));
				row.findViewById(R.id.multi_property_book).setOnClickListener(b -> activity.ConfigureSingleApp(property.getName(), true));
				list.addView(row);
			}
		}
		return v;
	}

	@Override
	public void onResume() {
		// Sets the title bar on every resume, without the getTitleBarWasSet check that the other
		// screens make.
		super.onResume();
		((MainActivity) getLifecycleActivity()).setTitleBar(false, false, getString(R.string.app_name), "", "MultiHomeFragment");
	}

	@Override
	public String getScreenName() {
		return Tag;
	}
}
