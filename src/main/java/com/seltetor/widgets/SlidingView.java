/*
 * Extends the settings panel with a menu list added at index 0, so menu rows sit above the
 * settings. The rows come from the cached menu-items request and are rebuilt on every success
 * callback. Tapping a row hides the sliding menu and navigates to that item.
 */
package com.seltetor.widgets;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.MenuItem;
import com.seltetor.sdk.AppComponentsAPI;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;

/**
 * The sliding menu: the menu items of the hotel API, each navigating to its screen, above the
 * settings.
 */
public class SlidingView extends SettingsScreenView {
	public SlidingView(MainActivity activity) {
		super(activity);
		LinearLayout items = new LinearLayout(activity);
		items.setOrientation(VERTICAL);
		addView(items, 0);
		new AppComponentsAPI(activity).menuItemsWithCache(new DefaultHttpCallback<ModelResult<MenuItem>>() {
			@Override
			public void onSuccess(ModelResult<MenuItem> result) {
				items.removeAllViews();
				for (MenuItem item : result.getList()) {
					TextView row = (TextView) LayoutInflater.from(activity).inflate(R.layout.widget_menu_row, items, false);
					row.setText(item.getLabel());
					row.setOnClickListener(v -> {
						close();
						activity.navigate(item);
					});
					items.addView(row);
				}
			}
		});
	}

	/**
	 * Overriding close also makes the inherited register, login and logout buttons hide the
	 * sliding menu instead of the settings menu.
	 */
	@Override
	void close() {
		activity.hideSlidingMenu();
	}
}
