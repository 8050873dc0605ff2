/*
 * Builds on CustomPageLinkFragment's web view and adds a bottom bar with one equal-width button
 * per menu item, each handing its item to MainActivity.navigate. When a target URL is set, getData
 * leaves loading to the parent. Otherwise it first fetches the content's page URL into page and
 * then runs the parent's getData. updateUi then loads page, or falls back to the parent when there
 * is none.
 */
package com.seltetor.fragments.book;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.CustomPageContent;
import com.seltetor.models.MenuItem;
import com.seltetor.models.ShouldPerformDelayedTransition;
import com.seltetor.models.WebViewModel;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.PageContentAPI;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;

import java.util.List;

/**
 * A custom content page: the target URL, or else the page the hotel API gives for the content id,
 * with the content's app component buttons below it. The screen is marked loaded (WebViewModel) once
 * the page is at hand, or with a delayed transition once the web page has finished loading.
 */
public class CustomPageContentFragment extends CustomPageLinkFragment {
	/**
	 * Key of the content whose page the API is asked for; it is used only when targetUrl is empty.
	 */
	private final int customContentId;
	private final String title, targetUrl;
	private final List<MenuItem> buttons;
	/**
	 * When true, updateUi neither closes the progress dialog nor posts to WebViewModel.
	 */
	private final boolean delayedTransition;
	private WebView webView;
	/**
	 * Page URL from the API, or null when the content came back null or had no URL; null makes
	 * updateUi fall back to the parent's.
	 */
	private String page;

	public CustomPageContentFragment(int customContentId, String title, List<MenuItem> buttons, String script, boolean delayedTransition, String targetUrl) {
		// The parent gets NO_TITLE because this class keeps its own title for the title bar and
		// the screen name.
		super(NO_TITLE, targetUrl);
		this.customContentId = customContentId;
		this.title = title;
		this.buttons = buttons;
		this.delayedTransition = delayedTransition;
		this.targetUrl = targetUrl;
		Bundle arguments = new Bundle();
		arguments.putString("scriptToExecute", script);
		setArguments(arguments);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The parent's view must be a FrameLayout holding R.id.webview, or the cast and the lookup
		// fail.
		FrameLayout view = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);
		webView = (WebView) view.findViewById(R.id.webview);
		// A null or empty button list adds no bar and leaves the parent's view as it is.
		if (buttons != null && !buttons.isEmpty()) {
			LinearLayout bar = new LinearLayout(getLifecycleActivity());
			for (MenuItem button : buttons) {
				TextView text = new TextView(getLifecycleActivity());
				text.setText(button.getLabel());
				text.setGravity(Gravity.CENTER);
				text.setPadding(12, 24, 12, 24);
				text.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
				text.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
				text.setOnClickListener(v -> ((MainActivity) getLifecycleActivity()).navigate(button));
				// Width 0 with weight 1 splits the bar evenly: with three buttons, each takes a
				// third.
				bar.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			}
			// Gravity.BOTTOM pins the bar to the bottom of the frame, over the web view added
			// before it.
			view.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity activity = (MainActivity) getLifecycleActivity();
		if (!activity.getTitleBarWasSet())
			activity.setTitleBar(true, true, title, SingleAppConfig.getInstance().getHotelName(), "CustomPageContentFragment");
	}

	@Override
	protected void getData() {
		// With a target URL the API is never called and loading is left wholly to the parent.
		if (!StringUtils.isEmpty(targetUrl)) {
			super.getData();
			return;
		}
		new PageContentAPI(getLifecycleActivity()).customPageContent(customContentId, Utils.getSharePersistent(getLifecycleActivity(), "MEMBER_REFERENCE"), new DefaultHttpCallback() {
			@Override
			public void onSuccess(ModelResult result) {
				CustomPageContent content = (CustomPageContent) result.getObj();
				page = content == null ? null : content.getUrl();
				// This qualified super call runs the parent's getData from the callback, after
				// page is set.
				CustomPageContentFragment.super.getData();
			}
		});
	}

	@Override
	protected void updateUi() {
		if (page == null)
			super.updateUi();
		else
			webView.loadUrl(page);
		// Without a delayed transition the screen is signalled as loaded here, as soon as the page
		// is handed over.
		if (!delayedTransition) {
			Progresser.close();
			new ViewModelProvider(MainActivity.mainActivityInstance).get(WebViewModel.class).getWebViewLoaded().setValue(ShouldPerformDelayedTransition.YES);
		}
	}

	@Override
	public String getScreenName() {
		// Reports the page title instead of BaseFragment's class-name default.
		return title;
	}
}
