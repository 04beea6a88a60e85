package net.solvatro.drones.block;

/**
 * The dock's service animation: a timeline of phases and the part poses for each.
 *
 * All geometry is model pixels (16 px = 1 block). The carriage's Z runs between −1.5 (over the
 * freight box) and 7.4 (at the loader); the head's Y runs between 8.55 (over the box) and 6.75
 * (at the cradle).
 */
public final class DockService {
    /** Ticks per loader stroke. */
    public static final int LOAD_STROKE = 10;
    public static final int ROUNDS_PER_STROKE = 40;
    public static final int LOOP_OUT = 8;
    /** Held pack dimensions, px. */
    public static final float PACK_W = 1.6f;
    public static final float PACK_H = 2.3f;
    public static final float PACK_L = 4.4f;
    /** Palm's x offset from the held pack. */
    public static final float GRIP_OFFSET = 1.2f;

    // ---- Freight box ----
    public static final float BOX_PACK_X = 4.75f;
    public static final float BOX_PACK_Y = 5.55f;
    public static final float BOX_PACK_Z = -0.1f;
    public static final float DOOR_HINGE_X = 6.05f;   // door hinge x
    public static final float DOOR_HINGE_Y = 4.2f;    // door hinge height
    public static final float DOOR_OPEN_DEG = 95f;    // door angle when fully open

    /** Held x with the gripper reached into the box. */
    public static final float BOX_X = 4.75f;
    /** Head height over the freight box. */
    public static final float BOX_Y = 8.55f;
    /** Carriage Z over the freight box. */
    public static final float BOX_Z = -1.5f;

    public static final float HELD_X = 10.7f;        // held x with the gripper drawn in

    /** Carriage Z at the loader. */
    public static final float LOADER_Z = 7.4f;

    public static final float CRADLE_TOP = 5.6f;
    /** Head height at the cradle. */
    public static final float CRADLE_Y = 6.75f;

    public static final float LINKER_Z = 10.8f;
    public static final float LOOP_UPPER_Y = 7.45f;
    public static final float LOOP_LOWER_Y = 6.15f;

    public static final float RAIL_Y = 11.7f;
    /** Head height at rest. */
    public static final float HEAD_PARK_Y = 9.6f;

    /** Head clearance above the cradle, px. */
    private static final float CLEAR = 0.8f;

    /** Nothing held. */
    public static final int PACK_NONE = 0;
    /** Pack held in the gripper. */
    public static final int PACK_GRIPPER = 1;
    /** Pack resting in the cradle. */
    public static final int PACK_CRADLE = 2;

    /** The service phases in order, each with its duration in ticks. */
    public enum Phase {
        /**
         * IDLE and LOAD have zero length here. The LOAD pose is defined for any t, and strokes
         * continue for as long as it runs.
         */
        IDLE(0),
        OPEN(14),       // carriage moves over the box, door opens
        REACH(14),      // gripper reaches into the box and closes
        PULL(14),       // gripper draws the pack out
        CARRY(16),      // carriage carries the pack to the cradle
        PLACE(8),       // gripper releases the pack into the cradle, head lifts
        FETCH(16),      // carriage returns to the cradle while the pack lifts
        LOAD(0),        // loop engages, then the loader strokes repeat
        UNLOAD(8),      // loop disengages
        PICK(8),        // head lowers and grips the pack in the cradle
        BRING(16),      // carriage carries the pack back to the box
        PUSH(14),       // gripper pushes the pack into the box
        RELEASE(12),    // gripper lets go and draws back
        CLOSE(14);      // carriage returns to rest, door closes

        public final int ticks;

        Phase(int ticks) {
            this.ticks = ticks;
        }

        /** True from PULL through PUSH. */
        public boolean dockHoldsBelt() {
            // This relies on declaration order. Moving a constant changes which phases fall
            // between PULL and PUSH.
            return ordinal() >= PULL.ordinal() && ordinal() <= PUSH.ordinal();
        }
    }

    /** Animated part poses. */
    public static final class Pose {
        /** Carriage Z. */
        public float carriageZ = LOADER_Z;
        /** Head Y. */
        public float headY = HEAD_PARK_Y;
        /** Gripper reach, 0 = drawn in, 1 = in the box. */
        public float reach;
        /** Gripper closure, 1 = closed. */
        public float grip;
        /** What is held, one of the PACK_ constants. */
        public int pack = PACK_NONE;
        /** Lift of the pack in the cradle. */
        public float packLift = 1f;
        /** Loop engagement, 0..1. */
        public float loop;
        /** Loader stroke progress, 0..1. */
        public float stroke;
        /** Loop travel, px. */
        public float loopTravel;
        /** Door opening, 0 = shut, 1 = open. */
        public float door;
        /** 1 while the box is closed, 0 while it is open. */
        public float run = 1f;

        /**
         * The palm sits GRIP_OFFSET past the held pack. Reach 0 gives 11.9, reach 1 gives 5.95.
         */
        public float palmX() {
            return DockService.lerp(reach, HELD_X, BOX_X) + GRIP_OFFSET;
        }

        public float heldX() {
            return DockService.lerp(reach, HELD_X, BOX_X);
        }
    }

    /** Pose the dock for {@code phase} at tick {@code t}. */
    public static void pose(Phase phase, float t, Pose p) {
        // Every field is reset to its rest value first, so a reused Pose carries nothing over and
        // each case sets only what differs.
        p.carriageZ = LOADER_Z;
        p.headY = HEAD_PARK_Y;
        p.reach = 0f;
        p.grip = 0f;
        p.pack = PACK_NONE;
        p.packLift = 1f;
        p.loop = 0f;
        p.stroke = 0f;
        p.loopTravel = 0f;
        p.door = 0f;
        p.run = 1f;
        switch (phase) {
            case IDLE -> {
            }
            case OPEN -> {
                // OPEN: run falls over ticks 0 to 10, the carriage and head move over 0 to 14, and
                // the door starts at tick 3.
                float ph = ease(t, 0f, 14f);
                p.run = 1f - ease(t, 0f, 10f);
                p.carriageZ = lerp(ph, LOADER_Z, BOX_Z);
                p.headY = lerp(ph, HEAD_PARK_Y, BOX_Y);
                p.door = ease(t, 3f, 14f);
            }
            case REACH -> {
                atBox(p);
                p.reach = ease(t, 0f, 11f);
                p.grip = ease(t, 10f, 14f);
            }
            case PULL -> {
                atBox(p);
                p.reach = 1f - ease(t, 1f, 14f);
                p.grip = 1f;
                p.pack = PACK_GRIPPER;
            }
            case CARRY -> {
                float ph = ease(t, 0f, 16f);
                p.run = 0f;
                p.door = 1f;
                p.carriageZ = lerp(ph, BOX_Z, LOADER_Z);
                p.headY = lerp(ph, BOX_Y, CRADLE_Y);
                p.grip = 1f;
                p.pack = PACK_GRIPPER;
            }
            case PLACE -> {
                atCradle(p);
                p.grip = 1f - ease(t, 0f, 4f);
                // The head rises by 0.8 px (the CLEAR amount) between ticks 3 and 8. It ends at
                // 6.75 + 0.8 = 7.55, the height LOAD and UNLOAD hold.
                p.headY = CRADLE_Y + CLEAR * ease(t, 3f, 8f);
                p.pack = PACK_CRADLE;
            }
            case FETCH -> {
                // The carriage and head finish by tick 8, while the pack lift runs from tick 4 to
                // 16.
                float ph = ease(t, 0f, 8f);
                p.run = 0f;
                p.door = 1f;
                p.carriageZ = lerp(ph, BOX_Z, LOADER_Z);
                p.headY = lerp(ph, BOX_Y, 7.55f);
                p.pack = PACK_CRADLE;
                p.packLift = ease(t, 4f, 16f);
            }
            case LOAD -> {
                atCradle(p);
                p.headY = 7.55f;
                p.pack = PACK_CRADLE;
                p.loop = ease(t, 0f, 8f);
                // Once the loop is engaged, the loader strokes every 10 ticks.
                if (t > 8f) {
                    // s is the position within each 10-tick cycle: it rises over the first 30%,
                    // holds to 50%, and returns over the rest. Example: t = 11 gives s = 0.3 and
                    // stroke 1.
                    float s = ((t - 8f) % LOAD_STROKE) / LOAD_STROKE;
                    p.stroke = s < 0.3f ? smooth(s / 0.3f) : s < 0.5f ? 1f : 1f - smooth((s - 0.5f) / 0.5f);
                    // Loop travel grows 0.25 px per tick without bound. Example: t = 28 gives 5
                    // px.
                    p.loopTravel = (t - 8f) * 0.25f;
                }
            }
            case UNLOAD -> {
                atCradle(p);
                p.headY = 7.55f;
                p.pack = PACK_CRADLE;
                p.loop = 1f - ease(t, 0f, 8f);
            }
            case PICK -> {
                atCradle(p);
                // The head lowers from 7.55 to 6.75 over 5 ticks. The grip closes over ticks 4 to
                // 8, and the pack moves to the gripper at tick 5.
                p.headY = CRADLE_Y + CLEAR * (1f - ease(t, 0f, 5f));
                p.grip = ease(t, 4f, 8f);
                p.pack = t < 5f ? PACK_CRADLE : PACK_GRIPPER;
            }
            case BRING -> {
                float ph = ease(t, 0f, 16f);
                p.run = 0f;
                p.door = 1f;
                p.carriageZ = lerp(ph, LOADER_Z, BOX_Z);
                p.headY = lerp(ph, CRADLE_Y, BOX_Y);
                p.grip = 1f;
                p.pack = PACK_GRIPPER;
            }
            case PUSH -> {
                atBox(p);
                p.reach = ease(t, 0f, 13f);
                p.grip = 1f;
                p.pack = PACK_GRIPPER;
            }
            case RELEASE -> {
                atBox(p);
                p.grip = 1f - ease(t, 0f, 4f);
                p.reach = 1f - ease(t, 4f, 12f);
            }
            case CLOSE -> {
                // The carriage and head wait 2 ticks before moving back. The door and run start at
                // tick 0.
                float ph = ease(t, 2f, 14f);
                p.run = ease(t, 0f, 10f);
                p.carriageZ = lerp(ph, BOX_Z, LOADER_Z);
                p.headY = lerp(ph, BOX_Y, HEAD_PARK_Y);
                p.door = 1f - ease(t, 0f, 11f);
            }
        }
    }

    /**
     * At the box the door is fully open and run is 0.
     */
    private static void atBox(Pose p) {
        p.carriageZ = BOX_Z;
        p.headY = BOX_Y;
        p.door = 1f;
        p.run = 0f;
    }

    /**
     * At the cradle the door is fully open and run is 0.
     */
    private static void atCradle(Pose p) {
        p.carriageZ = LOADER_Z;
        p.headY = CRADLE_Y;
        p.door = 1f;
        p.run = 0f;
    }

    private static float ease(float t, float a, float b) {
        // t is mapped onto a..b, clamped to 0..1, then smoothed. b must exceed a. Example: ease(5,
        // 0, 10) = 0.5.
        return smooth(Math.max(0f, Math.min(1f, (t - a) / (b - a))));
    }

    private static float smooth(float x) {
        // Smoothstep 3x² − 2x³: it maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both
        // ends.
        return x * x * (3f - 2f * x);
    }

    private static float lerp(float f, float a, float b) {
        // f = 0 gives a and f = 1 gives b. f is not clamped.
        return a + (b - a) * f;
    }

    private DockService() {
    }
}
