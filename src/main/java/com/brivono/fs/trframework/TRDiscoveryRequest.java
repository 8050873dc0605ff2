package com.brivono.fs.trframework;

import java.util.ArrayList;
import java.util.function.Predicate;

/** A scan for nearby devices; its delegate hears what the scan finds. */
public class TRDiscoveryRequest {
    public interface TRDiscoveryDelegate {
        void discoveryStarted();

        void discoveryEnded();

        void discoveryError(boolean hasDevices, TRError error);

        void nearbyDevicesChanged(ArrayList<TRDevice> devices);
    }

    /** Minutes without a device before onNoDevicesFound runs. */
    public int noDeviceSyncDelay;
    public Runnable onDiscoveryStarted, onNoDevicesFound;
    /**
     * The delegate stays null until setDelegate is called, and the two predicates stay null until
     * their setters are called.
     */
    TRDiscoveryDelegate delegate;
    Predicate<TRDevice> shouldConnect, shouldAuthenticate;

    /**
     * Every field starts at its default: a delay of zero, no callbacks, no delegate and no
     * predicates.
     */
    public static TRDiscoveryRequest discoveryRequest() { return new TRDiscoveryRequest(); }
    public void setDelegate(TRDiscoveryDelegate delegate) { this.delegate = delegate; }

    /** Devices it accepts get a host session. */
    public void setDeviceShouldConnectDelegate(Predicate<TRDevice> delegate) { shouldConnect = delegate; }

    /** Host sessions with devices it accepts are authenticated. */
    public void setDeviceShouldAuthenticateDelegate(Predicate<TRDevice> delegate) {
        shouldAuthenticate = delegate;
    }
}
