/*
 * Watches the default network and shows a no-internet dialog on the activity when the network is
 * lost. startMonitor registers the single callback and stopMonitor unregisters it, so each stop
 * must follow a start.
 */
package com.seltetor.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.seltetor.R;
import com.seltetor.fragments.MainActivity;
import com.seltetor.widgets.dialogs.Prompt;

/**
 * Tells the guest when the network connection is lost.
 */
public class NetworkManager {
	private final MainActivity activity;
	private final ConnectivityManager connectivity;
	private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
		@Override
		public void onLost(Network network) {
			// onLost runs off the UI thread, so the dialog work is posted to it. By the time it
			// runs the activity may be finishing, so both conditions are checked again there.
			activity.runOnUiThread(() -> {
				if (!activity.isFinishing() && !MainActivity.isInternetAvailable(activity)) {
					Prompt.showDialog(activity, activity.getString(R.string.no_internet_title), activity.getString(R.string.no_internet_message));
				}
			});
		}
	};

	public NetworkManager(MainActivity activity) {
		this.activity = activity;
		connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public void startMonitor() {
		connectivity.registerDefaultNetworkCallback(callback);
	}

	public void stopMonitor() {
		connectivity.unregisterNetworkCallback(callback);
	}
}
