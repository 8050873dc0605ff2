/*
 * Acts as the process-wide entry point of an SDK that keeps credentials in an encrypted local
 * database, syncs them with a server and runs Bluetooth operations on nearby lock devices.
 * initFramework must run first: it opens the database with a password-derived key and only then
 * creates the single instance. Nearly every other method reads or writes settings and records
 * through DatabaseManager. Server work goes through TRServer, device work through DeviceOperations
 * with a fresh DiscoveryConfig, and results come back through delegate callbacks, most of them
 * posted to the main thread. The active sync, install and flash fields let each flow refuse or
 * skip work while certain others run.
 */
package com.brivono.fs.trframework;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONObject;

/**
 * TRFramework
 *
 * Your main entry into the framework is within the TRFramework singleton class. It manages
 * everything from server communication, device discovery, open lock operations, and local database
 * synchronization. All of the public interfaces that can be called are defined here.
 *
 * - Initialize the framework with initFramework().
 * - Use an authorization code to authorize the framework.
 *
 * You are now ready to scan for nearby devices or ready to initialize a credential sync to the
 * server.
 */
public final class TRFramework {

    /*****************************************************************************************
     * Public Static Constants
     *****************************************************************************************/

    /**
     * The version of the framework.
     */
    public static final String VERSION_STRING = "3.0.1.80";



    /*****************************************************************************************
     * Constants
     *****************************************************************************************/

    /**
    * Default credential synchronization frequency in minutes.
    */
    public static final int DEFAULT_CREDENTIAL_SYNC_FREQUENCY = 1440; // 24 hours

    /**
     * Default for the no-device-on-scan delay. Its setter takes minutes, and startDiscovery copies
     * the current value into each discovery request.
     */
    public static final int DEFAULT_NO_DEVICE_ON_SCAN_SYNC_DELAY = 10;



/*****************************************************************************************
 * Static
 *****************************************************************************************/

    /**
     * The singleton instance of TRFramework.
     */
    private static TRFramework sharedFramework;

    /**
     * The method initFramework() must always be called before using the framework. The
     * database encryption key is derived from the supplied userPassword.
     *
     * @param context An active Context object from the Android SDK that pertains to your
     * application. Only the first call will have any effect. Subsequent calls will result in
     * an error.
     *
     * @param userPassword This password must be provided every time the framework is initialized.
     *
     * @return Returns a TRError object if the call fails. Otherwise nil.
     */
    public static synchronized TRError initFramework(Context context, String userPassword) {
        // Same as passing null options, which leaves the stored autosync setting as it is.
        return initFramework(context, userPassword, null);
    }

    /**
     * Order matters here: the database must be open before the instance exists, because
     * applyInitOptions and the autosync check both go through DatabaseManager. sharedFramework is
     * assigned only after the database opens, so a failed open leaves the framework uninitialized
     * and the call can be tried again. Because the method is static synchronized, two concurrent
     * first calls cannot both create an instance; the second one sees the first and gets the
     * already-initialized error.
     */
    public static synchronized TRError initFramework(Context context, String userPassword, InitOptions initOptions) {
        if (sharedFramework != null)
            return TRError.invalidOperation("initFramework", "Framework already initialized.");
        // Only null is rejected here; any other string goes on to key derivation.
        if (userPassword == null)
            return TRError.invalidParameter("userPassword", "User password must not be nil");
        TRError dbInitError = initEncryptedDatabase(context, userPassword);
        if (dbInitError != null)
            return dbInitError;
        TRServer.init(context);
        sharedFramework = new TRFramework(context);
        sharedFramework.applyInitOptions(initOptions);
        // The autosync decision runs right after init. If autosync is disabled or the device is
        // not yet authorized, shouldAutosync returns false and nothing is sent.
        sharedFramework.triggerAutosync("TRSyncTriggerAfterFrameworkInit");
        return null;
    }

    /**
     * A null options object or a null autosyncEnabled field keeps the autosync flag the database
     * already holds. Only an explicit Boolean overwrites it.
     */
    private void applyInitOptions(InitOptions initOptions) {
        if (initOptions == null)
            return;
        if (initOptions.autosyncEnabled != null)
            setAutosyncEnabled(initOptions.autosyncEnabled);
    }

    /**
     * Resets the shared framework instance. Allows the caller to reset the instance shared and
     * re-initialize with a new password. Will fail if an authorization, a sync or a device
     * operation is active.
     */
    public static TRError resetSharedFramework(Context context) {
        // The in-progress checks run only when an instance exists; with no instance the database
        // is still deleted. The checks go in this order: authorization, then sync, then active
        // device operations. The first one that matches returns its error and leaves the database
        // untouched.
        TRFramework fw = sharedInstance();
        if (fw != null) {
            if (fw.isAuthorizationInProgress())
                return TRError.invalidOperation("resetSharedFramework", "Authorization in progress");
            if (fw.getActiveSyncRequest() != null)
                return new TRError(TRFrameworkError.TRFrameworkErrorSyncActive);
            ArrayList<TRDevice> activeDevices = fw.getActiveDevices();
            if (activeDevices != null && activeDevices.size() > 0)
                return new TRError(TRFrameworkError.TRFrameworkErrorDeviceActive);
        }
        // sharedFramework is cleared even when deleteDatabase returns an error. The caller must
        // therefore call initFramework again before using any instance method, and
        // sharedInstance() returns null until then.
        TRError error = DatabaseManager.deleteDatabase(context);
        sharedFramework = null;
        return error;
    }

    private static TRError initEncryptedDatabase(Context context, String userPassword) {
        // The key comes from CryptoUtils, given both the context and the password. A null result
        // means derivation failed; the database is then not opened and initFramework returns a
        // general error.
        byte[] keyBytes = CryptoUtils.deriveDatabaseKey(context, userPassword);
        if (keyBytes == null)
            return TRError.generalError("Unable to create database encryption key");
        // Base64.DEFAULT appends line breaks to long output. The string form,
        // line breaks included, is what openDatabase receives as the key. The same password must
        // therefore go through the same encoding on every launch to produce the same key.
        String keyString = Base64.encodeToString(keyBytes, Base64.DEFAULT);
        // The returned error, or null on success, becomes the result of initFramework.
        return DatabaseManager.openDatabase(context, keyString);
    }

    /**
     * Retrieves a shared instance for the TRFramework. Access all public methods of
     * the framework through this instance.
     *
     * @return A shared instance of TRFramework.
     *
     * The shared instance of the framework is null until the framework is first initialized.
     */
    public static TRFramework sharedInstance() {
        // Returns null before initFramework succeeds and after resetSharedFramework, so every
        // caller has to check for null.
        return sharedFramework;
    }



    /*****************************************************************************************
     * Public Configuration
     *****************************************************************************************/

    /**
     * Returns the host name of the server that the client's credentials will synchronize to.
     *
     * @return The sync url string.
     */
    public final String getSyncUrl() {
        // This is the URL that setAuthorizationCode stored before it contacted the server.
        return DatabaseManager.sharedInstance().getSyncUrl();
    }

    /**
     * Gets the timeout interval used when synchronizing credentials with the server.
     *
     * @return The sync timeout interval.
     */
    public final long getSyncTimeoutInterval() {
        return DatabaseManager.sharedInstance().getSyncTimeoutInterval();
    }

    /**
     * Sets the timeout interval used when synchronizing credentials with the server.
     *
     * @param interval The sync timeout interval.
     */
    public final void setSyncTimeoutInterval(long interval) {
        DatabaseManager.sharedInstance().setSyncTimeoutInterval(interval);
    }

    /**
    * Same as getBrokerCommSetupTimeout().
    */
    @Deprecated
    public final long getBluetoothTimeoutInterval() {
        // Maps to the broker comm setup timeout, not to getBrokerConnectTimeout, even though the
        // name mentions Bluetooth.
        return getBrokerCommSetupTimeout();
    }

    /**
     * Same as setBrokerCommSetupTimeout().
     */
    @Deprecated
    public final void setBluetoothTimeoutInterval(long interval) {
        setBrokerCommSetupTimeout(interval);
    }

    /**
     * The max amount of time to wait for a setup communication from a broker after making a
     * connection before considering the connection a failure.
     *
     * @return The broker communication setup timeout.
     */
    public final long getBrokerCommSetupTimeout() {
        return DatabaseManager.sharedInstance().getBrokerCommSetupTimeout();
    }

    /**
     * The max amount of time to wait for a setup communication from a broker after making a
     * connection before considering the connection a failure.
     *
     * @param interval The broker communication setup timeout.
     */
    public final void setBrokerCommSetupTimeout(long interval) {
        // createDiscoveryConfig reads this value again for each device operation, so a change
        // applies to operations started afterwards and not to one already running.
        DatabaseManager.sharedInstance().setBrokerCommSetupTimeout(interval);
    }

    /**
    * The max amount of time to wait for a Bluetooth connection to be established.
    *
    * @return The broker connection timeout.
    */
    public final long getBrokerConnectTimeout() {
        return DatabaseManager.sharedInstance().getBrokerConnectTimeout();
    }

    /**
     * The max amount of time to wait for a Bluetooth connection to be established.
     * @param time The broker connection timeout.
     */
    public final void setBrokerConnectTimeout(long time) {
        // Copied into DiscoveryConfig.connectTimeout when each new operation's config is built.
        DatabaseManager.sharedInstance().setBrokerConnectTimeout(time);
    }

    /**
    * The max number of attempts to connect with a broker device.
    *
    * @return Max number of connection attempts.
    */
    public final int getBrokerConnectAttempts() {
        return DatabaseManager.sharedInstance().getBrokerConnectAttempts();
    }

    /**
     * The max number of attempts to connect with a broker device.
     *
     * @param attempts The number of attempts
     */
    public final void setBrokerConnectAttempts(int attempts) {
        // Copied into DiscoveryConfig.connectAttempts for each new operation.
        DatabaseManager.sharedInstance().setBrokerConnectAttempts(attempts);
    }

    /**
     * The max amount of time between ble messages sent to the broker.
     *
     * @return The ble message timeout.
     */
    public final int getBTLEMessageTimeoutInterval() {
        return DatabaseManager.sharedInstance().getBTLEMessageTimeoutInterval();
    }

    /**
     * The max amount of time between ble messages sent to the broker.
     *
     * @param timeout The ble message timeout.
     */
    public final void setBTLEMessageTimeoutInterval(int timeout) {
        DatabaseManager.sharedInstance().setBTLEMessageTimeoutInterval(timeout);
    }

    /**
     * Delay between connecting to the broker and the next step of the operation.
     *
     * @return The delay time.
     */
    public final int getBrokerPostConnectSleepTime() {
        return DatabaseManager.sharedInstance().getBrokerPostConnectSleepTime();
    }

    /**
     * Delay between connecting to the broker and the next step of the operation.
     *
     * @param time The delay time.
     */
    public final void setBrokerPostConnectSleepTime(int time) {
        // Becomes DiscoveryConfig.postConnectSleepTime for operations started after the change.
        DatabaseManager.sharedInstance().setBrokerPostConnectSleepTime(time);
    }

    /**
     * Setting used to control the number of invalid data frame ACK replies that should be tolerated
     * before failing the connection attempt.
     *
     * @return The number of ACK replies
     */
    public final int getInvalidFrameAckLimit() {
        return DatabaseManager.sharedInstance().getInvalidFrameAckLimit();
    }

    /**
     * Setting used to control the number of invalid data frame ACK replies that should be tolerated
     * before failing the connection attempt.
     *
     * @param limit The number of ACK replies
     */
    public final void setInvalidFrameAckLimit(int limit) {
        // Becomes DiscoveryConfig.invalidFrameAckLimit for the next device operation's config.
        DatabaseManager.sharedInstance().setInvalidFrameAckLimit(limit);
    }



    /*****************************************************************************************
     * Authorization
     *****************************************************************************************/

    /**
     * The framework uses the authorization code issued by the web service to register and
     * authenticate the client's account. If this call fails an error will be sent to the
     * delegate. If this call is successful, the error will be nil and an autosync is
     * triggered.
     *
     * Fails if an authorization is already in progress or the framework is already authorized.
     *
     * @param authorizationCode The base32 encoded registration code for the framework.
     *
     * @param syncUrl The URL of the server the framework should sync with.
     *
     * @param pinCode The PIN code used to further secure user keys.
     *
     * @param delegate TRFramework invokes this callback after either success or failure
     * in authorizing the client account.
     */
    public final void setAuthorizationCode(
            String authorizationCode,
            String syncUrl,
            String pinCode,
            final TRErrorDelegate delegate) {
        // The checks run in a fixed order and stop at the first problem: authorization code, sync
        // URL, PIN, an authorization already running, then an existing authorization. The first
        // failing check sets pendingError and the remaining checks are skipped.
        TRError pendingError = null;
        if (StringUtils.isEmpty(authorizationCode))
            pendingError = TRError.invalidParameter("authorizationCode", "authorizationCode is nil");
        else if (StringUtils.isEmpty(syncUrl))
            pendingError = TRError.invalidParameter("syncUrl", "syncUrl is nil");
        else if (StringUtils.isEmpty(pinCode))
            pendingError = TRError.invalidParameter("pinCode", "pinCode is nil");
        else if (isAuthorizationInProgress())
            pendingError = TRError.invalidOperation("setAuthorizationCode", "Authorization in progress");
        else if (isAuthorized())
            pendingError = new TRError(TRFrameworkError.TRFrameworkErrorAlreadyAuthorized);
        // A validation failure is reported after the if block through postErrorDelegate. The
        // delegate still runs, on the main thread, and no flag, URL or key material is touched.
        boolean invokeLocally = pendingError != null;
        if (pendingError == null) {
            // Authorization is marked as started before any other work, so a second call that
            // arrives while the server request is out fails with Authorization in progress.
            beginAuthorization();
            byte[] odiBytes = CryptoUtils.toBytes("ElectronicKeyWebApplicationInterface");
            DatabaseManager dbMan = DatabaseManager.sharedInstance();
            // The sync URL is saved before authorize runs, and it stays saved even if the server
            // later rejects the code.
            dbMan.setSyncUrl(syncUrl);
            // Concatenate bytes for authorizationCode (base32), odiBytes and pinCode
            byte[] authorizationBytes = new Base32().decode(authorizationCode);
            byte[] pinCodeBytes = CryptoUtils.toBytes(pinCode);
            // The buffer is sized exactly, and position tracks the running offset. Example: a
            // 16-character Base32 code decodes to 10 bytes (16 × 5 bits), so the fixed name bytes
            // start at offset 10 and the PIN bytes start at 10 plus the length of the name.
            byte[] resultBytes = new byte[authorizationBytes.length + odiBytes.length + pinCodeBytes.length];
            int position = 0;
            ByteArrayUtils.copy(authorizationBytes, 0, resultBytes, position, authorizationBytes.length);
            position += authorizationBytes.length;
            ByteArrayUtils.copy(odiBytes, 0, resultBytes, position, odiBytes.length);
            position += odiBytes.length;
            ByteArrayUtils.copy(pinCodeBytes, 0, resultBytes, position, pinCodeBytes.length);
            // The AES key is the first 16 bytes of hash(input), and the IV is the first 16 bytes
            // of hash(hash(input)). Both change whenever the code, the PIN or the fixed name
            // changes. The two copies need CryptoUtils.hash to return at least 16 bytes.
            byte[] shaBytes = CryptoUtils.hash(resultBytes);
            byte[] shaHash = CryptoUtils.hash(shaBytes);
            byte[] aesKey = new byte[16];
            byte[] aesIV = new byte[16];
            ByteArrayUtils.copy(shaBytes, 0, aesKey, 0, 16);
            ByteArrayUtils.copy(shaHash, 0, aesIV, 0, 16);
            // The key and IV are stored before the server call, so they remain in the database
            // even if authorize fails.
            dbMan.setAesKey(aesKey);
            dbMan.setAesIv(aesIV);
            // The completion clears the in-progress flag before it notifies the delegate, so the
            // delegate may call setAuthorizationCode again. Only a null error starts the
            // after-authentication autosync check.
            TRServer.sharedInstance().authorize(new TRErrorDelegate() {
                @Override
                public void onComplete(TRError error) {
                    endAuthorization();
                    postErrorDelegate(error, delegate);
                    if (error == null)
                        triggerAutosync("TRSyncTriggerAfterAuthentication");
                }
            });
        }
        if (invokeLocally)
            postErrorDelegate(pendingError, delegate);
    }

    /**
     * Returns whether the device has been successfully authorized.
     *
     * @return Bool true if authorized, otherwise false.
     */
    private boolean isAuthorized() {
        // Reads the database flag on every call instead of caching it on the instance.
        return DatabaseManager.sharedInstance().isAuthorized();
    }

    /**
     * authorizationInProgress is read and written only through these three synchronized methods,
     * which lock the framework instance.
     */
    private synchronized boolean isAuthorizationInProgress() {
        return authorizationInProgress;
    }

    private synchronized void beginAuthorization() {
        this.authorizationInProgress = true;
    }

    private synchronized void endAuthorization() {
        this.authorizationInProgress = false;
    }



    /*****************************************************************************************
     * Credentials
     *****************************************************************************************/

    /**
     * Removes all credentials from the local device.
     *
     * @param delegate Invoked when the operation is complete.
     */
    public final void removeCredentials(final TRErrorDelegate delegate) {
        // Runs on an AsyncTask worker thread. The delegate is called on the main thread through
        // ErrorAsyncTask.onPostExecute and postErrorDelegate. Setting the last sync time to 0
        // makes the elapsed-time test in shouldAutosync pass; with no device credentials left, the
        // zero-cookie test already returns true first.
        new ErrorAsyncTask() {
            @Override
            protected TRError compute() {
                DatabaseManager dbMan = DatabaseManager.sharedInstance();
                dbMan.clearCredentials();
                dbMan.setLastCredentialSyncTime(0L);
                return null;
            }
        }.execute(new TRErrorDelegate[]{delegate});
    }

    /**
     * Removes all authorizations and credentials.
     *
     * @param delegate Invoked when the operation is complete.
     */
    public final void removeAuthorizations(TRErrorDelegate delegate) {
        // Clears credentials and then calls dropAllData. Unlike removeCredentials, it leaves the
        // last credential sync time alone. An exception thrown inside becomes
        // TRFrameworkErrorUndefined and is passed to the delegate.
        new ErrorAsyncTask() {
            @Override
            protected TRError compute() {
                DatabaseManager dbMan = DatabaseManager.sharedInstance();
                dbMan.clearCredentials();
                dbMan.dropAllData();
                return null;
            }
        }.execute(new TRErrorDelegate[]{delegate});
    }



    /*****************************************************************************************
     * Location
     *****************************************************************************************/

    /**
     * Used to get a reference to the instance of TRLocationProvider used by the framework.
     *
     * @return The TRLocationProvider
     */
    public final TRLocationProvider getLocationProvider() {
        // The provider is not used directly here. createDiscoveryConfig copies it into each new
        // operation's config, so replacing it mid-operation affects only later operations.
        return this.locationProvider;
    }

    /**
     * Sets the instance of TRLocationProvider used by the framework.
     *
     * @param locationProvider The TRLocationProvider
     */
    public final void setLocationProvider(TRLocationProvider locationProvider) {
        // Null is stored as given and is passed on as the config's location provider.
        this.locationProvider = locationProvider;
    }



    /*****************************************************************************************
     * Server Synchronization
     *****************************************************************************************/

    /**
     * Use this method at anytime to determine if the TRFramework is currently synchronizing
     * credential information with the server.
     *
     * @return Returns a TRSyncRequest object if one is currently active. Returns nil
     * if the framework is not currently synchronizing with the server.
     */
    public final TRSyncRequest getActiveSyncRequest() {
        // requestSyncWithServer sets this while a sync runs and clears it at the start of the
        // sync's completion. resetSharedFramework, installDevice and flashFirmware refuse to
        // proceed while it is non-null.
        return this.activeSyncRequest;
    }

    /**
     * Counts the number of all synchronized authorized credentials.
     *
     * @param delegate A callback block that will return the number of authorized devices found.
     */
    public final void countAuthorizedDevices(final TRLongDelegate delegate) {
        // countCredentials(DEVICE) uses the same argument as shouldAutosync's cookie count and as
        // listAuthorizedDevices. Changing it in one place alone makes those counts disagree.
        new LongAsyncTask() {
            @Override
            protected Pair<Long, TRError> compute() {
                // Runs on the AsyncTask worker. The int from countCredentials widens to long, and
                // the pair carries a null error, so only an exception produces an error.
                long value = DatabaseManager.sharedInstance().countCredentials(DeviceRecord.DEVICE);
                return new Pair<Long, TRError>(value, null);
            }
        }.execute(new TRLongDelegate[]{delegate});
    }

    /**
     * Returns an array of all TRDevice objects that the local device is authorized to operate.
     *
     * @param delegate A callback block that will return the list of authorized devices found.
     */
    public final void listAuthorizedDevices(final TRDeviceListDelegate delegate) {
        // Forwards -1 for both offset and limit to the paged overload, which passes them unchanged
        // to listCredentials.
        listAuthorizedDevices(-1, -1, delegate);
    }

    /**
     * Each stored DeviceRecord becomes a new TRDevice filled by update(null, record, null), kept
     * in the order listCredentials returns. The list is built on a worker thread and delivered on
     * the main thread. If anything throws, the delegate receives a null list together with a null
     * error.
     */
    public final void listAuthorizedDevices(final long offset, final long limit, final TRDeviceListDelegate delegate) {
        new DeviceListAsyncTask() {
            @Override
            protected ArrayList<TRDevice> compute() {
                ArrayList<TRDevice> list = new ArrayList<>();
                ArrayList<DeviceRecord> records = DatabaseManager.sharedInstance().listCredentials(offset, limit, DeviceRecord.DEVICE);
                for (DeviceRecord record : records) {
                    TRDevice device = new TRDevice();
                    device.update(null, record, null);
                    list.add(device);
                }
                return list;
            }
        }.execute(new TRDeviceListDelegate[]{delegate});
    }

    /**
     * Retrieves all owners known to the local database.
     *
     * @param delegate A callback block that will return the list of organizational owner objects.
     */
    public final void listOwners(final TROwnerListDelegate delegate) {
        // Unlike the other list methods, this one queries the database on the calling thread and
        // invokes the delegate before returning, always with a null error. An exception thrown by
        // the delegate is logged and swallowed.
        ArrayList<TROwner> list = new ArrayList<>();
        for (OwnerRecord or : DatabaseManager.sharedInstance().listOwners())
            list.add(new TROwner(or));
        notifyOwnerListDelegate(list, null, delegate);
    }

    /**
     * Sync decision logic
     * 1. Is needsKeyUpdate true?
     *- yes: sync.
     *- no: goto 2
     * 2. Are there tracking records waiting to sync?
     *- yes: sync.
     *- no: goto 3
     * 3. Are there any auth cookies?
     *- no: sync.
     *- yes: goto 4
     * 4. Has been awhile since last sync?
     *- yes: sync.
     *- no: goto 5
     * 5. Don't sync.
     *
     */
    private boolean shouldAutosync() {
        // Four gates come before the decision steps in the comment above: autosync off, not
        // authorized, an install running, or a flash running each return false. Because of the
        // install and flash gates, the autosync triggers fired inside those flows, from
        // requestOpen and startDiscovery, do nothing.
        if (!isAutosyncEnabled()) {
            AutosyncLogger.debug(getClass(), "shouldAutosync", "Autosync is disabled, skipping autosync");
            return false;
        } else if (!isAuthorized()) {
            AutosyncLogger.debug(getClass(), "shouldAutosync", "Framework is not authorized, skipping autosync");
            return false;
        } else if (activeInstallRequest != null) {
            AutosyncLogger.debug(getClass(), "shouldAutosync", "There is an active install, skipping autosync");
            return false;
        } else if (activeFlashRequest != null) {
            AutosyncLogger.debug(getClass(), "shouldAutosync", "There is an active flash, skipping autosync");
            return false;
        } else if (!isLocalDeviceUpToDate()) {
            AutosyncLogger.debug(getClass(), "shouldAutosync", "Key is not updated, shouldAutosync = YES");
            return true;
        } else {
            // Step 2 counts every row of tr_tracking, with a null filter. Any pending record
            // forces a sync.
            int trackingCount = DatabaseManager.sharedInstance().countRows("tr_tracking", null);
            if (trackingCount > 0){
                AutosyncLogger.debug(getClass(), "shouldAutosync", "There are " + trackingCount + " pending tracking records, shouldAutosync = YES");
                return true;
            } else {
                // Step 3: zero device credentials forces a sync, so an empty credential store
                // syncs at the next trigger. This uses the same count as countAuthorizedDevices.
                int cookieCount = DatabaseManager.sharedInstance().countCredentials(DeviceRecord.DEVICE);
                if (cookieCount == 0) {
                    AutosyncLogger.debug(getClass(), "shouldAutosync", "There are zero auth cookies, shouldAutosync = YES");
                    return true;
                } else {
                    // Step 4 compares the elapsed milliseconds with the frequency in minutes times
                    // 60,000. Example: 1440 minutes gives a threshold of 86,400,000 ms, and a last
                    // sync 25 hours ago gives 90,000,000 ms, which is larger, so a sync starts. A
                    // stored time of 0 makes the elapsed value equal the current epoch time, far
                    // above the default threshold.
                    long lastSync = DatabaseManager.sharedInstance().getLastCredentialSyncTime();
                    long timeSinceLastSync = System.currentTimeMillis() - lastSync;
                    if (timeSinceLastSync > (getCredentialSyncFrequency() * 60 * 1000)) {
                        AutosyncLogger.debug(getClass(), "shouldAutosync", "Time since last credential sync: " + timeSinceLastSync +" , shouldAutosync = YES");
                        return true;
                    } else {
                        AutosyncLogger.debug(getClass(), "shouldAutosync", "Nothing to trigger an autosync, skipping.");
                        return false;
                    }
                }
            }
        }
    }

    /**
     * The trigger name travels in the sync request for logging, and its completion callback only
     * logs. The last autosync time is written before the request is submitted, so it is stored
     * even when requestSyncWithServer then reports that a sync is already active.
     */
    private void triggerAutosync(String trigger) {
        AutosyncLogger.debug(getClass(), "autosync", "Checking autosync: " + trigger);
        if (shouldAutosync()) {
            TRSyncRequest syncRequest = TRSyncRequest.autosyncRequest(trigger);
            syncRequest.setSyncCompletedCallback(error -> {
                AutosyncLogger.debug(getClass(), "autosync", "Autosync complete: " + ObjectFormatter.toDebugString(error));
            });
            DatabaseManager.sharedInstance().setLastAutosyncTime(System.currentTimeMillis());
            requestSyncWithServer(syncRequest);
        }
    }

    /**
     * Use this method to perform a synchronization event with the remote credential server.
     *
     * Fails if the framework is not initialized or if a sync is already active.
     *
     * @param syncRequest The sync completed callback of this request will be invoked at the
     * conclusion of the synchronization event.
     */
    public final synchronized void requestSyncWithServer(final TRSyncRequest syncRequest) {
        // The begin time is stamped first, so even rejected requests carry both a begin and an end
        // time. Each rejection, for an uninitialized database or another active sync, sets the end
        // time and reports through the request's own completed callback, so a rejected call still
        // reaches the caller.
        syncRequest.setSyncBeginTime(System.currentTimeMillis());
        if (!DatabaseManager.sharedInstance().isInitialized()) {
            TRError error = new TRError(TRFrameworkError.TRFrameworkErrorApiNotInitialized);
            syncRequest.setSyncEndTime(System.currentTimeMillis());
            postErrorDelegate(error, syncRequest.getSyncCompletedCallback());
        } else if (activeSyncRequest != null) {
            TRError error = new TRError(TRFrameworkError.TRFrameworkErrorSyncActive);
            syncRequest.setSyncEndTime(System.currentTimeMillis());
            postErrorDelegate(error, syncRequest.getSyncCompletedCallback());
        } else {
            final long startTime = System.currentTimeMillis();
            // The check of activeSyncRequest and its assignment both happen inside this
            // synchronized method, so two calls cannot both pass the check and start syncs.
            activeSyncRequest = syncRequest;
            TRServer.sharedInstance().sync(syncRequest, new TRErrorDelegate() {
                @Override
                public void onComplete(TRError error) {
                    // The slot is freed first, so the completed callback, or anything it triggers,
                    // can start a new sync.
                    activeSyncRequest = null;
                    boolean downloadCookies = syncRequest.shouldDownloadCookies();
                    // An authorization or credential error wipes local credentials. It also forces
                    // the reload branch below even when the request did not ask to download
                    // cookies, so the discovery manager reloads from the emptied store.
                    if (error != null && (TRError.isAuthorizationError(error) || TRError.isCredentialError(error))) {
                        DatabaseManager.sharedInstance().clearCredentials();
                        downloadCookies = true;
                    }
                    // Reloading credentials into discovery and stamping the last credential sync
                    // time happen only here. This stamp is what step 4 of shouldAutosync measures
                    // against.
                    if (downloadCookies) {
                        discoveryManager.reloadCredentials();
                        DatabaseManager.sharedInstance().setLastCredentialSyncTime(System.currentTimeMillis());
                    }
                    AutosyncLogger.logDuration(getClass(), startTime, "executeSync");
                    syncRequest.setSyncEndTime(System.currentTimeMillis());
                    AutosyncLogger.debug(getClass(), "requestSyncWithServer", "Sync took: " + syncRequest.getSyncDuration());
                    postErrorDelegate(error, syncRequest.getSyncCompletedCallback());
                }
            });
        }
    }

    /**
     * Elapsed time runs from just before the ping request until its callback, so it includes
     * request setup and network time. The result is delivered on the main thread.
     */
    public final void pingServer(final TRPingDelegate delegate) {
        long startTime = System.currentTimeMillis();
        TRServer.sharedInstance().ping(new TRServer.TRJsonDelegate() {
            @Override
            public void onComplete(TRError error, JSONObject jObject) {
                long elapsedTime = System.currentTimeMillis() - startTime;
                postPingDelegate(error, jObject, elapsedTime, delegate);
            }
        });
    }



    /*****************************************************************************************
     * Device Discovery
     *****************************************************************************************/

    /**
     * Gets the current discovery operation. Null if inactive.
     */
    public final TRDiscoveryRequest getActiveDiscovery() {
        return this.discoveryManager.getActiveDiscovery();
    }

    /**
     * Starts Device Discovery.
     *
     * While discovery is in progress, the request's delegate will be notified
     * by the framework as events occur.
     */
    public final void startDiscovery(TRDiscoveryRequest request) {
        // The request's no-device delay, onDiscoveryStarted and onNoDevicesFound are overwritten
        // on every call, so any values the caller put in those fields are replaced.
        request.noDeviceSyncDelay = getNoDeviceOnScanSyncDelay();
        request.onDiscoveryStarted = () -> triggerAutosync("TRSyncTriggerAfterDiscoveryStarted");
        request.onNoDevicesFound = () -> {
            // Clearing the last sync time makes step 4 of shouldAutosync pass. Finding no devices
            // therefore triggers a credential sync unless an earlier gate stops it: autosync off,
            // not authorized, or an install or flash running.
            DatabaseManager.sharedInstance().setLastCredentialSyncTime(0L);
            triggerAutosync("TRSyncTriggerAfterNoDevicesFound");
        };
        this.discoveryManager.startDiscovery(request, createDiscoveryConfig());
    }

    /**
     * Stops the active discovery operation.
     */
    public final void stopDiscovery() {
        this.discoveryManager.stopDiscovery();
    }

    /**
     * Includes the devices that currently have an active device operation.
     *
     * @return Returns an array of all active devices. Returns an empty list if no devices
     * are active.
     */
    public final ArrayList<TRDevice> getActiveDevices() {
        // Built from the active DeviceOperations list. Operations without a device are skipped, so
        // the result can be shorter than the number of active operations, and it is never null.
        ArrayList<DeviceOperations> ops = DeviceOperations.listActive();
        ArrayList<TRDevice> devices = new ArrayList<>();
        for (DeviceOperations op : ops) {
            if (op.getDevice() != null)
                devices.add(op.getDevice());
        }
        return devices;
    }

    @Deprecated
    public final TRDevice getActiveDevice() {
        // Always returns null; getActiveDevices and listActiveHostSessions report the active
        // state.
        return null;
    }

    @Deprecated
    public final TRHostSession getActiveHostSession() {
        return null;
    }

    /**
     * Includes all active host sessions.
     *
     * @return Returns a list of TRHostSession objects.
     */
    public final ArrayList<TRHostSession> listActiveHostSessions() {
        return TRHostSession.listActiveSessions();
    }

    /**
     * This method will cancel the active operation on the given device.
     *
     * @param device The device whose operation should be cancelled.
     * @param delegate This delegate will be notified when the device operation has been
     * cancelled.
     */
    public final boolean cancelRequest(final TRDevice device, final TRDeviceDelegate delegate) {
        // Returns whatever DeviceOperations.cancel returns. The delegate runs on the main thread,
        // and only when DeviceOperations invokes the cancel callback.
        return DeviceOperations.cancel(device, new DeviceOperations.CancelCallback() {
            @Override
            public void onCancelled(DeviceOperations deviceOps) {
                notifyDeviceDelegate(delegate, device);
            }
        });
    }



    /*****************************************************************************************
     * Operations
     *****************************************************************************************/

    public final void requestOpen(final TRDevice device, final String userKeyName, final TRDeviceActionDelegate delegate) {
        // Permits one RTC update and one retry when the open fails with a code that needsRtcUpdate
        // accepts.
        requestOpen(device, userKeyName, true, delegate);
    }

    public final void requestOpen(final TRDevice device, final String userKeyName, final boolean allowRtcUpdate, final TRDeviceActionDelegate delegate) {
        // Discovery is paused for the whole sequence. Each way out below ends with
        // resumeDiscovery, after the delegate is notified and an autosync check is made.
        this.discoveryManager.pauseDiscovery();
        DeviceOperations.requestOpen(device, createDiscoveryConfig(), userKeyName, new DeviceOperations.DeviceCallback() {
            @Override
            public void onComplete(TRDevice device, TRError error) {
                // The device is released back to discovery before any RTC handling begins.
                discoveryManager.releaseDevice(device);
                // The retry passes allowRtcUpdate as false, which caps the sequence at open, RTC
                // update, open. A second qualifying failure is reported to the delegate instead of
                // being retried again.
                boolean doRtuAfterOpen = allowRtcUpdate && needsRtcUpdate(error);
                if (doRtuAfterOpen) {
                    AutosyncLogger.debug(getClass(), "requestOpen", "\n\n\n Attempting RTC Update after open \n\n\n");
                    DeviceOperations.updateRtc(device, createDiscoveryConfig(), new DeviceOperations.DeviceCallback() {
                        @Override
                        public void onComplete(TRDevice device, TRError error) {
                            if (error == null) {
                                AutosyncLogger.debug(getClass(), "requestOpen", "\n\n\n Attempting Open after RTC Update \n\n\n");
                                // The retry re-enters requestOpen. That call pauses discovery
                                // again and, when it completes, notifies the delegate, checks
                                // autosync and resumes discovery.
                                requestOpen(device, userKeyName, false, delegate);
                            } else {
                                // When the RTC update fails, the delegate receives the RTC error,
                                // not the original open error.
                                notifyDeviceActionDelegate(delegate, device, error);
                                triggerAutosync("TRSyncTriggerAfterRequestOpen");
                                discoveryManager.resumeDiscovery();
                            }
                        }
                    });
                } else {
                    notifyDeviceActionDelegate(delegate, device, error);
                    triggerAutosync("TRSyncTriggerAfterRequestOpen");
                    discoveryManager.resumeDiscovery();
                }
            }
        });
    }

    private void notifyDeviceActionDelegate(final TRDeviceActionDelegate delegate, final TRDevice device, final TRError error) {
        ThreadRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // didOpen is derived only from the error being null.
                delegate.onComplete(device, error == null, error);
            }
        });
    }

    /**
     * Like the broker-config and error variants below, this always posts through ThreadRunner to
     * the main thread and does not wrap the call in its own try/catch.
     */
    private void notifyDeviceDelegate(final TRDeviceDelegate delegate, final TRDevice device) {
        ThreadRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                delegate.onComplete(device);
            }
        });
    }

    private void notifyReadBrokerConfigDelegate(final TRReadBrokerConfigDelegate delegate, final TRBrokerConfig config, final TRError error) {
        ThreadRunner.runOnMainThread(() -> delegate.onComplete(config, error));
    }

    private void runErrorDelegate(final TRErrorDelegate delegate, final TRError error) {
        ThreadRunner.runOnMainThread(() -> delegate.onComplete(error));
    }

    /**
     * Only errors whose additional info carries TRFrameworkUnderlyingError qualify. The Long is
     * narrowed to int and compared with the two codes below. Any other code, a missing value or a
     * null error means no RTC update.
     */
    private boolean needsRtcUpdate(TRError error) {
        if (error == null)
            return false;
        Long underlyingError = error.getAdditionalInfoLong("TRFrameworkUnderlyingError");
        if (underlyingError == null)
            return false;
        int errorCode = underlyingError.intValue();
        return errorCode == 36903 || errorCode == 36982;
    }

    public final void remoteUpdateRtc(final TRDevice device, final TRDeviceActionDelegate delegate) {
        // Same pause and resume around the operation as requestOpen, but this path neither
        // releases the device nor triggers an autosync check.
        this.discoveryManager.pauseDiscovery();
        DeviceOperations.updateRtc(device, createDiscoveryConfig(), new DeviceOperations.DeviceCallback() {
            @Override
            public void onComplete(TRDevice device, TRError error) {
                notifyDeviceActionDelegate(delegate, device, error);
                discoveryManager.resumeDiscovery();
            }
        });
    }



    /*****************************************************************************************
     * Local Device - General Information
     *****************************************************************************************/

    /**
     * This would be the serial number of the locally authorized TRFramework.
     *
     * @return Returns a string with the local framework's serial number if one is
     * known. Otherwise, returns null.
     */
    public final String getLocalDeviceSerialNumber() {
        // A stored serial of 0 is treated as unknown and returned as null. Any other value becomes
        // its decimal string; for example, 12345 becomes the text 12345.
        long sn = DatabaseManager.sharedInstance().getLocalSerialNumber();
        return sn != 0L ? String.valueOf(sn) : null;
    }

    /**
     * This would be the system code of the local TRFramework.
     *
     * @return Returns the local framework's system code.
     */
    public final String getLocalDeviceSystemCode() {
        return DatabaseManager.sharedInstance().getLocalSystemCode();
    }

    /**
     * @return This will return the owner of the local device.
     */
    public final TROwner getLocalDeviceOwner() {
        return DatabaseManager.sharedInstance().getLocalOwner();
    }

    /**
     * Use this method at anytime to determine if the device will support BTLE communication.
     *
     * @return Returns true if the local host device supports BTLE. Otherwise,
     * this method returns false.
     */
    public final boolean isBTLESupported() {
        // Both Bluetooth checks use the application context captured by the constructor.
        return BluetoothUtils.isBleSupported(appContext);
    }

    /**
     * @return Returns the active Bluetooth radio state of the local device.
     */
    public final Integer getBluetoothState() {
        return BluetoothUtils.getBluetoothState(appContext);
    }

    /**
     * Callback type for registerForBluetoothStateChanges. The Integer is the state value reported
     * by BluetoothStateMonitor.
     */
    public interface BluetoothStateWatcher {
        void onBluetoothStateChanged(Integer state);
    }

    public final void registerForBluetoothStateChanges(final BluetoothStateWatcher watcher) {
        if (watcher != null) {
            // The monitor holds a single listener, so each registration replaces the previous one,
            // and passing null removes it.
            bluetoothStateMonitor.setStateListener(new BluetoothStateMonitor.StateListener() {
                @Override
                public void onStateChanged(Integer state) {
                    watcher.onBluetoothStateChanged(state);
                }
            });
        } else {
            bluetoothStateMonitor.setStateListener(null);
        }
    }

    /**
     * Lets you know if the device is up to date or not.
     */
    public final boolean isLocalDeviceUpToDate() {
        // Also step 1 of shouldAutosync: false here forces an autosync at the next trigger.
        return DatabaseManager.sharedInstance().isLocalDeviceUpToDate();
    }

    /**
     * Provides the date at which the the credentials for the local device became
     * valid and can start to be used.
     *
     * @return The start date, or null if not available
     */
    public final Long getLocalDeviceCredentialStartDate() {
        // getCredential(LOCAL) is the local device's own credential record. A missing record or a
        // missing date both yield null.
        DeviceRecord key = DatabaseManager.sharedInstance().getCredential(DeviceRecord.LOCAL);
        Long date = null;
        if (key != null) {
            Long value = key.getStartDate();
            if (value != null)
                date = value;
        }
        return date;
    }

    /**
     * Provides the date at which the the credentials for the local device will
     * expire.
     *
     * @return The end date, or null if not available
     */
    public final Long getLocalDeviceCredentialEndDate() {
        // Same lookup as the start date, but returns the record's end date, or null when the
        // record or its date is missing.
        DeviceRecord key = DatabaseManager.sharedInstance().getCredential(DeviceRecord.LOCAL);
        Long date = null;
        if (key != null) {
            Long value = key.getEndDate();
            if (value != null)
                date = value;
        }
        return date;
    }



    /*****************************************************************************************
     * Options
     *****************************************************************************************/

    public final boolean isAutosyncEnabled() {
        // shouldAutosync checks this first. When it is false, none of the triggers in this class
        // starts a sync, but explicit requestSyncWithServer calls still run.
        return DatabaseManager.sharedInstance().isAutosyncEnabled();
    }

    public final void setAutosyncEnabled(boolean enabled) {
        // initFramework also sets this when InitOptions carries a non-null value.
        DatabaseManager.sharedInstance().setAutosyncEnabled(enabled);
    }

    public final int getCredentialSyncFrequency() {
        // In minutes; shouldAutosync multiplies it by 60 and by 1000 to compare with elapsed
        // milliseconds, so a value of 60 means one hour.
        return DatabaseManager.sharedInstance().getCredentialSyncFrequency();
    }

    public final void setCredentialSyncFrequency(int minutes) {
        DatabaseManager.sharedInstance().setCredentialSyncFrequency(minutes);
    }

    public final int getNoDeviceOnScanSyncDelay() {
        // startDiscovery copies this into each TRDiscoveryRequest, so a change reaches only
        // discoveries started later.
        return DatabaseManager.sharedInstance().getNoDeviceOnScanSyncDelay();
    }

    public final void setNoDeviceOnScanSyncDelay(int minutes) {
        DatabaseManager.sharedInstance().setNoDeviceOnScanSyncDelay(minutes);
    }



    /*****************************************************************************************
     * Client Meta Data
     *****************************************************************************************/

    public final void clearClientMetaData() {
        // The metadata accessors pass straight through to DatabaseManager, keyed by name with
        // string values.
        DatabaseManager.sharedInstance().clearClientMetaData();
    }

    public final HashMap<String, String> getAllClientMetaData() {
        return DatabaseManager.sharedInstance().getAllClientMetaData();
    }

    public final String getClientMetaDataValue(String name) {
        return DatabaseManager.sharedInstance().getClientMetaDataValue(name);
    }

    public final void setClientMetaDataValue(String name, String value) {
        DatabaseManager.sharedInstance().setClientMetaDataValue(name, value);
    }

    public final void clearClientMetaDataValue(String name) {
        DatabaseManager.sharedInstance().clearClientMetaDataValue(name);
    }



    /*****************************************************************************************
     * Debug Log
     *****************************************************************************************/

    /**
     * Retrieves a count of events that have been written to the debug log table.
     *
     * @return Returns the number of events stored in the debug table.
     */
    public final int countDebugLogs() {
        // The count query is timed, and the count and duration are logged at debug level through
        // AutosyncLogger. An empty filter string is passed here, whereas shouldAutosync passes
        // null to the same method.
        long startTime = System.currentTimeMillis();
        int value = DatabaseManager.sharedInstance().countRows("tr_debug_log", "");
        long duration = System.currentTimeMillis() - startTime;
        AutosyncLogger.debug(getClass(),"countDebugLogs", "DebugLogCount: " + value + ", Took " + duration + " millis to quer.");
        return value;
    }

    /**
     * Use this method to delete all TRLogEntry objects in the local database.
     */
    public final void clearDebugLog() {
        // Empties the tr_debug_log table, which countDebugLogs and listDebugLogs read.
        DatabaseManager.sharedInstance().clearTable("tr_debug_log");
    }

    /**
     * Retrieves debug log entries from the local database.
     *
     * @param offset Specifies the offset of which to start retrieving events from.
     *
     * @param limit Specifies the maximum number of TRLogEntry objects to return.
     *
     * @return Returns an array of debug log entries from the internal database.
     */
    public final ArrayList<TRLogEntry> listDebugLogs(long offset, long limit) {
        ArrayList<TRLogEntry> logEntries = new ArrayList<TRLogEntry>();
        long startTime = System.currentTimeMillis();
        // offset and limit pass unchanged to DatabaseManager. Each DebugLogRecord is converted
        // with toLogEntry, in the order the database returns.
        ArrayList<DebugLogRecord> debugRecords = DatabaseManager.sharedInstance().listDebugLogs(offset, limit);
        long duration = System.currentTimeMillis() - startTime;
        AutosyncLogger.debug(getClass(), "listDebugLogs", "took: " + duration + " millis to fetch" +
                " debug logs, offset: " + offset + ", limit: " + limit);
        for (DebugLogRecord record : debugRecords)
            logEntries.add(record.toLogEntry());
        return logEntries;
    }

    /**
     * Use this method at anytime to determine if logging events will be recorded to the
     * local database.
     *
     * @return A bool value indicating if logging events are being recorded.
     */
    public final boolean isDebugLoggingEnabled() {
        return DatabaseManager.sharedInstance().isDebugLoggingEnabled();
    }

    /**
     * Each log call reads the local serial number at the time of the call and stores it with the
     * entry, exactly as DatabaseManager returns it.
     */
    public void logError(String callingClass, String callingMethod, long threadId, String category, String message) {
        DatabaseManager dbMan = DatabaseManager.sharedInstance();
        dbMan.logError(callingClass, callingMethod, threadId, dbMan.getLocalSerialNumber(), category, message);
    }

    public void logWarn(String callingClass, String callingMethod, long threadId, String category, String message) {
        DatabaseManager dbMan = DatabaseManager.sharedInstance();
        dbMan.logWarn(callingClass, callingMethod, threadId, dbMan.getLocalSerialNumber(), category, message);
    }

    public void logInfo(String callingClass, String callingMethod, long threadId, String category, String message) {
        DatabaseManager dbMan = DatabaseManager.sharedInstance();
        dbMan.logInfo(callingClass, callingMethod, threadId, dbMan.getLocalSerialNumber(), category, message);
    }

    public void logDebug(String callingClass, String callingMethod, long threadId, String category, String message) {
        DatabaseManager dbMan = DatabaseManager.sharedInstance();
        dbMan.logDebug(callingClass, callingMethod, threadId, dbMan.getLocalSerialNumber(), category, message);
    }



    /*****************************************************************************************
     * Lifecycle
     *****************************************************************************************/

    final Context appContext;
    /**
     * Package-visible. Device flows pause, release and resume it around each operation, and a sync
     * that downloads cookies reloads its credentials.
     */
    final DiscoveryManager discoveryManager;
    private final BluetoothStateMonitor bluetoothStateMonitor;
    private final SessionStore sessionStore;
    /**
     * volatile because it is set inside the synchronized requestSyncWithServer but cleared and
     * read without that lock, in the sync completion and in installDevice and flashFirmware.
     */
    private volatile TRSyncRequest activeSyncRequest;
    /**
     * Non-null from just before the first install step until the install's completion.
     * shouldAutosync skips while it is set.
     */
    private TRDeviceInstallRequest activeInstallRequest;
    /**
     * Set by flashFirmware and cleared only by completeFlash. While set, it blocks autosync and a
     * second flashFirmware call.
     */
    private TRDeviceFlashRequest activeFlashRequest;
    private TRLocationProvider locationProvider;
    /**
     * Guarded by the instance lock through isAuthorizationInProgress, beginAuthorization and
     * endAuthorization.
     */
    private boolean authorizationInProgress;

    /**
     * Keeps the application context instead of the one passed in. The discovery manager, Bluetooth
     * monitor and session store receive the context as passed.
     */
    private TRFramework(Context context) {
        this.appContext = context.getApplicationContext();
        this.discoveryManager = new DiscoveryManager(context);
        this.bluetoothStateMonitor = new BluetoothStateMonitor(context);
        this.sessionStore = new SessionStore(context);
    }

    /**
     * Static access to the session store. Returns null before initFramework and after
     * resetSharedFramework.
     */
    static SessionStore getSessionStore() {
        return sharedFramework != null ? sharedFramework.sessionStore : null;
    }

    /**
     * Invokes the delegate directly when already on the main looper. Otherwise it posts a runnable
     * that calls this method again on the main thread, where it takes the direct branch.
     * Exceptions from the delegate are caught and logged in either case, and a null delegate drops
     * the result.
     */
    private void postErrorDelegate(final TRError error, final TRErrorDelegate delegate) {
        if (delegate != null) {
            try {
                if (Looper.myLooper() == Looper.getMainLooper())
                    delegate.onComplete(error); // Invoke on same thread
                else { // We are not on the main thread so post to main thread
                    Handler handler = new Handler(Looper.getMainLooper());
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            postErrorDelegate(error, delegate);
                        }
                    };
                    handler.post(r);
                }
            } catch (Exception ex) {
                AutosyncLogger.logException(getClass(), "notifyErrorDelegate", ex);
            }
        }
    }

    /**
     * Same main-thread routing as postErrorDelegate, carrying the ping result and its elapsed
     * time.
     */
    private void postPingDelegate(
            final TRError error,
            final JSONObject jObject,
            final long duration,
            final TRPingDelegate delegate) {
        if (delegate != null) {
            try {
                if (Looper.myLooper() == Looper.getMainLooper())
                    delegate.onComplete(error, jObject, duration); // Invoke on same thread
                else { // We are not on the main thread so post to main thread
                    Handler handler = new Handler(Looper.getMainLooper());
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            postPingDelegate(error, jObject, duration, delegate);
                        }
                    };
                    handler.post(r);
                }
            } catch (Exception ex) {
                AutosyncLogger.logException(getClass(), "notifyErrorDelegate", ex);
            }
        }
    }

    /*****************************************************************************************
     * Private
     *****************************************************************************************/

    private static void notifyDeviceListDelegate(final ArrayList<TRDevice> devices, final TRError error, final TRDeviceListDelegate delegate) {
        // The static notify helpers run the delegate on the calling thread, skip a null delegate,
        // and log any exception it throws instead of rethrowing it.
        if (delegate != null) {
            try {
                delegate.onComplete(devices, error);
            } catch (Exception ex) {
                AutosyncLogger.logException(TRFramework.class, "notifyDeviceListDelegate", ex);
            }
        }
    }

    private static void notifyDeviceNameListDelegate(final ArrayList<TRDeviceName> deviceNames, final TRDeviceNameListDelegate delegate) {
        if (delegate != null) {
            try {
                delegate.onComplete(deviceNames);
            } catch (Exception ex) {
                AutosyncLogger.logException(TRFramework.class, "notifyDeviceNameListDelegate", ex);
            }
        }
    }

    private static void notifyFirmwareSetListDelegate(final ArrayList<TRFirmwareSet> firmwareSets, final TRFirmwareSetDelegate delegate) {
        if (delegate != null) {
            try {
                delegate.onComplete(firmwareSets);
            } catch (Exception ex) {
                AutosyncLogger.logException(TRFramework.class, "notifyFirmwareSetListDelegate", ex);
            }
        }
    }

    private void notifyOwnerListDelegate(final ArrayList<TROwner> maybeOwnerList, final TRError maybeError,
                                         final TROwnerListDelegate delegate) {
        if (delegate != null) {
            try {
                delegate.onComplete(maybeOwnerList, maybeError);
            } catch (Exception ex) {
                AutosyncLogger.logException(getClass(), "notifyOwnerListDelegate", ex);
            }
        }
    }

    private void notifyLongDelegate(final Long maybeLong, final TRError maybeError, final TRLongDelegate delegate) {
        if (delegate != null) {
            try {
                delegate.onComplete(maybeLong, maybeError);
            } catch (Exception ex) {
                AutosyncLogger.logException(getClass(), "notifyLongDelegate", ex);
            }
        }
    }

    /**
     * Builds a fresh config on every call from the current settings, so each device operation gets
     * a snapshot taken when it starts. The BTLE message timeout is not part of it.
     */
    DiscoveryConfig createDiscoveryConfig() {
        DiscoveryConfig discoveryConfig = new DiscoveryConfig(TRFramework.this.appContext);
        discoveryConfig.commSetupTimeout = TRFramework.this.getBrokerCommSetupTimeout();
        discoveryConfig.connectTimeout = TRFramework.this.getBrokerConnectTimeout();
        discoveryConfig.connectAttempts = TRFramework.this.getBrokerConnectAttempts();
        discoveryConfig.locationProvider = TRFramework.this.getLocationProvider();
        discoveryConfig.postConnectSleepTime = TRFramework.this.getBrokerPostConnectSleepTime();
        discoveryConfig.invalidFrameAckLimit = TRFramework.this.getInvalidFrameAckLimit();
        return discoveryConfig;
    }

    /**
     * Returns true only when fine or coarse location is granted and the system location mode is
     * not off. Example: coarse granted, fine denied and location on gives true; both granted with
     * location off gives false.
     */
    public static boolean checkScanningLocationRequirements(Context context) {
        // Is fine location allowed?
        boolean isFineLocationAllowed = hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        AutosyncLogger.debug(TRFramework.class, "scanningRequiresLocationPermission", "App allows fine location: " + (isFineLocationAllowed ? "yes" : "no") + " at app startup.");
        // Is coarse location allowed?
        boolean isCoarseLocationAllowed = hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        AutosyncLogger.debug(TRFramework.class, "scanningRequiresLocationPermission", "App allows coarse location: " + (!isCoarseLocationAllowed ? "no" : "yes") + " at app startup.");
        // True if we allow either fine or coarse
        boolean isOneOrMoreAllowed = isFineLocationAllowed || isCoarseLocationAllowed;
        // Are device location services enabled?
        boolean areLocationServicesEnabled = isLocationServicesEnabled(context);
        return isOneOrMoreAllowed && areLocationServicesEnabled;
    }

    private static boolean hasPermission(Context context, String permission) {
        int result = ContextCompat.checkSelfPermission(context, permission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Any exception while reading LOCATION_MODE, such as a missing setting, is logged as a warning
     * and treated as location off.
     */
    private static boolean isLocationServicesEnabled(Context context) {
        try {
            int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Exception e) {
            AutosyncLogger.logWarning(TRFramework.class, "checkLocationServicesEnabled", e);
            return false;
        }
    }

    public final boolean isInstallerModeEnabled() {
        return DatabaseManager.sharedInstance().isInstallerModeEnabled();
    }

    public final String getInventoryUrl() {
        return DatabaseManager.sharedInstance().getInventoryUrl();
    }

    public final String getDefaultInventoryUrl() {
        // A fixed default; unlike getInventoryUrl, it is not read from the database.
        return "api.example";
    }

    public final void setInventoryUrl(String inventoryUrl) {
        DatabaseManager.sharedInstance().setInventoryUrl(inventoryUrl);
    }

    public final void readBrokerConfig(TRDevice broker, String dktUsername, TRReadBrokerConfigDelegate delegate) {

        // Installer mode is read from the database. Without it, the delegate gets an
        // invalid-operation error on the main thread and no device is contacted.
        if (!isInstallerModeEnabled()) {
            notifyReadBrokerConfigDelegate(delegate, null, TRError.invalidOperation("readBrokerConfig", "Only DKT keys are allowed to use this Api."));
            return;
        }
        // Same pattern as requestOpen: pause discovery, run the operation, release the broker,
        // notify the delegate, then resume discovery.
        discoveryManager.pauseDiscovery();
        DeviceOperations.readBrokerConfig(broker, createDiscoveryConfig(), dktUsername, (config, error) -> {
            discoveryManager.releaseDevice(broker);
            notifyReadBrokerConfigDelegate(delegate, config, error);
            discoveryManager.resumeDiscovery();
        });
    }

    public final void writeBrokerConfig(TRDevice broker, String dktUsername, TRBrokerConfig brokerConfig, TRErrorDelegate delegate) {
        if (!isInstallerModeEnabled()) {
            runErrorDelegate(delegate, TRError.invalidOperation("writeBrokerConfig", "Only DKT keys are allowed to use this Api."));
            return;
        }
        discoveryManager.pauseDiscovery();
        // On success, the entity is built from the config that was passed in, not from a
        // read-back, and it is saved before the delegate runs.
        DeviceOperations.writeBrokerConfig(broker, createDiscoveryConfig(), dktUsername, brokerConfig, (error) -> {
            discoveryManager.releaseDevice(broker);
            if (error == null) {
                DeviceEntity entity = DeviceEntity.fromBrokerConfig(brokerConfig);
                DatabaseManager.sharedInstance().saveEntity(DeviceEntity.class, entity);
            }
            runErrorDelegate(delegate, error);
            discoveryManager.resumeDiscovery();
        });
    }

    public final void listDeviceNames(TROwner owner, TRDeviceNameListDelegate delegate) {
        if (!isInstallerModeEnabled()) {
            // Without installer mode, the delegate runs synchronously with an empty list. With it,
            // the queries and the delegate call both run on a background thread from
            // ThreadRunner.runInBackground.
            notifyDeviceNameListDelegate(new ArrayList<>(), delegate);
        } else {
            ThreadRunner.runInBackground(() -> {
                ArrayList<DeviceRecord> devices = DatabaseManager.sharedInstance().listDeviceCredentials();
                // Maps each device name to its serial number. When two credentials share a name,
                // the later one in the list wins.
                HashMap<String, Long> deviceIds = new HashMap<>();
                for (DeviceRecord device : devices)
                    deviceIds.put(device.getDeviceName(), device.getSerialNumber());
                ArrayList<TRDeviceName> results = DatabaseManager.sharedInstance().listDeviceNames(owner);
                for (TRDeviceName result : results) {
                    result.setOwner(owner);
                    // Each name gets the owner passed in. A name with no matching credential gets
                    // a null serial number.
                    result.setSerialNumber(deviceIds.get(result.getDeviceName()));
                }
                notifyDeviceNameListDelegate(results, delegate);
            });
        }
    }

    /**
     * Same installer-mode split as listDeviceNames: an empty list delivered synchronously, or the
     * database query and delegate call on a background thread.
     */
    public final void listFirmwareSets(TRFirmwareSetDelegate delegate) {
        if (!isInstallerModeEnabled()) {
            notifyFirmwareSetListDelegate(new ArrayList<>(), delegate);
        } else {
            ThreadRunner.runInBackground(() -> {
                ArrayList<TRFirmwareSet> results = DatabaseManager.sharedInstance().listFirmwareSets();
                notifyFirmwareSetListDelegate(results, delegate);
            });
        }
    }

    public final void installDevice(TRDeviceInstallRequest installRequest, String dktUsername,
                              TRInstallProgressDelegate progressDelegate, TRInstallCompletionDelegate completionDelegate) {

        // The checks run in order: installer mode, database initialized, then no sync active. Only
        // the last two run after the request is prepared and the stopwatch started, and none of
        // these failures sets activeInstallRequest.
        if (!isInstallerModeEnabled()) {
            TRInstallCompletionDelegate.safeInvokeOnMainThread(completionDelegate, installRequest,
                    TRError.invalidOperation("installDevice", "Only DKT keys are allowed to use this Api."));
            return;
        }
        // request.state is not reset here. Each step skips itself when the state is declared after
        // its own stage in State. With the stages declared in step order, calling installDevice
        // again with a request that failed midway resumes at the step that failed.
        installRequest.dktUsername = dktUsername;
        installRequest.setCancelled(false);
        Stopwatch installWatch = new Stopwatch();
        installWatch.start();
        if (!DatabaseManager.sharedInstance().isInitialized()) {
            TRInstallCompletionDelegate.safeInvokeOnMainThread(completionDelegate, installRequest, new TRError(TRFrameworkError.TRFrameworkErrorApiNotInitialized));
        } else if (activeSyncRequest != null) {
            TRInstallCompletionDelegate.safeInvokeOnMainThread(completionDelegate, installRequest, new TRError(TRFrameworkError.TRFrameworkErrorSyncActive));
        } else {
            // Any running discovery is stopped before the first step.
            stopDiscovery();
            ArrayList<InstallStep> installSteps = new ArrayList<>();
            // The steps run strictly in this order, and each starts only after the previous one
            // reports success through its completion delegate.
            installSteps.add(this::programBroker);
            installSteps.add(this::transferInventory);
            installSteps.add(this::assignRoomOnServer);
            installSteps.add(this::assignModuleToProperty);
            installSteps.add(this::confirmAssignmentOnServer);
            installSteps.add(this::verifyInstall);
            installSteps.add(this::finalizeInstall);
            // Set just before the steps start. This also keeps autosync off for the whole install,
            // including the checks fired by requestOpen during verifyInstall.
            activeInstallRequest = installRequest;
            // The final callback logs the elapsed time, clears activeInstallRequest, and only then
            // posts the result to the main thread.
            runInstallSteps(installSteps, installRequest, progressDelegate, (request, error) -> {
                installWatch.stop();
                DeviceLog.debug(getClass(), "installDevice", "Install took " + installWatch.getElapsedMillis() + " Millis");
                activeInstallRequest = null;
                TRInstallCompletionDelegate.safeInvokeOnMainThread(completionDelegate, installRequest, error);
            });
        }
    }

    /**
     * Consumes the list from the front: each call removes one step, runs it, and recurses from
     * that step's completion. The cancel flag is checked only between successful steps. Example
     * with seven steps: cancel while step three runs and, if step three still succeeds, the result
     * is UserCancelled and steps four to seven never run. The list is emptied as it goes.
     */
    private void runInstallSteps(ArrayList<InstallStep> installSteps, TRDeviceInstallRequest installRequest, TRInstallProgressDelegate progressDelegate, TRInstallCompletionDelegate completionDelegate) {
        if (installSteps.size() == 0) {
            TRInstallCompletionDelegate.safeInvoke(completionDelegate, installRequest, null);
        } else {
            InstallStep.safeInvoke(installSteps.remove(0), installRequest, progressDelegate, (error) -> {
                if (error != null) {
                    TRInstallCompletionDelegate.safeInvoke(completionDelegate, installRequest, error);
                } else {
                    if (installRequest.isCancelled())
                        TRInstallCompletionDelegate.safeInvoke(completionDelegate, installRequest, new TRError(TRFrameworkError.TRFrameworkErrorUserCancelled));
                    else
                        runInstallSteps(installSteps, installRequest, progressDelegate, completionDelegate);
                }
            });
        }
    }

    public final void cancelInstall(TRDeviceInstallRequest installRequest) {
        // The flag stops the chain at the next step boundary. cancelRequest also asks
        // DeviceOperations to stop the device's current operation, and its callback only logs.
        installRequest.setCancelled(true);
        cancelRequest(installRequest.device, (device) -> {
            DeviceLog.debug(getClass(), "cancelInstall", "Device operation cancelled during install");
        });
    }

    /**
     * Steps are passed as method references. A step must call completionDelegate; if it never
     * does, runInstallSteps never continues and the install completion is never reached.
     */
    private interface InstallStep {
        void executeAction(TRDeviceInstallRequest installRequest,
                           TRInstallProgressDelegate progressDelegate,
                           TRErrorDelegate completionDelegate);

        /**
         * An exception thrown by a step is logged and, instead of propagating, reported to the
         * completion delegate as TRFrameworkErrorUndefined, so the install still completes.
         */
        static void safeInvoke(InstallStep instance,
                                TRDeviceInstallRequest installRequest,
                                TRInstallProgressDelegate progressDelegate,
                                TRErrorDelegate completionDelegate) {
            try {
                instance.executeAction(installRequest, progressDelegate, completionDelegate);
            } catch (Exception e) {
                DeviceLog.error(InstallStep.class, "safeInvoke", e);
                TRErrorDelegate.safeInvoke(completionDelegate, new TRError(TRFrameworkError.TRFrameworkErrorUndefined, e));
            }
        }
    }

    private void programBroker(TRDeviceInstallRequest request,
                               TRInstallProgressDelegate progressDelegate,
                               TRErrorDelegate delegate) {
        // Skipped with success when the request's state is already past ProgramBroker, which is
        // what lets a re-run resume.
        if (request.state.ordinal() > TRDeviceInstallRequest.State.ProgramBroker.ordinal()) {
            TRErrorDelegate.safeInvoke(delegate, null);
        } else {
            request.state = TRDeviceInstallRequest.State.ProgramBroker;
            TRInstallProgressDelegate.safeInvokeOnMainThread(progressDelegate, request);
            discoveryManager.pauseDiscovery();
            // The broker is programmed with the config built from the request. On success with a
            // non-null result, the returned config is saved as a device entity.
            DeviceOperations.programBroker(request.device, createDiscoveryConfig(), request.dktUsername, request.createBrokerConfig(), (brokerConfig, error) -> {
                discoveryManager.releaseDevice(request.device);
                if (error == null && brokerConfig != null) {
                    DeviceEntity entity = DeviceEntity.fromBrokerConfig(brokerConfig);
                    DatabaseManager.sharedInstance().saveEntity(DeviceEntity.class, entity);
                }
                // brokerConfig is stored even on failure, possibly as null. Later steps read
                // request.brokerConfig.serialNumber and deviceId.
                request.brokerConfig = brokerConfig;
                TRErrorDelegate.safeInvoke(delegate, error);
            });
        }
    }

    private void transferInventory(TRDeviceInstallRequest request,
                                   TRInstallProgressDelegate progressDelegate,
                                   TRErrorDelegate delegate) {
        if (request.state.ordinal() > TRDeviceInstallRequest.State.TransferInventory.ordinal()) {
            TRErrorDelegate.safeInvoke(delegate, null);
        } else {
            // inventoryTransferred is cleared before the request, so it is true only after a
            // transfer succeeds in this run.
            request.inventoryTransferred = false;
            request.state = TRDeviceInstallRequest.State.TransferInventory;
            TRInstallProgressDelegate.safeInvokeOnMainThread(progressDelegate, request);
            TRServer.sharedInstance().transferInventory(request.getConfigAfterProgram(), (error) -> {
                if (error != null) {
                    // An ignorable error becomes success so the install continues, but
                    // inventoryTransferred stays false to record that no transfer happened.
                    if (error.isIgnorableError())
                        error = null;
                    request.inventoryTransferred = false;
                } else {
                    request.inventoryTransferred = true;
                }
                TRErrorDelegate.safeInvoke(delegate, error);
            });
        }
    }

    /**
     * Runs an activity sync through the normal sync path, so it has the same rejections: an active
     * sync or an uninitialized database fails the calling step.
     */
    private void requestActivitySync(TRErrorDelegate delegate) {
        TRSyncRequest syncRequest = TRSyncRequest.requestWithSyncType(TRSyncType.TRSyncTypeActivity);
        syncRequest.setSyncCompletedCallback(delegate);
        requestSyncWithServer(syncRequest);
    }

    private void assignRoomOnServer(TRDeviceInstallRequest request,
                                    TRInstallProgressDelegate progressDelegate,
                                    TRErrorDelegate delegate) {
        if (request.state.ordinal() > TRDeviceInstallRequest.State.AssignRoomOnServer.ordinal()) {
            TRErrorDelegate.safeInvoke(delegate, null);
        } else {
            request.state = TRDeviceInstallRequest.State.AssignRoomOnServer;
            TRInstallProgressDelegate.safeInvokeOnMainThread(progressDelegate, request);
            // The entity built from the request is saved locally before the activity sync, and the
            // table is dumped for debugging. assignRoom runs only after the sync succeeds, and it
            // reports through this step's own delegate.
            DeviceEntity entity = DeviceEntity.fromInstallRequest(request);
            DatabaseManager.sharedInstance().saveEntity(DeviceEntity.class, entity);
            DatabaseManager.sharedInstance().dumpTable("tr_device_entity", "After Assignment");
            requestActivitySync((error) -> {
                if (error != null) {
                    TRErrorDelegate.safeInvoke(delegate, error);
                } else {
                    TRServer.sharedInstance().assignRoom(request.room.getId(), delegate);
                }
            });
        }
    }

    private void assignModuleToProperty(TRDeviceInstallRequest request,
                                        TRInstallProgressDelegate progressDelegate,
                                        TRErrorDelegate delegate) {
        if (request.state.ordinal() > TRDeviceInstallRequest.State.AssignModuleToProperty.ordinal()) {
            TRErrorDelegate.safeInvoke(delegate, null);
        } else {
            // remoteProgrammed is cleared up front and set true only after remote programming and
            // the system-code updates succeed.
            request.remoteProgrammed = false;
            request.state = TRDeviceInstallRequest.State.AssignModuleToProperty;
            TRInstallProgressDelegate.safeInvokeOnMainThread(progressDelegate, request);
            ModuleRecord module = DatabaseManager.sharedInstance().findModule(request.device.getSerialNumberAsLong());
            // With no module record for the device's serial, or a module that has no KMI frame or
            // KOP serial, the step ends with success and nothing is programmed.
            if (module == null) {
                TRErrorDelegate.safeInvoke(delegate, null);
            } else {
                byte[] kmiFrame = module.getKmiFrame();
                Long kopSerialNumber = module.getKopSerialNumber();
                if (kmiFrame == null || kmiFrame.length == 0 || kopSerialNumber == null) {
                    // Nothing to program, continue without error
                    TRErrorDelegate.safeInvoke(delegate, null);
                } else {
                    // Two device operations run in sequence: writing the module instructions, then
                    // remote programming once the expected KOP credential is found in the
                    // database.
                    DeviceOperations.writeModuleInstructions(request.device, createDiscoveryConfig(), request.dktUsername, kmiFrame, (error) -> {
                        if (error != null) {
                            TRErrorDelegate.safeInvoke(delegate, error);
                        } else {
                            // Get new credential KOP
                            DeviceRecord expectedKop = DatabaseManager.sharedInstance().findKopCredential(kopSerialNumber);
                            DeviceLog.debug(getClass(), "assignModuleToProperty", "Expected KOP: " + ObjectFormatter.toDebugString(expectedKop));
                            if (expectedKop == null) {
                                // Unable to get new credential KOP. Error out
                                TRErrorDelegate.safeInvoke(delegate, TRError.generalError("Remote Programming Failed"));
                            } else {
                                if (expectedKop.getCredentialData() == null) {
                                    TRErrorDelegate.safeInvoke(delegate, TRError.generalError("Remote Programming Failed"));
                                } else {
                                    // Temporarily take the original credential off of the device...
                                    DeviceRecord originalKop = request.device.getCredential();
                                    request.device.setCredential(expectedKop);
                                    // ... and replace it with the new credential KOP before doing
                                    // remote programming.
                                    request.device.setKopSerialNumber(kopSerialNumber);
                                    DeviceOperations.remoteProgram(request.device, createDiscoveryConfig(), request.dktUsername, (error2) -> {
                                        // Whether we failed or succeeded during remote programming,
                                        // we always restore the original credential
                                        request.device.setCredential(originalKop);
                                        if (error2 != null) {
                                            TRErrorDelegate.safeInvoke(delegate, error2);
                                        } else {
                                            SystemCode systemCode = request.device.systemCode;
                                            // The system code read from the device after remote
                                            // programming is logged as eight uppercase hex digits.
                                            DeviceLog.debug(getClass(), "assignModuleToProperty", String.format(Locale.US, "Broker System Code after Remote Program: %08X", systemCode.code));
                                            // Save the new system code of the device and room
                                            DatabaseManager.sharedInstance().updateDeviceSystemCode(request.device.systemCode,
                                                    request.brokerConfig.serialNumber);
                                            // The device, keyed by the broker config's serial
                                            // number, and the room both receive the new system
                                            // code.
                                            DatabaseManager.sharedInstance().updateRoomSystemCode(systemCode, request.room.getId());
                                            DatabaseManager.sharedInstance().dumpTable("tr_remote_programming_completion", "After remote program");
                                            request.remoteProgrammed = true;
                                            TRErrorDelegate.safeInvoke(delegate, null);
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    private void confirmAssignmentOnServer(TRDeviceInstallRequest request,
                                           TRInstallProgressDelegate progressDelegate,
                                           TRErrorDelegate delegate) {

        if (request.state.ordinal() > TRDeviceInstallRequest.State.ConfirmAssignmentOnServer.ordinal()) {
            TRErrorDelegate.safeInvoke(delegate, null);
        } else {
            // The device's system code is confirmed locally before any sync. authCookieCount is
            // reset to 0 and set to the device-credential count only after the server confirms, so
            // a failure leaves it at 0.
            DatabaseManager.sharedInstance().confirmDeviceSystemCode(request.device.systemCode,
                    request.brokerConfig.serialNumber);
            request.authCookieCount = 0;
            request.state = TRDeviceInstallRequest.State.ConfirmAssignmentOnServer;
            TRInstallProgressDelegate.safeInvokeOnMainThread(progressDelegate, request);
            requestActivitySync((error) -> {
                if (error != null) {
                    TRErrorDelegate.safeInvoke(delegate, error);
                } else {
                    TRServer.sharedInstance().confirmAssignment((error1) -> {
                        if (error1 == null) {
                            request.authCookieCount = DatabaseManager.sharedInstance().countCredentials(DeviceRecord.DEVICE);
                        }
                        TRErrorDelegate.safeInvoke(delegate, error1);
                    });
                }
            });
        }
    }

    private void verifyInstall(TRDeviceInstallRequest request,
                               TRInstallProgressDelegate progressDelegate,
                               TRErrorDelegate delegate) {
        // This step's stage is OpenLock. It swaps in the expected KDP credential, opens with the
        // RTC retry disabled, and restores the original credential in the callback whatever the
        // outcome.
        if (request.state.ordinal() > TRDeviceInstallRequest.State.OpenLock.ordinal()) {
            TRErrorDelegate.safeInvoke(delegate, null);
        } else {
            request.openAttempted = false;
            request.state = TRDeviceInstallRequest.State.OpenLock;
            TRInstallProgressDelegate.safeInvokeOnMainThread(progressDelegate, request);
            DeviceRecord expectedKdp = DatabaseManager.sharedInstance().findKdpCredential(request.brokerConfig.deviceId);
            DeviceLog.debug(getClass(), "verifyInstall", "Expected KDP: " + ObjectFormatter.toDebugString(expectedKdp));
            // A missing KDP, or one without credential data, ends the step with success and
            // openAttempted left false.
            if (expectedKdp == null || expectedKdp.getCredentialData() == null) {
                // No KDP. Nothing to do
                TRErrorDelegate.safeInvoke(delegate, null);
            } else {
                request.openAttempted = true;
                DeviceRecord originalCredential = request.device.getCredential();
                request.device.setCredential(expectedKdp);
                // Only the error is passed on; because didOpen is exactly error == null, success
                // here means the lock opened. requestOpen also resumes discovery and makes an
                // autosync check, which the active install blocks.
                requestOpen(request.device, request.dktUsername, false, (device, opened, error) -> {
                    request.device.setCredential(originalCredential);
                    TRErrorDelegate.safeInvoke(delegate, error);
                });
            }
        }
    }

    private void finalizeInstall(TRDeviceInstallRequest request,
                                 TRInstallProgressDelegate progressDelegate,
                                 TRErrorDelegate delegate) {

        if (request.state.ordinal() > TRDeviceInstallRequest.State.FinalizeInstall.ordinal()) {
            TRErrorDelegate.safeInvoke(delegate, null);
        } else {
            request.state = TRDeviceInstallRequest.State.FinalizeInstall;
            TRInstallProgressDelegate.safeInvokeOnMainThread(progressDelegate, request);
            // The result of this final activity sync becomes the install's result.
            requestActivitySync(delegate);
        }
    }

    /**
     * Unlike install, the state is reset to NotStarted, so a flash always begins with the prepare
     * phase. The checks run in order: installer mode, database initialized, no sync active, no
     * flash active.
     */
    public final void flashFirmware(TRDeviceFlashRequest flashRequest, String dktUsername,
                              TRFlashProgressDelegate progressDelegate, TRFlashCompletionDelegate completionDelegate) {

        if (!isInstallerModeEnabled()) {
            TRFlashCompletionDelegate.safeInvokeOnMainThread(completionDelegate, flashRequest,
                    TRError.invalidOperation("flashFirmware", "Only DKT keys are allowed to use this Api."));
            return;
        }
        flashRequest.dktUsername = dktUsername;
        flashRequest.setCancelled(false);
        Stopwatch flashWatch = new Stopwatch();
        flashWatch.start();
        flashRequest.state = TRDeviceFlashRequest.State.NotStarted;
        if (!DatabaseManager.sharedInstance().isInitialized()) {
            TRFlashCompletionDelegate.safeInvokeOnMainThread(completionDelegate, flashRequest,
                    new TRError(TRFrameworkError.TRFrameworkErrorApiNotInitialized));
        } else if (activeSyncRequest != null) {
            TRFlashCompletionDelegate.safeInvokeOnMainThread(completionDelegate, flashRequest,
                    new TRError(TRFrameworkError.TRFrameworkErrorSyncActive));
        } else if (activeFlashRequest != null) {
            TRFlashCompletionDelegate.safeInvokeOnMainThread(completionDelegate, flashRequest,
                    TRError.invalidOperation("flashFirmware", "A flash is already in progress"));
        } else {
            // Discovery is stopped and the request is claimed as active before the three phases:
            // prepare, flash images, finish. An error from any phase, or a cancel seen after it,
            // goes to completeFlash, the only place that clears activeFlashRequest.
            stopDiscovery();
            activeFlashRequest = flashRequest;
            prepareToFlash(flashRequest, progressDelegate, (error) -> {
                if (error != null) {
                    completeFlash(completionDelegate, flashRequest, error);
                } else if (flashRequest.isCancelled()) {
                    completeFlash(completionDelegate, flashRequest, new TRError(TRFrameworkError.TRFrameworkErrorUserCancelled));
                } else {
                    flashImages(flashRequest, progressDelegate, (error1) -> {
                        if (error1 != null) {
                            completeFlash(completionDelegate, flashRequest, error1);
                        } else if (flashRequest.isCancelled()) {
                            completeFlash(completionDelegate, flashRequest, new TRError(TRFrameworkError.TRFrameworkErrorUserCancelled));
                        } else {
                            finishFlash(flashRequest, progressDelegate, (error2) -> {
                                if (error2 != null) {
                                    completeFlash(completionDelegate, flashRequest, error2);
                                } else if (flashRequest.isCancelled()) {
                                    completeFlash(completionDelegate, flashRequest, new TRError(TRFrameworkError.TRFrameworkErrorUserCancelled));
                                } else {
                                    completeFlash(completionDelegate, flashRequest, null);
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    private void completeFlash(TRFlashCompletionDelegate completionDelegate, TRDeviceFlashRequest request, TRError error) {
        // Clears the active flash before posting the result, so the completion handler can start
        // another flash.
        activeFlashRequest = null;
        TRFlashCompletionDelegate.safeInvokeOnMainThread(completionDelegate, request, error);
    }

    public final void cancelFlash(TRDeviceFlashRequest request) {
        // Same two-part cancel as cancelInstall. The flag is checked after each phase and inside
        // the callbacks of flashNextImage and finishFlash.
        request.setCancelled(true);
        cancelRequest(request.device, (device) -> {
            DeviceLog.debug(getClass(), "cancelFlash", "Device operation cancelled during flash");
        });
    }

    private void prepareToFlash(TRDeviceFlashRequest request,
                                TRFlashProgressDelegate progressDelegate,
                                TRErrorDelegate delegate) {
        request.state = TRDeviceFlashRequest.State.Prepare;
        TRFlashProgressDelegate.safeInvokeOnMainThread(progressDelegate, request);
        // Reads the device's firmware config and derives the images to flash from it. Only on
        // success is imageProgress rebuilt, with one entry per image in getImagesToFlash order;
        // the error, if any, is passed on.
        DeviceOperations.readFirmwareConfig(request.device, createDiscoveryConfig(), request.dktUsername, (firmwareConfig, error) -> {
            if (error == null && firmwareConfig != null) {
                request.setFirmwareConfig(firmwareConfig);
                ArrayList<TRFirmwareImage> images = request.getImagesToFlash();
                DeviceLog.debug(getClass(), "prepareToFlash", "There are " + images.size() + " sets of firmware to flash.");
                for (int index = 0; index < images.size(); index++) {
                    TRFirmwareImage image = images.get(index);
                    DeviceLog.debug(getClass(), "prepareToFlash", index + ": " + image.getVersionName());
                }
                request.imageProgress.clear();
                for (TRFirmwareImage image : images) {
                    TRFlashImageProgress progress = new TRFlashImageProgress(image);
                    request.imageProgress.add(progress);
                }
            }
            TRErrorDelegate.safeInvoke(delegate, error);
        });
    }

    private void flashImages(TRDeviceFlashRequest request,
                             TRFlashProgressDelegate progressDelegate,
                             TRErrorDelegate delegate) {
        request.state = TRDeviceFlashRequest.State.FlashImages;
        TRFlashProgressDelegate.safeInvokeOnMainThread(progressDelegate, request);
        // The image index restarts at 0, so flashNextImage walks imageProgress from its first
        // entry.
        request.imageIndex = 0;
        flashNextImage(request, progressDelegate, delegate);
    }

    private void flashNextImage(TRDeviceFlashRequest request, TRFlashProgressDelegate progressDelegate,
                                TRErrorDelegate delegate) {
        // For each image: transmit the blocks, wait for the device to reappear, then read its
        // version; on a match, increment the index and recurse. Reaching the end of imageProgress
        // reports success, and so does an empty list.
        if (request.imageIndex >= request.imageProgress.size()) {
            TRErrorDelegate.safeInvoke(delegate, null);
        } else {
            TRFlashImageProgress imageProgress = request.imageProgress.get(request.imageIndex);
            imageProgress.state = TRFlashImageProgress.State.Transmit;
            imageProgress.transmitWatch.start();
            imageProgress.totalWatch.start();
            TRFlashProgressDelegate.safeInvokeOnMainThread(progressDelegate, request);
            // The blocks for this image come from the database and are passed unchanged to
            // flashImage.
            ArrayList blocks = DatabaseManager.sharedInstance().listFirmwareBlocks(imageProgress.image);
            DeviceOperations.flashImage(request.device, createDiscoveryConfig(), request.dktUsername, blocks, (progress, total) -> {
                // Float division gives the fraction done; for example, 50 of 200 blocks gives
                // 0.25. Each update is posted to the main thread.
                imageProgress.progress = (float)progress / (float)total;
                TRFlashProgressDelegate.safeInvokeOnMainThread(progressDelegate, request);
            }, (error) -> {
                imageProgress.transmitWatch.stop();
                if (error != null) {
                    TRErrorDelegate.safeInvoke(delegate, error);
                } else if (request.isCancelled()) {
                    TRErrorDelegate.safeInvoke(delegate, new TRError(TRFrameworkError.TRFrameworkErrorUserCancelled));
                } else {
                    imageProgress.state = TRFlashImageProgress.State.WaitForReboot;
                    imageProgress.rebootWatch.start();
                    TRFlashProgressDelegate.safeInvokeOnMainThread(progressDelegate, request);
                    // The device has to be found again by a fresh scan after the transmit before
                    // its version is read.
                    scanForFlashedDevice(request.device, request.postFlashDelay, request.scanTimeout, (error1) -> {
                        imageProgress.rebootWatch.stop();
                        if (error1 != null) {
                            TRErrorDelegate.safeInvoke(delegate, error1);
                        } else if (request.isCancelled()) {
                            TRErrorDelegate.safeInvoke(delegate, new TRError(TRFrameworkError.TRFrameworkErrorUserCancelled));
                        } else {
                            imageProgress.state = TRFlashImageProgress.State.Verify;
                            imageProgress.verifyWatch.start();
                            TRFlashProgressDelegate.safeInvokeOnMainThread(progressDelegate, request);
                            DeviceOperations.readFirmwareVersion(request.device, createDiscoveryConfig(), request.dktUsername, imageProgress.image.version.getComponentType(), (version, error2) -> {
                                imageProgress.verifyWatch.stop();
                                imageProgress.totalWatch.stop();
                                if (error2 != null) {
                                    TRErrorDelegate.safeInvoke(delegate, error2);
                                } else if (request.isCancelled()) {
                                    TRErrorDelegate.safeInvoke(delegate, new TRError(TRFrameworkError.TRFrameworkErrorUserCancelled));
                                } else {
                                    DeviceLog.debug(getClass(), "flashOneImage", "Version Check: "+version.getShortName()+", Expected: "+imageProgress.image.getVersionName());
                                    // Only major and minor are compared; no other field of the
                                    // version is checked. A mismatch ends the flash with
                                    // TRFrameworkErrorPostFlashDiscoveryFailed.
                                    if (version.getMajor() == imageProgress.image.version.getMajor() &&
                                            version.getMinor() == imageProgress.image.version.getMinor()) {
                                        imageProgress.state = TRFlashImageProgress.State.Complete;
                                        TRFlashProgressDelegate.safeInvokeOnMainThread(progressDelegate, request);
                                        request.imageIndex++;
                                        flashNextImage(request, progressDelegate, delegate);
                                    } else {
                                        TRErrorDelegate.safeInvoke(delegate, new TRError(TRFrameworkError.TRFrameworkErrorPostFlashDiscoveryFailed));
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    private void finishFlash(TRDeviceFlashRequest request,
                             TRFlashProgressDelegate progressDelegate,
                             TRErrorDelegate delegate) {
        request.state = TRDeviceFlashRequest.State.Finish;
        TRFlashProgressDelegate.safeInvokeOnMainThread(progressDelegate, request);
        // Sends the completion command with a null argument, then re-reads the firmware config.
        // Both steps check the cancel flag before going on.
        DeviceOperations.completeFirmwareUpdate(request.device, createDiscoveryConfig(), request.dktUsername, null, (error) -> {
            if (error != null) {
                TRErrorDelegate.safeInvoke(delegate, error);
            } else if (request.isCancelled()) {
                TRErrorDelegate.safeInvoke(delegate, new TRError(TRFrameworkError.TRFrameworkErrorUserCancelled));
            } else {
                DeviceOperations.readFirmwareConfig(request.device, createDiscoveryConfig(), request.dktUsername, (firmwareConfig, error1) -> {
                    if (error1 != null) {
                        TRErrorDelegate.safeInvoke(delegate, error1);
                    } else if (request.isCancelled()) {
                        TRErrorDelegate.safeInvoke(delegate, new TRError(TRFrameworkError.TRFrameworkErrorUserCancelled));
                    } else {
                        // A null config still completes the flash, but nothing is saved to the
                        // database.
                        if (firmwareConfig != null) {
                            DeviceEntity entity = DeviceEntity.fromFlashedConfig(firmwareConfig);
                            DatabaseManager.sharedInstance().saveEntity(DeviceEntity.class, entity);
                            // Update the stored device record
                            DatabaseManager.sharedInstance().updateDeviceRecord(request.device.systemCode);
                        }
                        request.state = TRDeviceFlashRequest.State.Complete;
                        TRFlashProgressDelegate.safeInvokeOnMainThread(progressDelegate, request);
                        TRErrorDelegate.safeInvoke(delegate, null);
                    }
                });
            }
        });
    }

    /**
     * Both timer names are fixed, so only one post-flash scan's timers can be tracked at a time.
     */
    private void stopFlashTimers() {
        UUTimer.cancel("FlashFirmware_PostScanTimer");
        UUTimer.cancel("FlashFirmware_PostDiscoveryDelay");
    }

    private void scanForFlashedDevice(
            final TRDevice device,
            final long postFlashDelay,
            final long scanTimeout,
            final TRErrorDelegate delegate
    ) {
        // A fresh discovery request with no connect or authenticate delegates; only its
        // nearby-device updates and its errors matter here.
        TRDiscoveryRequest discoveryRequest = TRDiscoveryRequest.discoveryRequest();
        discoveryRequest.setDeviceShouldConnectDelegate(null);
        discoveryRequest.setDeviceShouldAuthenticateDelegate(null);
        discoveryRequest.setDelegate(new TRDiscoveryRequest.TRDiscoveryDelegate() {
            @Override
            public void discoveryStarted() {}

            @Override
            public void discoveryEnded() {}

            @Override
            public void discoveryError(boolean hasDevices, TRError error) {
                stopDiscovery();
                stopFlashTimers();
                TRErrorDelegate.safeInvoke(delegate, error);
            }

            @Override
            public void nearbyDevicesChanged(ArrayList<TRDevice> devices) {
                for (TRDevice nearbyDevice : devices) {
                    // The device is matched by serial number. The first match stops discovery,
                    // cancels the scan timeout, and then waits postFlashDelay before reporting
                    // success.
                    if (ObjectFormatter.areEqual(nearbyDevice.getSerialNumber(), device.getSerialNumber())) {
                        stopDiscovery();
                        stopFlashTimers();
                        DeviceLog.debug(getClass(), "scanForDevice", "Sleeping for "+postFlashDelay+" millis after broker beacon'd after flashing");
                        UUTimer.start("FlashFirmware_PostDiscoveryDelay", postFlashDelay, null, (uuTimer, object) -> {
                            stopFlashTimers();
                            TRErrorDelegate.safeInvoke(delegate, null);
                        });
                        break;
                    }
                }
            }
        });
        // The scan timeout starts before discovery does. If the device never appears, the scan
        // fails with TRFrameworkErrorPostFlashDiscoveryFailed after scanTimeout.
        UUTimer.start("FlashFirmware_PostScanTimer", scanTimeout, null, (timer, state) -> {
            stopDiscovery();
            stopFlashTimers();
            TRErrorDelegate.safeInvoke(delegate, new TRError(TRFrameworkError.TRFrameworkErrorPostFlashDiscoveryFailed));
        });
        // Goes through startDiscovery, which also attaches autosync hooks; the active flash makes
        // them do nothing.
        startDiscovery(discoveryRequest);
    }




    /*****************************************************************************************
     * DataTypes
     *****************************************************************************************/

    public interface TRDeviceListDelegate {
        void onComplete(ArrayList<TRDevice> deviceList, TRError maybeError);
    }

    public interface TRDeviceNameListDelegate {
        void onComplete(ArrayList<TRDeviceName> deviceNameList);
    }

    public interface TRFirmwareSetDelegate {
        void onComplete(ArrayList<TRFirmwareSet> firmwareSets);
    }

    public interface TROwnerListDelegate {
        void onComplete(ArrayList<TROwner> ownerList, TRError maybeError);
    }

    public interface TRLongDelegate {
        void onComplete(Long value, TRError maybeError);
    }

    public interface TRPingDelegate {
        void onComplete(TRError maybeError, JSONObject jObject, long duration);
    }

    public interface TRErrorDelegate {
        void onComplete(TRError maybeError);

        /**
         * Exceptions thrown by the delegate are logged through DeviceLog and not rethrown; this
         * includes the NullPointerException from a null instance.
         */
        static void safeInvoke(TRErrorDelegate instance, TRError error) {
            try {
                instance.onComplete(error);
            } catch (Exception e) {
                DeviceLog.error(TRErrorDelegate.class, "safeInvoke", e);
            }
        }
    }

    public interface TRDeviceDelegate {
        void onComplete(TRDevice device);
    }

    public interface TRDeviceActionDelegate {
        void onComplete(TRDevice device, boolean didOpen, TRError maybeError);
    }

    public interface TRReadBrokerConfigDelegate {
        void onComplete(TRBrokerConfig brokerConfig, TRError maybeError);
    }

    public interface TRInstallProgressDelegate {
        void onInstallProgress(TRDeviceInstallRequest request);

        /**
         * Posts the progress call to the main thread through ThreadRunner.
         */
        static void safeInvokeOnMainThread(TRInstallProgressDelegate instance, TRDeviceInstallRequest request) {
            ThreadRunner.runOnMainThread(() -> instance.onInstallProgress(request));
        }
    }

    public interface TRInstallCompletionDelegate {
        void onInstallComplete(TRDeviceInstallRequest request, TRError maybeError);

        /**
         * Used for results that leave the framework; runInstallSteps uses safeInvoke on the
         * current thread instead.
         */
        static void safeInvokeOnMainThread(TRInstallCompletionDelegate instance, TRDeviceInstallRequest request, TRError maybeError) {
            ThreadRunner.runOnMainThread(() -> instance.onInstallComplete(request, maybeError));
        }

        /**
         * Calls the delegate on the current thread and logs any exception instead of letting it
         * escape into a step's callback.
         */
        static void safeInvoke(TRInstallCompletionDelegate instance, TRDeviceInstallRequest request, TRError maybeError) {
            try {
                instance.onInstallComplete(request, maybeError);
            } catch (Exception e) {
                DeviceLog.error(TRInstallProgressDelegate.class, "safeInvoke", e);
            }
        }
    }

    public interface TRFlashProgressDelegate {
        void onFlashProgress(TRDeviceFlashRequest request);

        static void safeInvokeOnMainThread(TRFlashProgressDelegate instance, TRDeviceFlashRequest request) {
            ThreadRunner.runOnMainThread(() -> instance.onFlashProgress(request));
        }
    }

    public interface TRFlashCompletionDelegate {
        void onFlashComplete(TRDeviceFlashRequest request, TRError maybeError);

        static void safeInvokeOnMainThread(TRFlashCompletionDelegate instance, TRDeviceFlashRequest request, TRError maybeError) {
            ThreadRunner.runOnMainThread(() -> instance.onFlashComplete(request, maybeError));
        }
    }

    /**
     * Passed to initFramework. A null autosyncEnabled means no change to the stored setting.
     */
    public static class InitOptions {
        private Boolean autosyncEnabled;

        public Boolean getAutosyncEnabled () {
            return this.autosyncEnabled;
        }

        public void setAutosyncEnabled (Boolean autosyncEnabled) {
            this.autosyncEnabled = autosyncEnabled;
        }
    }

    /**
     * An inner class rather than a static one, so deliverResult can reach postErrorDelegate.
     * compute runs on the worker thread, and any exception becomes TRFrameworkErrorUndefined.
     * onPostExecute runs on the main thread, so postErrorDelegate invokes the delegate directly.
     */
    abstract class ErrorAsyncTask extends AsyncTask {
        private TRErrorDelegate errorDelegate;

        @Override
        protected Object doInBackground(Object[] objects) {
            return runTask((TRErrorDelegate[])objects);
        }

        @Override
        protected void onPostExecute(Object obj) {
            deliverResult((TRError) obj);
        }

        protected TRError runTask(TRErrorDelegate... errorDelegates) {
            // Only the first argument given to execute is used, so execute needs at least one
            // element; a null element simply means no delegate is called.
            errorDelegate = errorDelegates[0];
            TRError maybeError;
            try {
                maybeError = compute();
            } catch (Exception ex) {
                AutosyncLogger.logException(getClass(), "doInBackground", ex);
                maybeError = new TRError(TRFrameworkError.TRFrameworkErrorUndefined, ex);
            }
            return maybeError;
        }

        protected void deliverResult(TRError maybeError) {
            postErrorDelegate(maybeError, errorDelegate);
        }

        protected abstract TRError compute();
    }

    /**
     * Static, so it uses the static notify helper. The error passed to the delegate is always
     * null, and an exception in compute shows up as a null list.
     */
    abstract static class DeviceListAsyncTask extends AsyncTask {
        private TRDeviceListDelegate deviceListDelegate;

        @Override
        protected Object doInBackground(Object[] objects) {
            return runTask((TRDeviceListDelegate[])objects);
        }

        @Override
        protected void onPostExecute(Object obj) {
            deliverResult((ArrayList<TRDevice>)obj);
        }

        protected ArrayList<TRDevice> runTask(TRDeviceListDelegate... deviceListDelegates) {
            deviceListDelegate = deviceListDelegates[0];
            ArrayList<TRDevice> results;
            try {
                results = compute();
            } catch (Exception ex) {
                AutosyncLogger.logException(getClass(), "doInBackground", ex);
                results = null;
            }
            return results;
        }

        protected void deliverResult(ArrayList<TRDevice> results) {
            notifyDeviceListDelegate(results, null, deviceListDelegate);
        }

        protected abstract ArrayList<TRDevice> compute();
    }

    /**
     * An inner class like ErrorAsyncTask, because notifyLongDelegate is an instance method. An
     * exception in compute becomes a pair of a null value and TRFrameworkErrorUndefined.
     */
    abstract class LongAsyncTask extends AsyncTask {
        private TRLongDelegate longDelegate;

        @Override
        protected Object doInBackground(Object[] objects) {
            return runTask((TRLongDelegate[])objects);
        }

        @Override
        protected void onPostExecute(Object obj) {
            deliverResult((Pair<Long, TRError>) obj);
        }

        protected Pair<Long, TRError> runTask(TRLongDelegate... longDelegates) {
            longDelegate = longDelegates[0];
            Pair<Long, TRError> result;
            try {
                result = compute();
            } catch (Exception ex) {
                AutosyncLogger.logException(getClass(), "doInBackground", ex);
                TRError maybeError = new TRError(TRFrameworkError.TRFrameworkErrorUndefined, ex);
                result = new Pair<Long, TRError>(null, maybeError);
            }
            return result;
        }

        protected void deliverResult(Pair<Long, TRError> result) {
            // A null pair from compute is delivered as a null value with a null error.
            if (result != null)
                notifyLongDelegate(result.first, result.second, longDelegate);
            else
                notifyLongDelegate(null, null, longDelegate);
        }

        protected abstract Pair<Long, TRError> compute();
    }
}
