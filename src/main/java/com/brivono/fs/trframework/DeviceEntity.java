package com.brivono.fs.trframework;

/**
 * What the installer learned about a device, kept in tr_device_entity until an activity sync
 * uploads it. Null values leave the stored ones as they are.
 */
public class DeviceEntity {
    public final long serialNumber;
    public Long deviceId, roomId;
    public String firmware;

    DeviceEntity(long serialNumber) { this.serialNumber = serialNumber; }

    /**
     * Sets only the device id. Room and firmware stay null, so saving keeps their stored values.
     */
    static DeviceEntity fromBrokerConfig(TRBrokerConfig config) {
        DeviceEntity e = new DeviceEntity(config.serialNumber);
        e.deviceId = config.deviceId;
        return e;
    }

    static DeviceEntity fromInstallRequest(TRDeviceInstallRequest request) {
        DeviceEntity e = new DeviceEntity(request.device.getSerialNumberAsLong());
        e.roomId = request.room.getId();
        return e;
    }

    /**
     * Each short name is followed by ';', so the text ends with ';' and is empty when there are no
     * versions.
     */
    static DeviceEntity fromFlashedConfig(TRBrokerConfig config) {
        DeviceEntity e = fromBrokerConfig(config);
        StringBuilder b = new StringBuilder();
        for (TRFirmwareVersion v : config.firmware)
            b.append(v.getShortName()).append(';');
        e.firmware = b.toString();
        return e;
    }
}
