/*
 * Shows the web page at the "link" argument in a JavaScript-enabled WebView, and uses the "title"
 * argument both for the title bar on each resume and as the screen name.
 */
package com.seltetor.fragments.multi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.seltetor.R;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;

/**
 * A web page (argument "link") under its title (argument "title").
 */
public class MultiWebViewFragment extends BaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.f_custom_page, container, false);
		WebView webView = (WebView) v.findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// With a plain WebViewClient set, links tapped in the page load inside this WebView
		// instead of being handed to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getArguments().getString("link"));
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getLifecycleActivity()).setTitleBar(true, false, getArguments().getString("title"), "", "MultiWebViewFragment");
	}

	@Override
	public String getScreenName() {
		return getArguments().getString("title");
	}
}
