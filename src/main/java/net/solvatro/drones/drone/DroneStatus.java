package net.solvatro.drones.drone;

/**
 * DroneStatus — operating state of a drone.
 */
public enum DroneStatus {
    LANDED(true),
    FLYING(true),
    DOCKED(true),
    SUNK(false),
    DEPLETED(false);

    /** Whether a drone in this state can be linked to. */
    public final boolean linkable;

    DroneStatus(boolean linkable) {
        this.linkable = linkable;
    }

    /**
     * id is the ordinal, so reordering the constants changes what stored ids mean. Ids out of
     * range give LANDED.
     */
    public static DroneStatus byId(int id) {
        DroneStatus[] v = values();
        return id >= 0 && id < v.length ? v[id] : LANDED;
    }
}
