// Stand-in for Firebase Dynamic Links (not served here): answers from the intent's own data.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseDynamicLinks {
	public static FirebaseDynamicLinks getInstance() {
		return new FirebaseDynamicLinks();
	}

	/** Link data when the intent's data Uri names a dynamic link ("dynamic-..."), else null. */
	public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
		Uri data = intent.getData();
		return Tasks.forResult(data != null && data.toString().contains("dynamic-") ? new PendingDynamicLinkData() : null);
	}
}
