/*
 * Fixed list of drone tasks, each tagged with whether it is autonomous; byId turns a synced or
 * received ordinal back into a task.
 */
package net.solvatro.drones.drone;

/**
 * DroneTask — what a drone is doing. The ordinal is the synced and network value, the name what
 * is saved and the lang key suffix ({@code drone_task.drones.<name>}).
 */
public enum DroneTask {
    IDLE(false),
    HOLD(true),
    PILOTED(false),
    SENTRY(true),
    RETURN_HOME(true),
    LAND(true),
    RETURN_TO_DOCK(true),
    WINGMAN(true);

    private final boolean autonomous;

    DroneTask(boolean autonomous) {
        this.autonomous = autonomous;
    }

    /** Whether the drone flies this task by itself. */
    public boolean isAutonomous() {
        return autonomous;
    }

    /** Ids out of range give IDLE. */
    public static DroneTask byId(int id) {
        DroneTask[] v = values();
        // Example: byId(3) is SENTRY, while byId(8) or byId(-1) falls back to IDLE; reordering the
        // constants changes their ids.
        return id >= 0 && id < v.length ? v[id] : IDLE;
    }
}
