package com.brivono.fs.trframework;

/** A lock or broker device, with the credential the phone presents to it. */
public class TRDevice {
    private String serialNumber;
    private DeviceRecord credential;
    private Long kopSerialNumber;
    public SystemCode systemCode;

    /** Null arguments leave their values as they are; a record also gives the serial number. */
    public void update(String serialNumber, DeviceRecord credential, SystemCode systemCode) {
        // The credential's serial is applied first, so an explicit serialNumber argument overrides
        // it.
        if (credential != null) {
            this.credential = credential;
            this.serialNumber = String.valueOf(credential.getSerialNumber());
        }
        if (serialNumber != null)
            this.serialNumber = serialNumber;
        if (systemCode != null)
            this.systemCode = systemCode;
    }

    public String getSerialNumber() { return serialNumber; }
    /**
     * Throws NumberFormatException while the serial number is null or not a decimal number.
     */
    public long getSerialNumberAsLong() { return Long.parseLong(serialNumber); }
    public DeviceRecord getCredential() { return credential; }
    public void setCredential(DeviceRecord credential) { this.credential = credential; }
    Long getKopSerialNumber() { return kopSerialNumber; }
    void setKopSerialNumber(Long kopSerialNumber) { this.kopSerialNumber = kopSerialNumber; }
}
