/*
 * Describes one sync run: its type, a reason that only automatic syncs set, a completion callback,
 * and begin and end times set through the package setters.
 */
package com.brivono.fs.trframework;

/** One synchronization with the credential server. */
public class TRSyncRequest {
    public final TRSyncType syncType;
    public final String reason;
    private TRFramework.TRErrorDelegate syncCompletedCallback;
    private long syncBeginTime, syncEndTime;

    private TRSyncRequest(TRSyncType syncType, String reason) {
        this.syncType = syncType;
        this.reason = reason;
    }

    public static TRSyncRequest requestWithSyncType(TRSyncType syncType) {
        return new TRSyncRequest(syncType, null);
    }

    /**
     * Automatic syncs are always full, so they also download cookies.
     */
    static TRSyncRequest autosyncRequest(String reason) {
        return new TRSyncRequest(TRSyncType.TRSyncTypeFull, reason);
    }

    public void setSyncCompletedCallback(TRFramework.TRErrorDelegate callback) {
        syncCompletedCallback = callback;
    }

    TRFramework.TRErrorDelegate getSyncCompletedCallback() { return syncCompletedCallback; }
    void setSyncBeginTime(long time) { syncBeginTime = time; }
    void setSyncEndTime(long time) { syncEndTime = time; }
    /**
     * Meaningful only once both times are set; begin 1000 and end 4500 give 3500, while an unset
     * begin leaves the end time itself.
     */
    public long getSyncDuration() { return syncEndTime - syncBeginTime; }
    /**
     * Only full syncs download cookies.
     */
    public boolean shouldDownloadCookies() { return syncType == TRSyncType.TRSyncTypeFull; }
}
