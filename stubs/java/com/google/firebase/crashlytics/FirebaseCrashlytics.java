// Stand-in for Firebase Crashlytics (not served here): collects nothing.
package com.google.firebase.crashlytics;

public final class FirebaseCrashlytics {
	/**
	 * A new instance per call, unlike Firebase's shared instance.
	 */
	public static FirebaseCrashlytics getInstance() {
		return new FirebaseCrashlytics();
	}

	public void setCrashlyticsCollectionEnabled(boolean enabled) {
	}
}
