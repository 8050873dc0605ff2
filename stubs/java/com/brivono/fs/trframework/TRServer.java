package com.brivono.fs.trframework;

import android.content.Context;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.function.Supplier;

/**
 * Stands in for the lock maker's credential server. It keeps in memory the accounts it issued
 * authorization codes for (and what each grants), the property's inventory and room assignments,
 * works on a background thread and answers on the main thread, as a network client would.
 */
public final class TRServer {
    public interface TRJsonDelegate {
        void onComplete(TRError error, JSONObject jObject);
    }

    /** An issued authorization code and what it grants. */
    public static final class Account {
        final byte[] key;
        final long issued = System.currentTimeMillis();
        public final long serialNumber;
        public final OwnerRecord owner;
        public boolean installer, revoked;
        public final ArrayList<DeviceRecord> credentials = new ArrayList<>();
        public final ArrayList<ModuleRecord> modules = new ArrayList<>();
        public final ArrayList<TRFirmwareSet> firmwareSets = new ArrayList<>();
        public int syncs, trackingReceived;

        Account(byte[] key, long serialNumber, OwnerRecord owner) {
            this.key = key;
            this.serialNumber = serialNumber;
            this.owner = owner;
        }

        /** Grants a credential of the type for the serial number, valid from an hour ago for a day. */
        public void grant(int type, long serial, String name) {
            long now = System.currentTimeMillis();
            credentials.add(new DeviceRecord(type, serial, name, CryptoUtils.toBytes(type + ":" + serial), now - 3600000, now + 86400000));
        }
    }

    public static final ArrayList<Account> ACCOUNTS = new ArrayList<>();
    private static final HashSet<Long> INVENTORY = new HashSet<>();
    private static final HashMap<Long, DeviceEntity> RECEIVED = new HashMap<>();
    private static final HashMap<Long, Long> ROOMS = new HashMap<>();
    private static TRServer instance;

    public static void init(Context context) {
        instance = new TRServer();
    }

    public static TRServer sharedInstance() {
        return instance;
    }

    /** Issues an authorization code with its PIN; the phone gets the next serial number. */
    public static synchronized Account issue(String code, String pin, OwnerRecord owner) {
        byte[] material = concat(new Base32().decode(code), CryptoUtils.toBytes("ElectronicKeyWebApplicationInterface"), CryptoUtils.toBytes(pin));
        Account account = new Account(Arrays.copyOf(CryptoUtils.hash(material), 16), 9001 + ACCOUNTS.size(), owner);
        ACCOUNTS.add(account);
        return account;
    }

    /** Forgets every account, inventory entry and room assignment. */
    public static synchronized void reset() {
        ACCOUNTS.clear();
        INVENTORY.clear();
        RECEIVED.clear();
        ROOMS.clear();
    }

    private static byte[] concat(byte[]... parts) {
        byte[] out = new byte[0];
        for (byte[] p : parts) {
            int at = out.length;
            out = Arrays.copyOf(out, at + p.length);
            System.arraycopy(p, 0, out, at, p.length);
        }
        return out;
    }

    /** The account of the key the phone holds, if it is still valid. */
    private static Account account() {
        byte[] key = DatabaseManager.sharedInstance().getAesKey();
        for (Account a : ACCOUNTS)
            if (Arrays.equals(a.key, key) && !a.revoked)
                return a;
        return null;
    }

    private static void answer(Supplier<TRError> work, TRFramework.TRErrorDelegate delegate) {
        ThreadRunner.runInBackground(() -> {
            TRError error;
            synchronized (TRServer.class) {
                error = work.get();
            }
            ThreadRunner.runOnMainThread(() -> delegate.onComplete(error));
        });
    }

    private static TRError notAuthorized() {
        return new TRError(TRFrameworkError.TRFrameworkErrorNotAuthorized, "The server does not know this authorization");
    }

    public void authorize(TRFramework.TRErrorDelegate delegate) {
        answer(() -> {
            Account a = account();
            if (a == null)
                return notAuthorized();
            DatabaseManager db = DatabaseManager.sharedInstance();
            db.saveOwner(a.owner);
            db.set("localOwnerId", a.owner.id);
            db.set("localSystemCode", String.format("%08X", a.owner.id));
            db.set("installerModeEnabled", a.installer);
            db.set("localDeviceUpToDate", false);
            db.set("localSerialNumber", a.serialNumber);
            return null;
        }, delegate);
    }

    /** Takes the phone's activity; a full sync then hands out what the account grants now. */
    public void sync(TRSyncRequest request, TRFramework.TRErrorDelegate delegate) {
        answer(() -> {
            Account a = account();
            if (a == null)
                return notAuthorized();
            DatabaseManager db = DatabaseManager.sharedInstance();
            a.syncs++;
            a.trackingReceived += db.countRows("tr_tracking", null);
            db.clearTable("tr_tracking");
            for (DeviceEntity e : db.takePendingEntities())
                RECEIVED.put(e.serialNumber, e);
            if (request.shouldDownloadCookies()) {
                ArrayList<DeviceRecord> granted = new ArrayList<>(a.credentials);
                granted.add(new DeviceRecord(DeviceRecord.LOCAL, a.serialNumber, "phone", a.key, a.issued, a.issued + 365L * 86400000));
                db.replaceCredentials(granted);
                for (DeviceRecord r : a.credentials)
                    if (r.type == DeviceRecord.DEVICE)
                        db.saveDeviceName(a.owner.id, r.getDeviceName());
                for (ModuleRecord m : a.modules)
                    db.saveModule(m);
                for (TRFirmwareSet set : a.firmwareSets)
                    for (TRFirmwareImage image : set.images)
                        db.saveFirmwareImage(set.name, image, blocks(image));
                db.set("installerModeEnabled", a.installer);
                db.set("localDeviceUpToDate", true);
            }
            return null;
        }, delegate);
    }

    /** A header block (component, major, minor) and four blocks of image data. */
    private static ArrayList<byte[]> blocks(TRFirmwareImage image) {
        TRFirmwareVersion v = image.version;
        ArrayList<byte[]> blocks = new ArrayList<>();
        blocks.add(new byte[]{(byte) v.getComponentType().ordinal(), (byte) v.getMajor(), (byte) v.getMinor()});
        for (int i = 0; i < 4; i++)
            blocks.add(CryptoUtils.hash(CryptoUtils.toBytes(v.getShortName() + i)));
        return blocks;
    }

    public void ping(TRJsonDelegate delegate) {
        ThreadRunner.runInBackground(() -> {
            JSONObject json = new JSONObject();
            try {
                json.put("status", "ok").put("syncUrl", DatabaseManager.sharedInstance().getSyncUrl()).put("serverTime", System.currentTimeMillis());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            ThreadRunner.runOnMainThread(() -> delegate.onComplete(null, json));
        });
    }

    /** Adds the programmed device to the property's inventory. */
    public void transferInventory(TRBrokerConfig config, TRFramework.TRErrorDelegate delegate) {
        answer(() -> {
            if (account() == null)
                return notAuthorized();
            if (config == null)
                return TRError.generalError("No broker configuration");
            return INVENTORY.add(config.serialNumber) ? null
                    : new TRError(TRFrameworkError.TRFrameworkErrorAlreadyExists, "Already in the inventory");
        }, delegate);
    }

    /** Assigns the room to the inventory device an activity sync reported in it. */
    public void assignRoom(long roomId, TRFramework.TRErrorDelegate delegate) {
        answer(() -> {
            for (DeviceEntity e : RECEIVED.values())
                if (e.roomId != null && e.roomId == roomId && INVENTORY.contains(e.serialNumber)) {
                    ROOMS.put(roomId, e.serialNumber);
                    return null;
                }
            return TRError.generalError("No device reported for room " + roomId);
        }, delegate);
    }

    public void confirmAssignment(TRFramework.TRErrorDelegate delegate) {
        answer(() -> ROOMS.isEmpty() ? TRError.generalError("No room assignment to confirm") : null, delegate);
    }
}
