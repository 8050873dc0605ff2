package com.brivono.fs.trframework;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for Bluetooth LE discovery of locks: the simulated locks a caller places with place()
 * are the ones nearby. A discovery needs the Bluetooth adapter on; it reports the nearby locks
 * (with the credential the phone holds for each) to the request's delegate when they change,
 * checking every second, calls onDiscoveryStarted, and calls onNoDevicesFound once
 * noDeviceSyncDelay minutes pass with none.
 */
public final class DiscoveryManager {
    /** A simulated lock. */
    public static final class Lock {
        public final long serial;
        public boolean rtcFault;
        public SystemCode systemCode = new SystemCode(0);
        public TRBrokerConfig config;
        public final ArrayList<TRFirmwareVersion> firmware = new ArrayList<>();
        public int openAttempts;
        byte[] kmi;

        Lock(long serial) {
            this.serial = serial;
        }
    }

    public static final List<Lock> NEARBY = new CopyOnWriteArrayList<>();
    private static final String SCAN = "DiscoveryManager_Scan", NO_DEVICES = "DiscoveryManager_NoDevices";
    private final Context context;
    private final ArrayList<TRHostSession> sessions = new ArrayList<>();
    private TRDiscoveryRequest active;
    private String reported;
    private HashMap<Long, DeviceRecord> credentials;
    private volatile boolean paused;

    public DiscoveryManager(Context context) {
        this.context = context;
    }

    public static Lock place(long serial) {
        Lock lock = new Lock(serial);
        NEARBY.add(lock);
        return lock;
    }

    static Lock find(TRDevice device) {
        for (Lock lock : NEARBY)
            if (String.valueOf(lock.serial).equals(device.getSerialNumber()))
                return lock;
        return null;
    }

    synchronized TRDiscoveryRequest getActiveDiscovery() {
        return active;
    }

    synchronized void startDiscovery(TRDiscoveryRequest request, DiscoveryConfig config) {
        stopDiscovery();
        Integer state = BluetoothUtils.getBluetoothState(context);
        if (state == null || state != BluetoothAdapter.STATE_ON) {
            if (request.delegate != null)
                request.delegate.discoveryError(false, new TRError(TRFrameworkError.TRFrameworkErrorDevice, "Bluetooth is off"));
            return;
        }
        active = request;
        reported = "";
        paused = false;
        if (request.delegate != null)
            request.delegate.discoveryStarted();
        request.onDiscoveryStarted.run();
        UUTimer.start(NO_DEVICES, request.noDeviceSyncDelay * 60000L, null, (t, o) -> {
            if (getActiveDiscovery() == request)
                request.onNoDevicesFound.run();
        });
        UUTimer.start(SCAN, 0, null, (t, o) -> scan(request));
    }

    private void scan(TRDiscoveryRequest request) {
        ArrayList<TRDevice> devices = new ArrayList<>();
        synchronized (this) {
            if (active != request)
                return;
            UUTimer.start(SCAN, 1000, null, (t, o) -> scan(request));
            StringBuilder seen = new StringBuilder();
            for (Lock lock : NEARBY) {
                TRDevice d = new TRDevice();
                d.update(String.valueOf(lock.serial), credentials().get(lock.serial), lock.systemCode);
                devices.add(d);
                seen.append(lock.serial).append(' ');
            }
            if (paused || devices.isEmpty() || seen.toString().equals(reported))
                return;
            reported = seen.toString();
            UUTimer.cancel(NO_DEVICES);
            for (TRDevice d : devices)
                if (request.shouldConnect != null && request.shouldConnect.test(d))
                    sessions.add(new TRHostSession(d, request.shouldAuthenticate != null && request.shouldAuthenticate.test(d)));
        }
        if (request.delegate != null)
            request.delegate.nearbyDevicesChanged(devices);
    }

    private HashMap<Long, DeviceRecord> credentials() {
        if (credentials == null) {
            credentials = new HashMap<>();
            for (DeviceRecord r : DatabaseManager.sharedInstance().listDeviceCredentials())
                credentials.put(r.getSerialNumber(), r);
        }
        return credentials;
    }

    synchronized void stopDiscovery() {
        TRDiscoveryRequest request = active;
        if (request == null)
            return;
        active = null;
        UUTimer.cancel(SCAN);
        UUTimer.cancel(NO_DEVICES);
        for (TRHostSession s : sessions)
            s.close();
        sessions.clear();
        if (request.delegate != null)
            request.delegate.discoveryEnded();
    }

    /** A flag, not a count: the first resume ends any number of pauses. */
    void pauseDiscovery() {
        paused = true;
    }

    void resumeDiscovery() {
        paused = false;
    }

    synchronized void releaseDevice(TRDevice device) {
        sessions.removeIf(s -> {
            boolean same = s.device.getSerialNumber().equals(device.getSerialNumber());
            if (same)
                s.close();
            return same;
        });
    }

    synchronized void reloadCredentials() {
        credentials = null;
    }
}
