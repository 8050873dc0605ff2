/*
 * Fills a horizontal bar with one equal-width tab per toolbar item from the cached toolbar
 * request. The constructor loads the guest or member set according to the login state at that
 * moment. Calling getToolbarItems again reloads it, for example after login. The context must be a
 * MainActivity for the cast to work.
 */
package com.seltetor.widgets;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.MenuItem;
import com.seltetor.sdk.AppComponentsAPI;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.Utils;

/**
 * The tab bar at the bottom: the toolbar items of the hotel API for guests or for members; a tab
 * navigates to its item.
 */
public class TabMenu extends LinearLayout {
	public TabMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(SingleAppConfig.getInstance().colorForKey("toolbar_background"));
		getToolbarItems((MainActivity) context, !Utils.isLogin(context));
	}

	public void getToolbarItems(MainActivity activity, boolean isLogout) {
		// The API takes a logged-in flag, hence the negation of isLogout.
		new AppComponentsAPI(activity).toolbarItemsWithCache(!isLogout, new DefaultHttpCallback<ModelResult<MenuItem>>() {
			@Override
			public void onSuccess(ModelResult<MenuItem> result) {
				// Every success replaces all tabs, so reloads do not stack them.
				removeAllViews();
				for (MenuItem item : result.getList()) {
					QuickLinkItem tab = new QuickLinkItem(activity, null);
					// Removing the round background turns the quick-link look into a bare glyph
					// over a label. A null icon is shown as empty text.
					tab.getItemIconView().setBackground(null);
					tab.getItemIconView().setText(Html.fromHtml(item.getIcon() == null ? "" : item.getIcon()));
					tab.getItemIconView().setTextColor(SingleAppConfig.getInstance().colorForKey("toolbar_icon_color"));
					tab.getItemTextView().setText(item.getLabel());
					tab.getItemTextView().setTextColor(SingleAppConfig.getInstance().colorForKey("toolbar_label_text"));
					tab.setOnClickListener(v -> activity.navigate(item));
					// Width 0 with weight 1 splits the bar evenly; with four items, each tab gets
					// a quarter.
					addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
				}
			}
		});
	}
}
