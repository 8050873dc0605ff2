package com.brivono.fs.trframework;

/**
 * A credential the phone holds: for a lock (DEVICE), the phone itself (LOCAL), a module's
 * operator key (KOP, by KOP serial) or a device key (KDP, by device id).
 */
public class DeviceRecord {
    /**
     * These values are stored in tr_credential.type. Changing one stops the rows already stored
     * from matching.
     */
    public static final int LOCAL = 1, DEVICE = 52, KOP = 53, KDP = 54;
    final int type;
    private final long serialNumber;
    private final String deviceName;
    private final byte[] credentialData;
    private final Long startDate, endDate;

    public DeviceRecord(int type, long serialNumber, String deviceName, byte[] credentialData, Long startDate, Long endDate) {
        this.type = type;
        this.serialNumber = serialNumber;
        this.deviceName = deviceName;
        this.credentialData = credentialData;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * Boxed from a primitive field, so never null.
     */
    public Long getSerialNumber() { return serialNumber; }
    public String getDeviceName() { return deviceName; }
    byte[] getCredentialData() { return credentialData; }
    public Long getStartDate() { return startDate; }
    public Long getEndDate() { return endDate; }
}
