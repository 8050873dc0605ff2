/*
 * Wraps the lock SDK's framework: it counts as started once the framework has a shared instance,
 * and start initialises it with the application context and package name.
 */
package com.seltetor.managers.DigitalKeys.Dormakaba;

import android.content.Context;
import android.util.Log;

import com.brivono.fs.trframework.TRError;
import com.brivono.fs.trframework.TRFramework;
import com.seltetor.fragments.MainActivity;

/**
 * Joins the app to the door-lock SDK.
 */
public class DormakabaDigitalKeysManager {
	private static final DormakabaDigitalKeysManager instance = new DormakabaDigitalKeysManager();

	public static DormakabaDigitalKeysManager getInstance() {
		return instance;
	}

	public boolean isSdkManagerStarted() {
		return TRFramework.sharedInstance() != null;
	}

	public void start() {
		Context context = MainActivity.mainActivityInstance.getApplicationContext();
		// A returned error is logged under "DigitalKeys" and not passed on.
		TRError error = TRFramework.initFramework(context, context.getPackageName());
		if (error != null) {
			Log.i("DigitalKeys", error.toString());
		}
	}
}
