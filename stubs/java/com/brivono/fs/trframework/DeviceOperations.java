package com.brivono.fs.trframework;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Stands in for the Bluetooth operations on locks and brokers. Each call acts, on a background
 * thread, on the simulated lock of the device's serial number placed with DiscoveryManager.place,
 * and fails when no such lock is nearby. A lock opens only for a valid credential of its own (a
 * lock credential by serial number, or a KDP by the device id it was programmed with); a lock
 * whose clock is off refuses with underlying error 36903 until its clock is updated.
 */
public final class DeviceOperations {
    public interface DeviceCallback {
        void onComplete(TRDevice device, TRError error);
    }

    public interface CancelCallback {
        void onCancelled(DeviceOperations deviceOps);
    }

    public interface ResultCallback<T> {
        void onComplete(T result, TRError error);
    }

    public interface ProgressCallback {
        void onProgress(int progress, int total);
    }

    private interface Work {
        TRError run(DeviceOperations op, DiscoveryManager.Lock lock);
    }

    private static final ArrayList<DeviceOperations> ACTIVE = new ArrayList<>();
    private final TRDevice device;
    private volatile boolean cancelled;

    private DeviceOperations(TRDevice device) {
        this.device = device;
    }

    public TRDevice getDevice() {
        return device;
    }

    static ArrayList<DeviceOperations> listActive() {
        synchronized (ACTIVE) {
            return new ArrayList<>(ACTIVE);
        }
    }

    static boolean cancel(TRDevice device, CancelCallback callback) {
        for (DeviceOperations op : listActive())
            if (op.device.getSerialNumber().equals(device.getSerialNumber())) {
                op.cancelled = true;
                callback.onCancelled(op);
                return true;
            }
        return false;
    }

    private static TRError error(String message) {
        return new TRError(TRFrameworkError.TRFrameworkErrorDevice, message);
    }

    private static void run(TRDevice device, Work work, TRFramework.TRErrorDelegate done) {
        DeviceOperations op = new DeviceOperations(device);
        synchronized (ACTIVE) {
            ACTIVE.add(op);
        }
        ThreadRunner.runInBackground(() -> {
            DiscoveryManager.Lock lock = DiscoveryManager.find(device);
            TRError error;
            if (lock == null) {
                error = error("Device not in range");
            } else {
                synchronized (lock) {
                    error = work.run(op, lock);
                }
            }
            synchronized (ACTIVE) {
                ACTIVE.remove(op);
            }
            done.onComplete(error);
        });
    }

    private static boolean valid(DeviceRecord c, long serial) {
        long now = System.currentTimeMillis();
        return c != null && c.getCredentialData() != null && c.getSerialNumber() == serial
                && (c.getStartDate() == null || c.getStartDate() <= now) && (c.getEndDate() == null || now <= c.getEndDate());
    }

    static void requestOpen(TRDevice device, DiscoveryConfig config, String userKeyName, DeviceCallback callback) {
        run(device, (op, lock) -> {
            lock.openAttempts++;
            if (lock.rtcFault)
                return error("Clock out of range").with("TRFrameworkUnderlyingError", 36903L);
            DeviceRecord c = device.getCredential();
            boolean own = c != null && (c.type == DeviceRecord.DEVICE ? valid(c, lock.serial)
                    : c.type == DeviceRecord.KDP && lock.config != null && valid(c, lock.config.deviceId));
            if (!own)
                return error("No valid credential for this lock");
            DatabaseManager.sharedInstance().addTracking(lock.serial, "opened for " + userKeyName);
            return null;
        }, e -> callback.onComplete(device, e));
    }

    static void updateRtc(TRDevice device, DiscoveryConfig config, DeviceCallback callback) {
        run(device, (op, lock) -> {
            lock.rtcFault = false;
            return null;
        }, e -> callback.onComplete(device, e));
    }

    static void readBrokerConfig(TRDevice device, DiscoveryConfig config, String dktUsername, ResultCallback<TRBrokerConfig> callback) {
        TRBrokerConfig[] out = new TRBrokerConfig[1];
        run(device, (op, lock) -> {
            out[0] = lock.config;
            return null;
        }, e -> callback.onComplete(out[0], e));
    }

    static void writeBrokerConfig(TRDevice device, DiscoveryConfig config, String dktUsername, TRBrokerConfig brokerConfig, TRFramework.TRErrorDelegate callback) {
        run(device, (op, lock) -> {
            lock.config = brokerConfig;
            return null;
        }, callback);
    }

    static void programBroker(TRDevice device, DiscoveryConfig config, String dktUsername, TRBrokerConfig brokerConfig, ResultCallback<TRBrokerConfig> callback) {
        TRBrokerConfig[] out = new TRBrokerConfig[1];
        run(device, (op, lock) -> {
            lock.config = out[0] = new TRBrokerConfig(lock.serial, brokerConfig.deviceId);
            return null;
        }, e -> callback.onComplete(out[0], e));
    }

    static void writeModuleInstructions(TRDevice device, DiscoveryConfig config, String dktUsername, byte[] kmiFrame, TRFramework.TRErrorDelegate callback) {
        run(device, (op, lock) -> {
            lock.kmi = kmiFrame;
            return null;
        }, callback);
    }

    /** With the KOP of the written instructions, the lock takes the system code they carry. */
    static void remoteProgram(TRDevice device, DiscoveryConfig config, String dktUsername, TRFramework.TRErrorDelegate callback) {
        run(device, (op, lock) -> {
            DeviceRecord c = device.getCredential();
            if (lock.kmi == null || c == null || c.type != DeviceRecord.KOP || !c.getSerialNumber().equals(device.getKopSerialNumber()))
                return error("Remote programming refused");
            lock.systemCode = new SystemCode(ByteBuffer.wrap(lock.kmi).getInt() & 0xFFFFFFFFL);
            device.systemCode = lock.systemCode;
            return null;
        }, callback);
    }

    static void readFirmwareConfig(TRDevice device, DiscoveryConfig config, String dktUsername, ResultCallback<TRBrokerConfig> callback) {
        TRBrokerConfig[] out = new TRBrokerConfig[1];
        run(device, (op, lock) -> {
            out[0] = new TRBrokerConfig(lock.serial, lock.config == null ? 0 : lock.config.deviceId);
            out[0].firmware.addAll(lock.firmware);
            return null;
        }, e -> callback.onComplete(out[0], e));
    }

    /** The first block names the image's component and version; the lock runs it afterwards. */
    static void flashImage(TRDevice device, DiscoveryConfig config, String dktUsername, ArrayList<byte[]> blocks, ProgressCallback progress, TRFramework.TRErrorDelegate callback) {
        run(device, (op, lock) -> {
            if (blocks.isEmpty())
                return error("No firmware blocks");
            for (int i = 0; i < blocks.size(); i++) {
                if (op.cancelled)
                    return new TRError(TRFrameworkError.TRFrameworkErrorUserCancelled);
                progress.onProgress(i + 1, blocks.size());
            }
            byte[] h = blocks.get(0);
            TRFirmwareVersion.ComponentType type = TRFirmwareVersion.ComponentType.values()[h[0]];
            lock.firmware.removeIf(v -> v.getComponentType() == type);
            lock.firmware.add(new TRFirmwareVersion(type, h[1], h[2]));
            return null;
        }, callback);
    }

    static void readFirmwareVersion(TRDevice device, DiscoveryConfig config, String dktUsername, TRFirmwareVersion.ComponentType type, ResultCallback<TRFirmwareVersion> callback) {
        TRFirmwareVersion[] out = new TRFirmwareVersion[1];
        run(device, (op, lock) -> {
            for (TRFirmwareVersion v : lock.firmware)
                if (v.getComponentType() == type)
                    out[0] = v;
            return out[0] == null ? error("No firmware for " + type) : null;
        }, e -> callback.onComplete(out[0], e));
    }

    /** A non-null system code is given to the lock with the update. */
    static void completeFirmwareUpdate(TRDevice device, DiscoveryConfig config, String dktUsername, Long systemCode, TRFramework.TRErrorDelegate callback) {
        run(device, (op, lock) -> {
            if (systemCode != null)
                lock.systemCode = new SystemCode(systemCode);
            return null;
        }, callback);
    }
}
