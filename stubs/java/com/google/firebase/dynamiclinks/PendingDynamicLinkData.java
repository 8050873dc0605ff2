// Stand-in for Firebase Dynamic Links' link data (not served here): callers only check it for null.
package com.google.firebase.dynamiclinks;

public final class PendingDynamicLinkData {
	PendingDynamicLinkData() {
	}
}
