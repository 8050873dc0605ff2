/*
 * Names one component's firmware by its type and major.minor numbers, with a short name such as
 * "Lock 2.7" built from them.
 */
package com.brivono.fs.trframework;

/** The firmware version of one component of a device. */
public class TRFirmwareVersion {
    public enum ComponentType { Broker, Lock }

    private final ComponentType componentType;
    private final int major, minor;

    public TRFirmwareVersion(ComponentType componentType, int major, int minor) {
        this.componentType = componentType;
        this.major = major;
        this.minor = minor;
    }

    public ComponentType getComponentType() { return componentType; }
    public int getMajor() { return major; }
    public int getMinor() { return minor; }
    public String getShortName() { return componentType + " " + major + "." + minor; }

    /**
     * Equal only when type, major and minor all agree; there is no ordering here, so 2.10 and 2.9
     * are merely unequal.
     */
    boolean matches(TRFirmwareVersion v) {
        return v.componentType == componentType && v.major == major && v.minor == minor;
    }
}
