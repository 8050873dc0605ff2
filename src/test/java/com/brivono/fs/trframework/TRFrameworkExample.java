/*
 * Runs one end-to-end pass of the SDK under Robolectric and prints each step. It clears the shared
 * framework, the server and the nearby locks, issues an account holding one key, places that lock
 * nearby and turns Bluetooth on. It then initialises, authorizes and syncs with autosync off, and
 * discovers until a device is reported. The first device reported is opened, and the test passes
 * only if the open callback says opened. It borrows the await, call, sync and bluetoothOn helpers
 * and constants from TRFrameworkTest.
 */
package com.brivono.fs.trframework;

import static com.brivono.fs.trframework.TRFrameworkTest.*;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The door-lock SDK against the stand-ins: init, authorize, sync, discovery, open. */
@RunWith(RobolectricTestRunner.class)
public class TRFrameworkExample {
    /**
     * A null error prints as ok; any other error prints through its toString.
     */
    private static String ok(TRError error) {
        return error == null ? "ok" : error.toString();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TRFramework.resetSharedFramework(app);
        TRServer.reset();
        DiscoveryManager.NEARBY.clear();
        // The server issues a code whose account holds a key for Room 101; that lock is nearby.
        TRServer.issue(CODE, PIN, new OwnerRecord(1, "Seltetor Hotel")).grant(DeviceRecord.DEVICE, 5001, "Room 101");
        DiscoveryManager.place(5001);
        bluetoothOn(app);

        System.out.println("init: " + ok(TRFramework.initFramework(app, "guest password")));
        TRFramework fw = TRFramework.sharedInstance();
        fw.setAutosyncEnabled(false);
        System.out.println("authorize: " + ok(call(d -> fw.setAuthorizationCode(CODE, URL, PIN, d))));
        System.out.println("sync: " + ok(sync(fw)) + ", phone serial " + fw.getLocalDeviceSerialNumber());

        // A copy-on-write list, because the discovery delegate adds to it while await reads it in
        // its loop.
        List<TRDevice> seen = new CopyOnWriteArrayList<>();
        TRDiscoveryRequest request = TRDiscoveryRequest.discoveryRequest();
        request.setDelegate(new TRDiscoveryRequest.TRDiscoveryDelegate() {
            public void discoveryStarted() { System.out.println("discovery: started"); }
            public void discoveryEnded() { System.out.println("discovery: ended"); }
            public void discoveryError(boolean hasDevices, TRError error) { System.out.println("discovery: " + error); }
            public void nearbyDevicesChanged(ArrayList<TRDevice> devices) { seen.addAll(devices); }
        });
        fw.startDiscovery(request);
        await(() -> !seen.isEmpty());
        fw.stopDiscovery();
        TRDevice lock = seen.get(0);
        System.out.println("discovery: lock " + lock.getSerialNumber() + ", key " + lock.getCredential().getDeviceName());

        Object[] result = new Object[1];
        // The slot stays null until the callback runs, then holds "opened" or the error. A failure
        // makes the assertEquals show that error.
        fw.requestOpen(lock, "guest", (device, opened, error) -> result[0] = opened ? "opened" : error);
        await(() -> result[0] != null);
        System.out.println("open: " + result[0]);
        assertEquals("opened", result[0]);
        // Resets again so this framework's state does not reach other tests.
        TRFramework.resetSharedFramework(app);
    }
}
