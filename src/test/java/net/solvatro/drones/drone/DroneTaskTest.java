package net.solvatro.drones.drone;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** How tasks travel as ids and which ones a drone flies by itself. */
class DroneTaskTest {

    @Test
    void idsOutOfRangeGiveIdle() {
        assertEquals(DroneTask.IDLE, DroneTask.byId(-1));
        assertEquals(DroneTask.IDLE, DroneTask.byId(DroneTask.values().length));
        assertEquals(DroneTask.WINGMAN, DroneTask.byId(DroneTask.WINGMAN.ordinal()));
    }

    @Test
    void onlyIdleAndPilotedAreNotAutonomous() {
        for (DroneTask t : DroneTask.values()) {
            assertEquals(t != DroneTask.IDLE && t != DroneTask.PILOTED, t.isAutonomous(), t.name());
        }
    }
}
