package com.brivono.fs.trframework;

import android.content.Context;
import android.content.SharedPreferences;

/** Preferences of the framework's sessions, kept beside the database. */
final class SessionStore {
    final SharedPreferences preferences;

    SessionStore(Context context) {
        // MODE_PRIVATE keeps the "tr_session" file readable by this app only.
        preferences = context.getSharedPreferences("tr_session", Context.MODE_PRIVATE);
    }
}
