package com.brivono.fs.trframework;

/** The install of a device into a room; state says how far it got, so a re-run resumes there. */
public class TRDeviceInstallRequest {
    /**
     * The values name the install steps; a re-run resumes at the one held in state, so renaming or
     * removing a value affects installs already under way.
     */
    public enum State {
        NotStarted, ProgramBroker, TransferInventory, AssignRoomOnServer, AssignModuleToProperty,
        ConfirmAssignmentOnServer, OpenLock, FinalizeInstall
    }

    public final TRDevice device;
    public final TRRoom room;
    public State state = State.NotStarted;
    public String dktUsername;
    public TRBrokerConfig brokerConfig;
    public boolean inventoryTransferred, remoteProgrammed, openAttempted;
    public int authCookieCount;
    /**
     * This is volatile so a cancel set on one thread is seen by another thread that checks
     * isCancelled.
     */
    private volatile boolean cancelled;

    public TRDeviceInstallRequest(TRDevice device, TRRoom room) {
        this.device = device;
        this.room = room;
    }

    /** The room's id becomes the device id. */
    TRBrokerConfig createBrokerConfig() {
        return new TRBrokerConfig(device.getSerialNumberAsLong(), room.getId());
    }

    /**
     * Returns brokerConfig as it was last set, or null if nothing has set it.
     */
    TRBrokerConfig getConfigAfterProgram() { return brokerConfig; }
    void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
    public boolean isCancelled() { return cancelled; }
}
