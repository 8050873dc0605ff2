/*
 * Keeps every framework table in one SQLite file behind a single shared instance. openDatabase
 * must run first: it opens or creates the file and builds all tables from TABLES when the file is
 * new. It then checks the caller's key against a stored SHA-256 check value and closes the
 * connection again on a mismatch. Most other methods assume db is open and rely on a few helpers:
 * values builds rows, replace upserts by primary key, and string reads one text value. Settings
 * are name/value text rows in tr_setting, parsed by number and flag with a default when a row is
 * absent.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The framework's local store on Android SQLite: settings, credentials by type, owners, device
 * names, modules, firmware, client metadata, the debug log and the install tables. openDatabase
 * keeps a check value of the key, so the database opens only with the key it was made with.
 */
final class DatabaseManager {
    /**
     * KEY_CHECK is the tr_setting name under which the hash of the key is kept; dropAllData spares
     * that row.
     */
    private static final String NAME = "trframework.db", KEY_CHECK = "keyCheck";
    /**
     * Each entry is a table name followed directly by its column list. onCreate prefixes CREATE
     * TABLE, and dropAllData cuts the name at the first '(', so the name must come before the
     * parenthesis.
     */
    private static final String[] TABLES = {
            "tr_setting(name TEXT PRIMARY KEY, value TEXT)",
            "tr_credential(type INTEGER, serial INTEGER, name TEXT, data BLOB, start_date INTEGER, end_date INTEGER)",
            "tr_owner(id INTEGER PRIMARY KEY, name TEXT)",
            "tr_device_name(owner_id INTEGER, name TEXT, PRIMARY KEY(owner_id, name))",
            "tr_module(serial INTEGER PRIMARY KEY, kmi BLOB, kop INTEGER)",
            "tr_client_metadata(name TEXT PRIMARY KEY, value TEXT)",
            "tr_firmware_image(set_name TEXT, component INTEGER, major INTEGER, minor INTEGER, PRIMARY KEY(set_name, component, major, minor))",
            "tr_firmware_block(component INTEGER, major INTEGER, minor INTEGER, idx INTEGER, data BLOB, PRIMARY KEY(component, major, minor, idx))",
            "tr_room(id INTEGER PRIMARY KEY, system_code INTEGER)",
            "tr_device_entity(serial INTEGER PRIMARY KEY, device_id INTEGER, room_id INTEGER, system_code INTEGER, firmware TEXT, pending INTEGER)",
            "tr_remote_programming_completion(serial INTEGER PRIMARY KEY, system_code INTEGER, confirmed INTEGER)",
            "tr_tracking(id INTEGER PRIMARY KEY, time INTEGER, serial INTEGER, event TEXT)",
            "tr_debug_log(id INTEGER PRIMARY KEY, time INTEGER, level TEXT, class TEXT, method TEXT, thread INTEGER, serial INTEGER, category TEXT, message TEXT)"};
    /**
     * One instance serves the whole process; openDatabase and deleteDatabase swap its connection
     * rather than creating new managers.
     */
    private static final DatabaseManager INSTANCE = new DatabaseManager();
    /**
     * volatile, so a connection set or cleared by the synchronized static methods is seen by
     * threads that then call the unsynchronized accessors.
     */
    private volatile SQLiteDatabase db;

    static DatabaseManager sharedInstance() { return INSTANCE; }

    static synchronized TRError openDatabase(Context context, String key) {
        // Any connection left from an earlier open is closed first, so reopening with another key
        // does not keep the old handle.
        INSTANCE.close();
        // Version 1 with an empty onUpgrade: tables are created only when the file is new, and an
        // existing file keeps the schema it already has.
        INSTANCE.db = new SQLiteOpenHelper(context.getApplicationContext(), NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                for (String table : TABLES)
                    d.execSQL("CREATE TABLE " + table);
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        // The check value is the Base64 of the SHA-256 of the key's UTF-8 bytes, which is 44
        // characters for the 32-byte digest.
        String check = Base64.encodeToString(CryptoUtils.hash(CryptoUtils.toBytes(key)), Base64.NO_WRAP);
        String stored = INSTANCE.get(KEY_CHECK);
        // A file with no check value yet adopts the current key, so the first open after creation
        // or deleteDatabase fixes the key for later opens.
        if (stored == null) {
            INSTANCE.set(KEY_CHECK, check);
        } else if (!stored.equals(check)) {
            // On a mismatch the connection is closed, so isInitialized reports false.
            INSTANCE.close();
            return new TRError(TRFrameworkError.TRFrameworkErrorDatabase, "The password does not open the database");
        }
        // Null means success; errors come back as a TRError, not as an exception.
        return null;
    }

    static synchronized TRError deleteDatabase(Context context) {
        INSTANCE.close();
        // The database is closed before deletion so no open handle holds the file. Success is
        // judged by the file no longer existing, not by the return value of deleteDatabase.
        context.deleteDatabase(NAME);
        return context.getDatabasePath(NAME).exists() ? TRError.generalError("Unable to delete the database") : null;
    }

    private void close() {
        if (db != null)
            db.close();
        db = null;
    }

    boolean isInitialized() { return db != null; }

    /** Null values are left out, so an update keeps what is stored and an insert stores NULL. */
    private static ContentValues values(Object... namesAndValues) {
        ContentValues v = new ContentValues();
        // Arguments are read in pairs of name then value, so they must alternate and come in an
        // even count.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            String name = (String) namesAndValues[i];
            Object o = namesAndValues[i + 1];
            // Numbers are widened to long. Anything else, such as a Boolean, is stored as its
            // toString text, which flag later parses with Boolean.parseBoolean.
            if (o instanceof byte[])
                v.put(name, (byte[]) o);
            else if (o instanceof Number)
                v.put(name, ((Number) o).longValue());
            else if (o != null)
                v.put(name, o.toString());
        }
        return v;
    }

    private void replace(String table, Object... namesAndValues) {
        // CONFLICT_REPLACE makes this an upsert on the table's primary key: a second set("x", 5)
        // overwrites the first row instead of adding another.
        db.insertWithOnConflict(table, null, values(namesAndValues), SQLiteDatabase.CONFLICT_REPLACE);
    }

    private String string(String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            // Only the first column of the first row is read; no row gives null.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static String[] args(Object... args) {
        String[] s = new String[args.length];
        for (int i = 0; i < args.length; i++)
            s[i] = String.valueOf(args[i]);
        return s;
    }

    private static <T> T first(ArrayList<T> list) { return list.isEmpty() ? null : list.get(0); }

    private String get(String name) { return string("SELECT value FROM tr_setting WHERE name=?", name); }
    void set(String name, Object value) { replace("tr_setting", "name", name, "value", value); }

    private long number(String name, long defaultValue) {
        String s = get(name);
        // An absent setting gives the default. A stored value that is not a whole number makes
        // Long.parseLong throw.
        return s == null ? defaultValue : Long.parseLong(s);
    }

    private boolean flag(String name, boolean defaultValue) {
        String s = get(name);
        // Boolean.parseBoolean reads any text other than "true" (in any case) as false.
        return s == null ? defaultValue : Boolean.parseBoolean(s);
    }

    String getSyncUrl() { return get("syncUrl"); }
    void setSyncUrl(String url) { set("syncUrl", url); }
    long getSyncTimeoutInterval() { return number("syncTimeoutInterval", 30000); }
    void setSyncTimeoutInterval(long interval) { set("syncTimeoutInterval", interval); }
    long getBrokerCommSetupTimeout() { return number("brokerCommSetupTimeout", 10000); }
    void setBrokerCommSetupTimeout(long interval) { set("brokerCommSetupTimeout", interval); }
    long getBrokerConnectTimeout() { return number("brokerConnectTimeout", 10000); }
    void setBrokerConnectTimeout(long time) { set("brokerConnectTimeout", time); }
    /**
     * The int getters narrow the stored long with a cast, so only values that fit in an int
     * round-trip.
     */
    int getBrokerConnectAttempts() { return (int) number("brokerConnectAttempts", 3); }
    void setBrokerConnectAttempts(int attempts) { set("brokerConnectAttempts", attempts); }
    int getBTLEMessageTimeoutInterval() { return (int) number("btleMessageTimeoutInterval", 5000); }
    void setBTLEMessageTimeoutInterval(int timeout) { set("btleMessageTimeoutInterval", timeout); }
    int getBrokerPostConnectSleepTime() { return (int) number("brokerPostConnectSleepTime", 250); }
    void setBrokerPostConnectSleepTime(int time) { set("brokerPostConnectSleepTime", time); }
    int getInvalidFrameAckLimit() { return (int) number("invalidFrameAckLimit", 3); }
    void setInvalidFrameAckLimit(int limit) { set("invalidFrameAckLimit", limit); }
    /**
     * Keys and IVs are stored as Base64 text without line breaks, and getAesKey decodes that text
     * back to the same bytes.
     */
    void setAesKey(byte[] key) { set("aesKey", Base64.encodeToString(key, Base64.NO_WRAP)); }
    void setAesIv(byte[] iv) { set("aesIv", Base64.encodeToString(iv, Base64.NO_WRAP)); }

    byte[] getAesKey() {
        String s = get("aesKey");
        return s == null ? null : Base64.decode(s, Base64.NO_WRAP);
    }

    long getLastCredentialSyncTime() { return number("lastCredentialSyncTime", 0); }
    void setLastCredentialSyncTime(long time) { set("lastCredentialSyncTime", time); }
    void setLastAutosyncTime(long time) { set("lastAutosyncTime", time); }
    boolean isAutosyncEnabled() { return flag("autosyncEnabled", true); }
    void setAutosyncEnabled(boolean enabled) { set("autosyncEnabled", enabled); }
    int getCredentialSyncFrequency() { return (int) number("credentialSyncFrequency", TRFramework.DEFAULT_CREDENTIAL_SYNC_FREQUENCY); }
    void setCredentialSyncFrequency(int minutes) { set("credentialSyncFrequency", minutes); }
    int getNoDeviceOnScanSyncDelay() { return (int) number("noDeviceOnScanSyncDelay", TRFramework.DEFAULT_NO_DEVICE_ON_SCAN_SYNC_DELAY); }
    void setNoDeviceOnScanSyncDelay(int minutes) { set("noDeviceOnScanSyncDelay", minutes); }
    boolean isDebugLoggingEnabled() { return flag("debugLoggingEnabled", true); }
    boolean isInstallerModeEnabled() { return flag("installerModeEnabled", false); }
    String getInventoryUrl() { return get("inventoryUrl"); }
    void setInventoryUrl(String url) { set("inventoryUrl", url); }
    long getLocalSerialNumber() { return number("localSerialNumber", 0); }
    String getLocalSystemCode() { return get("localSystemCode"); }
    /**
     * A device counts as authorized once a nonzero localSerialNumber is stored; an absent value
     * reads as 0.
     */
    boolean isAuthorized() { return getLocalSerialNumber() != 0; }
    boolean isLocalDeviceUpToDate() { return flag("localDeviceUpToDate", false); }

    TROwner getLocalOwner() {
        // The owner is looked up by the localOwnerId setting, which is 0 when unset; if no owner
        // row has that id, the result is null.
        OwnerRecord owner = first(owners("id=?", args(number("localOwnerId", 0))));
        return owner == null ? null : new TROwner(owner);
    }

    /** Removes everything but the key check. */
    void dropAllData() {
        // Every table is emptied except the keyCheck row of tr_setting, so the database still
        // opens with the same key afterwards.
        for (String table : TABLES) {
            boolean settings = table.startsWith("tr_setting");
            // The table name is the part of each TABLES entry before '('. For tr_setting, the
            // filter name<>? spares only the key check row.
            db.delete(table.substring(0, table.indexOf('(')), settings ? "name<>?" : null, settings ? args(KEY_CHECK) : null);
        }
    }

    void clearCredentials() { db.delete("tr_credential", null, null); }

    int countCredentials(int type) {
        return (int) DatabaseUtils.queryNumEntries(db, "tr_credential", "type=?", args(type));
    }

    /** A negative limit lists them all. */
    ArrayList<DeviceRecord> listCredentials(long offset, long limit, int type) {
        // This uses SQLite's "offset,count" LIMIT form, and a negative offset is raised to 0.
        // Offset 20 with limit 10 returns the 21st to 30th rows in rowid order.
        return credentials("type=?", limit < 0 ? null : Math.max(offset, 0) + "," + limit, args(type));
    }

    /**
     * Returns the credential of the type with the lowest rowid, or null when there is none.
     */
    DeviceRecord getCredential(int type) { return first(credentials("type=?", "1", args(type))); }
    ArrayList<DeviceRecord> listDeviceCredentials() { return listCredentials(-1, -1, DeviceRecord.DEVICE); }

    DeviceRecord findKopCredential(Long kopSerialNumber) {
        return first(credentials("type=? AND serial=?", "1", args(DeviceRecord.KOP, kopSerialNumber)));
    }

    DeviceRecord findKdpCredential(long deviceId) {
        return first(credentials("type=? AND serial=?", "1", args(DeviceRecord.KDP, deviceId)));
    }

    private ArrayList<DeviceRecord> credentials(String where, String limit, String[] args) {
        ArrayList<DeviceRecord> list = new ArrayList<>();
        // Rows are ordered by rowid, and NULL dates stay null instead of becoming 0.
        try (Cursor c = db.query("tr_credential", new String[]{"type", "serial", "name", "data", "start_date", "end_date"}, where, args, null, null, "rowid", limit)) {
            while (c.moveToNext())
                list.add(new DeviceRecord(c.getInt(0), c.getLong(1), c.getString(2), c.getBlob(3),
                        c.isNull(4) ? null : c.getLong(4), c.isNull(5) ? null : c.getLong(5)));
        }
        return list;
    }

    /** The credentials the server grants now replace the ones held. */
    void replaceCredentials(ArrayList<DeviceRecord> records) {
        // Deleting and inserting run in one transaction, so an exception before
        // setTransactionSuccessful rolls everything back and the old credentials remain.
        db.beginTransaction();
        try {
            clearCredentials();
            for (DeviceRecord r : records)
                db.insert("tr_credential", null, values("type", r.type, "serial", r.getSerialNumber(), "name", r.getDeviceName(),
                        "data", r.getCredentialData(), "start_date", r.getStartDate(), "end_date", r.getEndDate()));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    ArrayList<OwnerRecord> listOwners() { return owners(null, null); }

    private ArrayList<OwnerRecord> owners(String where, String[] args) {
        ArrayList<OwnerRecord> list = new ArrayList<>();
        // Owners come back sorted by id.
        try (Cursor c = db.query("tr_owner", new String[]{"id", "name"}, where, args, null, null, "id")) {
            while (c.moveToNext())
                list.add(new OwnerRecord(c.getLong(0), c.getString(1)));
        }
        return list;
    }

    void saveOwner(OwnerRecord owner) { replace("tr_owner", "id", owner.id, "name", owner.name); }

    ArrayList<TRDeviceName> listDeviceNames(TROwner owner) {
        ArrayList<TRDeviceName> list = new ArrayList<>();
        // Returns the names of one owner, sorted alphabetically.
        try (Cursor c = db.rawQuery("SELECT name FROM tr_device_name WHERE owner_id=? ORDER BY name", args(owner.id))) {
            while (c.moveToNext())
                list.add(new TRDeviceName(c.getString(0)));
        }
        return list;
    }

    void saveDeviceName(long ownerId, String name) {
        // The key is (owner_id, name), so saving the same name twice for an owner leaves a single
        // row.
        replace("tr_device_name", "owner_id", ownerId, "name", name);
    }

    ModuleRecord findModule(long serialNumber) {
        try (Cursor c = db.rawQuery("SELECT kmi, kop FROM tr_module WHERE serial=?", args(serialNumber))) {
            // A NULL kop column becomes a null KOP serial; a serial with no row gives null.
            return c.moveToFirst() ? new ModuleRecord(serialNumber, c.getBlob(0), c.isNull(1) ? null : c.getLong(1)) : null;
        }
    }

    void saveModule(ModuleRecord module) {
        replace("tr_module", "serial", module.serialNumber, "kmi", module.getKmiFrame(), "kop", module.getKopSerialNumber());
    }

    ArrayList<TRFirmwareSet> listFirmwareSets() {
        LinkedHashMap<String, TRFirmwareSet> sets = new LinkedHashMap<>();
        // Ordering by set name and then rowid groups images into sets. The LinkedHashMap keeps the
        // sets in name order and the images of each set in insert order.
        try (Cursor c = db.rawQuery("SELECT set_name, component, major, minor FROM tr_firmware_image ORDER BY set_name, rowid", null)) {
            while (c.moveToNext())
                sets.computeIfAbsent(c.getString(0), TRFirmwareSet::new).images.add(new TRFirmwareImage(new TRFirmwareVersion(
                        TRFirmwareVersion.ComponentType.values()[c.getInt(1)], c.getInt(2), c.getInt(3))));
        }
        return new ArrayList<>(sets.values());
    }

    ArrayList<byte[]> listFirmwareBlocks(TRFirmwareImage image) {
        ArrayList<byte[]> blocks = new ArrayList<>();
        TRFirmwareVersion v = image.version;
        // Blocks are returned in idx order, which is the list order in which saveFirmwareImage
        // wrote them.
        try (Cursor c = db.rawQuery("SELECT data FROM tr_firmware_block WHERE component=? AND major=? AND minor=? ORDER BY idx",
                args(v.getComponentType().ordinal(), v.getMajor(), v.getMinor()))) {
            while (c.moveToNext())
                blocks.add(c.getBlob(0));
        }
        return blocks;
    }

    void saveFirmwareImage(String setName, TRFirmwareImage image, ArrayList<byte[]> blocks) {
        TRFirmwareVersion v = image.version;
        int component = v.getComponentType().ordinal();
        // Image rows are keyed by set name and version, but block rows only by version. The same
        // version in two sets therefore shares one block list, and saving it again overwrites each
        // block at the same idx.
        replace("tr_firmware_image", "set_name", setName, "component", component, "major", v.getMajor(), "minor", v.getMinor());
        for (int i = 0; i < blocks.size(); i++)
            replace("tr_firmware_block", "component", component, "major", v.getMajor(), "minor", v.getMinor(), "idx", i, "data", blocks.get(i));
    }

    void saveEntity(Class<DeviceEntity> type, DeviceEntity entity) {
        ContentValues v = values("serial", entity.serialNumber, "device_id", entity.deviceId, "room_id", entity.roomId,
                "firmware", entity.firmware, "pending", 1);
        // The method updates first and inserts only when no row matched. Because values drops
        // nulls, an update keeps the stored fields the entity leaves null. pending is set to 1 in
        // both cases so the next upload includes the entity.
        if (db.update("tr_device_entity", v, "serial=?", args(entity.serialNumber)) == 0)
            db.insert("tr_device_entity", null, v);
    }

    /** The entities not uploaded yet, marked uploaded. */
    ArrayList<DeviceEntity> takePendingEntities() {
        ArrayList<DeviceEntity> list = new ArrayList<>();
        // Only serial, device id and room id are read back; firmware and system code stay in the
        // table.
        try (Cursor c = db.rawQuery("SELECT serial, device_id, room_id FROM tr_device_entity WHERE pending=1", null)) {
            while (c.moveToNext()) {
                DeviceEntity e = new DeviceEntity(c.getLong(0));
                e.deviceId = c.isNull(1) ? null : c.getLong(1);
                e.roomId = c.isNull(2) ? null : c.getLong(2);
                list.add(e);
            }
        }
        // This update has no WHERE clause: once the rows are read, it sets pending to 0 on every
        // row of the table.
        db.update("tr_device_entity", values("pending", 0), null, null);
        return list;
    }

    void updateDeviceSystemCode(SystemCode code, long serialNumber) {
        // A new code starts unconfirmed in tr_remote_programming_completion and replaces any
        // earlier code for that serial. The entity is flagged pending so the code goes out with
        // the next upload.
        replace("tr_remote_programming_completion", "serial", serialNumber, "system_code", code.code, "confirmed", 0);
        db.update("tr_device_entity", values("system_code", code.code, "pending", 1), "serial=?", args(serialNumber));
    }

    void updateRoomSystemCode(SystemCode code, long roomId) {
        replace("tr_room", "id", roomId, "system_code", code.code);
    }

    void confirmDeviceSystemCode(SystemCode code, long serialNumber) {
        // Confirmation matches both serial and code, so confirming a code that has since been
        // replaced changes no row.
        db.update("tr_remote_programming_completion", values("confirmed", 1), "serial=? AND system_code=?", args(serialNumber, code.code));
    }

    /** Marks the entity of the device with this system code for the next upload. */
    void updateDeviceRecord(SystemCode code) {
        db.update("tr_device_entity", values("pending", 1), "system_code=?", args(code.code));
    }

    void addTracking(long serialNumber, String event) {
        // The row's time is the wall clock in milliseconds at the moment of the insert.
        db.insert("tr_tracking", null, values("time", System.currentTimeMillis(), "serial", serialNumber, "event", event));
    }

    /** An empty or null filter counts every row. */
    int countRows(String table, String filter) {
        // The filter is a raw SQL WHERE clause with no bind arguments.
        return (int) DatabaseUtils.queryNumEntries(db, table, StringUtils.isEmpty(filter) ? null : filter);
    }

    void clearTable(String table) { db.delete(table, null, null); }

    void dumpTable(String table, String label) {
        try (Cursor c = db.query(table, null, null, null, null, null, null)) {
            // The whole table is written to the Android debug log by
            // DatabaseUtils.dumpCursorToString, with the label used as the method name.
            AutosyncLogger.debug(DatabaseManager.class, label, DatabaseUtils.dumpCursorToString(c));
        }
    }

    void clearClientMetaData() { db.delete("tr_client_metadata", null, null); }

    HashMap<String, String> getAllClientMetaData() {
        HashMap<String, String> map = new HashMap<>();
        try (Cursor c = db.rawQuery("SELECT name, value FROM tr_client_metadata", null)) {
            while (c.moveToNext())
                map.put(c.getString(0), c.getString(1));
        }
        return map;
    }

    String getClientMetaDataValue(String name) {
        return string("SELECT value FROM tr_client_metadata WHERE name=?", name);
    }

    void setClientMetaDataValue(String name, String value) {
        replace("tr_client_metadata", "name", name, "value", value);
    }

    void clearClientMetaDataValue(String name) { db.delete("tr_client_metadata", "name=?", args(name)); }

    ArrayList<DebugLogRecord> listDebugLogs(long offset, long limit) {
        ArrayList<DebugLogRecord> list = new ArrayList<>();
        // Paging works as in listCredentials, ordered by id, which is the insert order of log
        // rows.
        try (Cursor c = db.query("tr_debug_log", null, null, null, null, null, "id", limit < 0 ? null : Math.max(offset, 0) + "," + limit)) {
            while (c.moveToNext())
                list.add(new DebugLogRecord(c));
        }
        return list;
    }

    void logError(String cls, String method, long thread, long serial, String category, String msg) { log("ERROR", cls, method, thread, serial, category, msg); }
    void logWarn(String cls, String method, long thread, long serial, String category, String msg) { log("WARN", cls, method, thread, serial, category, msg); }
    void logInfo(String cls, String method, long thread, long serial, String category, String msg) { log("INFO", cls, method, thread, serial, category, msg); }
    void logDebug(String cls, String method, long thread, long serial, String category, String msg) { log("DEBUG", cls, method, thread, serial, category, msg); }

    private void log(String level, String cls, String method, long thread, long serial, String category, String msg) {
        // Logging stays on unless debugLoggingEnabled is stored as false, and each call reads that
        // setting from tr_setting again.
        if (isDebugLoggingEnabled())
            db.insert("tr_debug_log", null, values("time", System.currentTimeMillis(), "level", level, "class", cls,
                    "method", method, "thread", thread, "serial", serial, "category", category, "message", msg));
    }
}
