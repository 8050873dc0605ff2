/*
 * Holds the context, timeouts, attempt counts and location provider a device operation reads; the
 * fields are mutable and are set after construction.
 */
package com.brivono.fs.trframework;

import android.content.Context;

/** The settings a device operation runs with. */
final class DiscoveryConfig {
    final Context context;
    long commSetupTimeout, connectTimeout;
    int connectAttempts, postConnectSleepTime, invalidFrameAckLimit;
    TRLocationProvider locationProvider;

    DiscoveryConfig(Context context) { this.context = context; }
}
