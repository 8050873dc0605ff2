/*
 * Drives the shared TRFramework through its asynchronous API against an in-process TRServer
 * account and DiscoveryManager locks under Robolectric. setUp resets all three, issues an account
 * for CODE and PIN, and initialises with a password. tearDown stops discovery, waits out any sync
 * and expects a clean reset. Callback results are caught in small arrays or lists and awaited
 * while the main looper is idled. The tests cover init and reset, persisted settings,
 * authorization, sync, listing keys, discovery, opening, local device info, metadata, the debug
 * log, and installer-only calls.
 */
package com.brivono.fs.trframework;

import static com.brivono.fs.trframework.TRFrameworkError.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class TRFrameworkTest {
    /**
     * CODE and PIN must match what setUp issues, or authorization is refused. URL is what ping
     * later echoes back.
     */
    static final String CODE = "MFRGGZDFMZTWQ2LK", PIN = "1234", URL = "http://127.0.0.1/sync";
    private final Application app = RuntimeEnvironment.getApplication();
    private TRFramework fw;
    private TRServer.Account account;

    /** Idles the main looper until done, for at most 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms and idles the main looper each round, so work posted to the main thread
        // runs. It fails with "timed out" once 10000 ms have passed.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** What the operation reports to its error delegate. */
    static TRError call(Consumer<TRFramework.TRErrorDelegate> operation) throws InterruptedException {
        // r[1] marks that the delegate ran, because success reports a null error and r[0] alone
        // could not tell that apart from no call yet.
        Object[] r = new Object[2];
        operation.accept(e -> {
            r[0] = e;
            r[1] = true;
        });
        await(() -> r[1] != null);
        return (TRError) r[0];
    }

    static TRError sync(TRFramework fw) throws InterruptedException {
        return call(d -> {
            // A full sync whose completion goes to the error delegate, so sync returns null on
            // success.
            TRSyncRequest request = TRSyncRequest.requestWithSyncType(TRSyncType.TRSyncTypeFull);
            request.setSyncCompletedCallback(d);
            fw.requestSyncWithServer(request);
        });
    }

    static void bluetoothOn(Application app) {
        // Switches Robolectric's adapter on through its shadow; until then discovery reports
        // Bluetooth as off.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setState(BluetoothAdapter.STATE_ON);
    }

    @Before
    public void setUp() {
        TRFramework.resetSharedFramework(app);
        TRServer.reset();
        DiscoveryManager.NEARBY.clear();
        account = TRServer.issue(CODE, PIN, new OwnerRecord(7, "Hotel"));
        // The restart tests rely on this password: opening again with "secret" works and a wrong
        // one fails.
        assertNull(TRFramework.initFramework(app, "secret"));
        fw = TRFramework.sharedInstance();
    }

    @After
    public void tearDown() throws Exception {
        // Stopping discovery and waiting for any active sync before reset keeps one test's
        // background work from reaching the next.
        fw.stopDiscovery();
        await(() -> fw.getActiveSyncRequest() == null);
        assertNull(TRFramework.resetSharedFramework(app));
    }

    private void authorize() throws Exception {
        assertNull(call(d -> fw.setAuthorizationCode(CODE, URL, PIN, d)));
        // Also waits for the sync that authorization starts, so tests see the granted keys;
        // authorize_ shows that sync as the account's first.
        await(() -> account.syncs > 0 && fw.getActiveSyncRequest() == null);
    }

    /** As if the app started again. */
    private void restart() {
        // Clears only the static instance, so the next initFramework reads stored data. This is
        // how settingsKept and initAndReset imitate a fresh start.
        ReflectionHelpers.setStaticField(TRFramework.class, "sharedFramework", null);
    }

    private long count() throws Exception {
        Long[] n = new Long[1];
        // The count arrives through a callback; the boxed Long stays null until then.
        fw.countAuthorizedDevices((value, e) -> n[0] = value);
        await(() -> n[0] != null);
        return n[0];
    }

    private List<String> serials(long offset, long limit) throws Exception {
        List<String> serials = new ArrayList<>();
        boolean[] done = new boolean[1];
        // The tests pass -1, -1 to get every key and 1, 1 to get a single page.
        fw.listAuthorizedDevices(offset, limit, (devices, e) -> {
            devices.forEach(d -> serials.add(d.getSerialNumber()));
            done[0] = true;
        });
        await(() -> done[0]);
        return serials;
    }

    private static TRDevice device(DiscoveryManager.Lock lock) {
        TRDevice device = new TRDevice();
        // Builds a TRDevice for a placed lock straight from its serial and system code, without
        // discovery, so tests can reach locks the account holds no key for.
        device.update(String.valueOf(lock.serial), null, lock.systemCode);
        return device;
    }

    private TRError open(TRDevice device) throws Exception {
        Object[] r = new Object[2];
        fw.requestOpen(device, "guest", (d, opened, e) -> {
            r[0] = e;
            r[1] = opened;
        });
        await(() -> r[1] != null);
        // The callback must agree with itself: opened is true exactly when the error is null.
        assertEquals(r[0] == null, r[1]);
        return (TRError) r[0];
    }

    @Test
    public void initAndReset() throws Exception {
        // A second init while an instance exists is an invalid operation. After restart, a wrong
        // password fails with a database error and leaves no instance, while the right one works.
        // After a reset, a new password is accepted.
        assertEquals(TRFrameworkErrorInvalidOperation, TRFramework.initFramework(app, "secret").code);
        restart();
        assertEquals(TRFrameworkErrorDatabase, TRFramework.initFramework(app, "wrong").code);
        assertNull(TRFramework.sharedInstance());
        assertNull(TRFramework.initFramework(app, "secret"));
        assertNull(TRFramework.resetSharedFramework(app));
        assertNull(TRFramework.sharedInstance());
        assertNull(TRFramework.initFramework(app, "new password"));
        fw = TRFramework.sharedInstance();
    }

    @Test
    public void settingsKept() throws Exception {
        assertEquals(1440, fw.getCredentialSyncFrequency());
        assertEquals(10, fw.getNoDeviceOnScanSyncDelay());
        assertTrue(fw.isAutosyncEnabled());
        fw.setSyncTimeoutInterval(45000);
        fw.setBluetoothTimeoutInterval(7000);
        fw.setBrokerConnectAttempts(5);
        fw.setCredentialSyncFrequency(60);
        // Restarting and initialising again checks that the values set above were stored. The init
        // options' autosync false overrides the stored default of true.
        restart();
        TRFramework.InitOptions options = new TRFramework.InitOptions();
        options.setAutosyncEnabled(false);
        assertNull(TRFramework.initFramework(app, "secret", options));
        fw = TRFramework.sharedInstance();
        assertEquals(45000, fw.getSyncTimeoutInterval());
        // The Bluetooth timeout set above is read back through getBrokerCommSetupTimeout.
        assertEquals(7000, fw.getBrokerCommSetupTimeout());
        assertEquals(5, fw.getBrokerConnectAttempts());
        assertEquals(60, fw.getCredentialSyncFrequency());
        assertFalse(fw.isAutosyncEnabled());
    }

    @Test
    public void authorize_refusesEmptyOrUnknownCodesAndSyncsOnSuccess() throws Exception {
        // An empty code, an empty PIN and a null URL are rejected as invalid parameters. A wrong
        // PIN gets as far as the server and is refused as not authorized. None of these four calls
        // syncs.
        assertEquals(TRFrameworkErrorInvalidParameter, call(d -> fw.setAuthorizationCode("", URL, PIN, d)).code);
        assertEquals(TRFrameworkErrorInvalidParameter, call(d -> fw.setAuthorizationCode(CODE, URL, "", d)).code);
        assertEquals(TRFrameworkErrorInvalidParameter, call(d -> fw.setAuthorizationCode(CODE, null, PIN, d)).code);
        assertEquals(TRFrameworkErrorNotAuthorized, call(d -> fw.setAuthorizationCode(CODE, URL, "9999", d)).code);
        assertEquals(0, account.syncs);
        authorize();
        assertEquals(1, account.syncs);
        // Authorizing an already authorized framework is refused.
        assertEquals(TRFrameworkErrorAlreadyAuthorized, call(d -> fw.setAuthorizationCode(CODE, URL, PIN, d)).code);
    }

    @Test
    public void removeCredentialsThenAuthorizations() throws Exception {
        account.grant(DeviceRecord.DEVICE, 5001, "Room 101");
        authorize();
        assertEquals(1, count());
        // Removing credentials empties the key count but keeps the phone's own serial; removing
        // authorizations also clears the serial.
        assertNull(call(fw::removeCredentials));
        assertEquals(0, count());
        assertEquals("9001", fw.getLocalDeviceSerialNumber());
        assertNull(call(fw::removeAuthorizations));
        assertNull(fw.getLocalDeviceSerialNumber());
    }

    @Test
    public void sync_oneAtATimeTakesBackAndAuthErrorsClearCredentials() throws Exception {
        account.grant(DeviceRecord.DEVICE, 5001, "Room 101");
        account.grant(DeviceRecord.DEVICE, 5002, "Room 102");
        authorize();
        TRSyncRequest first = TRSyncRequest.requestWithSyncType(TRSyncType.TRSyncTypeFull);
        // The first sync is still active when sync(fw) asks for another, so the second is refused
        // as sync active.
        fw.requestSyncWithServer(first);
        assertSame(first, fw.getActiveSyncRequest());
        assertEquals(TRFrameworkErrorSyncActive, sync(fw).code);
        await(() -> fw.getActiveSyncRequest() == null);
        // Dropping the first server credential and syncing again leaves only 5002, so a sync takes
        // back keys the server no longer holds. A revoked account then fails the sync as not
        // authorized, and all keys are cleared.
        account.credentials.remove(0);
        assertNull(sync(fw));
        assertEquals(Collections.singletonList("5002"), serials(-1, -1));
        account.revoked = true;
        assertEquals(TRFrameworkErrorNotAuthorized, sync(fw).code);
        assertEquals(0, count());
    }

    @Test
    public void ping() throws Exception {
        authorize();
        Object[] r = new Object[2];
        // ping reports the server's JSON, which carries the sync URL, and a non-negative duration.
        fw.pingServer((e, json, duration) -> {
            r[0] = json;
            r[1] = duration;
        });
        await(() -> r[0] != null);
        assertEquals(URL, ((JSONObject) r[0]).getString("syncUrl"));
        assertTrue((long) r[1] >= 0);
    }

    @Test
    public void countAndListAuthorizedDevices() throws Exception {
        account.grant(DeviceRecord.DEVICE, 5001, "Room 101");
        // The KOP grant is not counted or listed, so two of the three grants show. Offset 1 with
        // limit 1 returns just the second, 5002.
        account.grant(DeviceRecord.KOP, 900, "KOP");
        account.grant(DeviceRecord.DEVICE, 5002, "Room 102");
        authorize();
        assertEquals(2, count());
        assertEquals(Arrays.asList("5001", "5002"), serials(-1, -1));
        assertEquals(Collections.singletonList("5002"), serials(1, 1));
    }

    @Test
    public void discovery_reportsNearbyLocksAndSyncsWhenNoneShow() throws Exception {
        account.grant(DeviceRecord.DEVICE, 5001, "Room 101");
        authorize();
        DiscoveryManager.place(5001);
        DiscoveryManager.place(5002);
        List<String> events = new CopyOnWriteArrayList<>();
        TRDiscoveryRequest request = TRDiscoveryRequest.discoveryRequest();
        request.setDelegate(new TRDiscoveryRequest.TRDiscoveryDelegate() {
            public void discoveryStarted() { events.add("started"); }
            public void discoveryEnded() { events.add("ended"); }
            public void discoveryError(boolean hasDevices, TRError error) { events.add(error.message); }
            public void nearbyDevicesChanged(ArrayList<TRDevice> devices) {
                devices.forEach(d -> events.add(d.getSerialNumber() + (d.getCredential() != null ? " held" : "")));
            }
        });
        // With Bluetooth off, discovery reports only the error, with no started or ended events.
        fw.startDiscovery(request);
        assertEquals(Collections.singletonList("Bluetooth is off"), events);
        events.clear();
        bluetoothOn(app);
        fw.startDiscovery(request);
        assertSame(request, fw.getActiveDiscovery());
        // Three events: started, then 5001 marked held because the account has its key, and 5002
        // without a key. Ended follows stopDiscovery.
        await(() -> events.size() == 3);
        fw.stopDiscovery();
        assertNull(fw.getActiveDiscovery());
        assertEquals(Arrays.asList("started", "5001 held", "5002", "ended"), events);

        DiscoveryManager.NEARBY.clear();
        // With no locks nearby and a zero delay, discovery triggers a sync, seen as the account's
        // second.
        fw.setNoDeviceOnScanSyncDelay(0);
        fw.startDiscovery(request);
        await(() -> account.syncs == 2);
    }

    @Test
    public void open_onlyWithACredentialAndRetriesOnceAfterAnRtcUpdate() throws Exception {
        account.grant(DeviceRecord.DEVICE, 5001, "Room 101");
        account.grant(DeviceRecord.DEVICE, 5003, "Room 103");
        authorize();
        DiscoveryManager.place(5001);
        DiscoveryManager.Lock stranger = DiscoveryManager.place(5002);
        DiscoveryManager.Lock faulty = DiscoveryManager.place(5003);
        // Lock 5003 starts with rtcFault set; the asserts below expect its open to succeed after
        // exactly two attempts and leave the fault cleared.
        faulty.rtcFault = true;
        ArrayList<TRDevice> held = new ArrayList<>();
        fw.listAuthorizedDevices((devices, e) -> held.addAll(devices));
        await(() -> held.size() == 2);
        assertNull(open(held.get(0)));
        // 5002 was never granted, so opening it fails with a device error.
        assertEquals(TRFrameworkErrorDevice, open(device(stranger)).code);
        assertNull(open(held.get(1)));
        assertEquals(2, faulty.openAttempts);
        assertFalse(faulty.rtcFault);
        // Waits for any background sync, which would otherwise make this sync be refused as sync
        // active.
        await(() -> fw.getActiveSyncRequest() == null);
        assertNull(sync(fw));
        assertEquals(2, account.trackingReceived);
    }

    @Test
    public void localDeviceInfo() throws Exception {
        // Before authorization the local device has neither a serial nor a start date.
        assertNull(fw.getLocalDeviceSerialNumber());
        assertNull(fw.getLocalDeviceCredentialStartDate());
        authorize();
        assertEquals("9001", fw.getLocalDeviceSerialNumber());
        // The system code is owner id 7 from setUp, zero-padded to eight digits; the owner name
        // also comes from setUp's OwnerRecord.
        assertEquals("00000007", fw.getLocalDeviceSystemCode());
        assertEquals("Hotel", fw.getLocalDeviceOwner().name);
        assertTrue(fw.isLocalDeviceUpToDate());
        assertTrue(fw.getLocalDeviceCredentialStartDate() < fw.getLocalDeviceCredentialEndDate());
    }

    @Test
    public void clientMetaData() {
        fw.setClientMetaDataValue("app", "1.0");
        fw.setClientMetaDataValue("os", "15");
        assertEquals("1.0", fw.getClientMetaDataValue("app"));
        // Clearing one key leaves the others, and clearClientMetaData empties the map.
        fw.clearClientMetaDataValue("app");
        assertEquals(Collections.singletonMap("os", "15"), fw.getAllClientMetaData());
        fw.clearClientMetaData();
        assertTrue(fw.getAllClientMetaData().isEmpty());
    }

    @Test
    public void debugLog() {
        fw.logError("C", "m", 1, "cat", "e");
        fw.logWarn("C", "m", 1, "cat", "w");
        fw.logInfo("C", "m", 1, "cat", "i");
        fw.logDebug("C", "m", 1, "cat", "d");
        assertEquals(4, fw.countDebugLogs());
        // Offset 1 skips the first entry and limit 2 returns the next two, so in logging order the
        // page holds the warn and the info entries.
        ArrayList<TRLogEntry> page = fw.listDebugLogs(1, 2);
        assertEquals(2, page.size());
        assertEquals("w", page.get(0).message);
        assertEquals("INFO", page.get(1).level);
        fw.clearDebugLog();
        assertEquals(0, fw.countDebugLogs());
    }

    @Test
    public void installerCallsRefusedOutsideInstallerMode() throws Exception {
        authorize();
        TRDevice device = device(DiscoveryManager.place(5001));
        List<Object> out = new ArrayList<>();
        // Without installer mode, the two list calls still answer, with empty lists. The broker
        // read and write, install and flash each fail as an invalid operation.
        fw.listDeviceNames(fw.getLocalDeviceOwner(), names -> out.add(names.size()));
        fw.listFirmwareSets(sets -> out.add(sets.size()));
        fw.readBrokerConfig(device, "installer", (config, e) -> out.add(e.code));
        fw.writeBrokerConfig(device, "installer", new TRBrokerConfig(5001, 1), e -> out.add(e.code));
        fw.installDevice(new TRDeviceInstallRequest(device, new TRRoom(101)), "installer", null, (r, e) -> out.add(e.code));
        fw.flashFirmware(new TRDeviceFlashRequest(device, new TRFirmwareSet("2.0")), "installer", null, (r, e) -> out.add(e.code));
        await(() -> out.size() == 6);
        assertEquals(Arrays.asList(0, 0, TRFrameworkErrorInvalidOperation, TRFrameworkErrorInvalidOperation,
                TRFrameworkErrorInvalidOperation, TRFrameworkErrorInvalidOperation), out);
    }

    @Test
    public void install() throws Exception {
        account.installer = true;
        // This module record ties lock 5001 to four bytes and to 900, the KOP grant's number. The
        // final assert expects those bytes to reach the lock as its system code.
        account.modules.add(new ModuleRecord(5001, new byte[]{0x12, 0x34, (byte) 0xAB, (byte) 0xCD}, 900L));
        account.grant(DeviceRecord.KOP, 900, "KOP");
        account.grant(DeviceRecord.KDP, 101, "Room 101");
        authorize();
        DiscoveryManager.Lock lock = DiscoveryManager.place(5001);
        TRDeviceInstallRequest request = new TRDeviceInstallRequest(device(lock), new TRRoom(101));
        Object[] r = new Object[2];
        fw.installDevice(request, "installer", q -> {}, (q, e) -> {
            r[0] = e;
            r[1] = true;
        });
        await(() -> r[1] != null);
        assertNull(r[0]);
        assertEquals(TRDeviceInstallRequest.State.FinalizeInstall, request.state);
        // A successful install ends in FinalizeInstall after inventory transfer, remote
        // programming and an open attempt. It gives the lock device id 101 from the room.
        assertTrue(request.inventoryTransferred && request.remoteProgrammed && request.openAttempted);
        assertEquals(101, lock.config.deviceId);
        assertEquals(0x1234ABCDL, lock.systemCode.code);
    }

    @Test
    public void install_aStepThatThrowsEndsTheInstall() throws Exception {
        account.installer = true;
        authorize();
        // A null room makes an install step throw; the throw must end the install with an
        // undefined error instead of escaping.
        TRDeviceInstallRequest request = new TRDeviceInstallRequest(device(DiscoveryManager.place(5001)), null);
        Object[] r = new Object[1];
        fw.installDevice(request, "installer", q -> {}, (q, e) -> r[0] = e);
        await(() -> r[0] != null);
        assertEquals(TRFrameworkErrorUndefined, ((TRError) r[0]).code);
    }

    @Test
    public void flashThenCancel() throws Exception {
        account.installer = true;
        TRFirmwareSet released = new TRFirmwareSet("2.0");
        released.images.add(new TRFirmwareImage(new TRFirmwareVersion(TRFirmwareVersion.ComponentType.Broker, 2, 0)));
        released.images.add(new TRFirmwareImage(new TRFirmwareVersion(TRFirmwareVersion.ComponentType.Lock, 3, 1)));
        account.firmwareSets.add(released);
        authorize();
        bluetoothOn(app);
        DiscoveryManager.Lock lock = DiscoveryManager.place(5001);
        lock.firmware.add(new TRFirmwareVersion(TRFirmwareVersion.ComponentType.Broker, 2, 0));
        lock.firmware.add(new TRFirmwareVersion(TRFirmwareVersion.ComponentType.Lock, 1, 0));
        List<TRFirmwareSet> sets = new CopyOnWriteArrayList<>();
        fw.listFirmwareSets(sets::addAll);
        await(() -> sets.size() == 1);
        TRDeviceFlashRequest request = new TRDeviceFlashRequest(device(lock), sets.get(0));
        // Only the lock image differs from the released set (1.0 against 3.1), so one image is
        // flashed. The 10 ms post-flash delay keeps the run short.
        request.postFlashDelay = 10;
        Object[] r = new Object[2];
        fw.flashFirmware(request, "installer", q -> {}, (q, e) -> r[1] = true);
        await(() -> r[1] != null);
        assertEquals(TRDeviceFlashRequest.State.Complete, request.state);
        assertEquals(1, request.imageProgress.size());
        assertEquals(1f, request.imageProgress.get(0).progress, 0);
        assertEquals("Lock 3.1", lock.firmware.get(1).getShortName());

        // Putting the lock image back makes the second flash necessary again. fw::cancelFlash
        // fills the slot the first flash left as a no-op and cancels during the 500 ms delay, so
        // the run ends as user cancelled.
        lock.firmware.set(1, new TRFirmwareVersion(TRFirmwareVersion.ComponentType.Lock, 1, 0));
        TRDeviceFlashRequest again = new TRDeviceFlashRequest(device(lock), sets.get(0));
        again.postFlashDelay = 500;
        fw.flashFirmware(again, "installer", fw::cancelFlash, (q, e) -> r[0] = e);
        await(() -> r[0] != null);
        assertEquals(TRFrameworkErrorUserCancelled, ((TRError) r[0]).code);
    }
}
