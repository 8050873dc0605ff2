package com.seltetor.utils;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.Toast;

import com.seltetor.R;

/**
 * App-wide behaviour of the back key.
 */
public class GlobalUtils {
	/**
	 * Shared by all activities. Reset after exiting, so the next back press warns again.
	 */
	private static long lastBackPress;

	/**
	 * Leaves the app when back is pressed twice within two seconds.
	 */
	public static void exitBy2Click(Activity activity) {
		// Uptime clock, so changes to the wall clock do not move the window.
		long now = SystemClock.elapsedRealtime();
		if (lastBackPress != 0 && now - lastBackPress < 2000) {
			lastBackPress = 0;
			activity.finish();
		} else {
			lastBackPress = now;
			Toast.makeText(activity, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();
		}
	}
}
