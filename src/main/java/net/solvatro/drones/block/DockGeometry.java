package net.solvatro.drones.block;

/**
 * Shared dimensions for the drone dock, in logical pixels (16 px = 1 block).
 */
public final class DockGeometry {
    /** Half the dock's width: the floor spans [-HALF, HALF] on both horizontal axes. */
    public static final float HALF = 16f;
    /** Wall thickness. */
    public static final float WALL = 1.5f;

    /**
     * The walls stand from PAD_Y up to RIM, so they rise 12 px above the top of the pad.
     */
    public static final float RIM = 15f;         // top of the walls, px
    public static final float PAD_Y = 3f;        // top of the pad, px
    /**
     * The seat uses the same centre-origin coordinates as OPEN_BOXES: on the centre line in x, 1.4
     * px toward -Z.
     */
    public static final float SEAT_X = 0f;       // the drone's seat on the pad, px
    public static final float SEAT_Z = -1.4f;    // the drone's seat on the pad, px
    /** Offset from the main part's origin to the dock centre. */
    public static final float MAIN_TO_CENTRE_X = 8f;
    public static final float MAIN_TO_CENTRE_Z = -8f;

    /** Corner origins of the dock's four quarters, px. */
    public static final float[][] QUARTERS = {{-16, 0}, {0, 0}, {-16, -16}, {0, -16}};

    /** Open-mode boxes as {x1, y1, z1, x2, y2, z2}, px. */
    public static final float[][] OPEN_BOXES = {
            {-HALF, 0, -HALF, HALF, PAD_Y, HALF},                                  // floor
            {-HALF, PAD_Y, -HALF, HALF, RIM, -HALF + WALL},                        // wall along -Z
            {-HALF, PAD_Y, HALF - WALL, HALF, RIM, HALF},                          // wall along +Z
            {-HALF, PAD_Y, -HALF + WALL, -HALF + WALL, RIM, HALF - WALL},          // wall along -X
            {HALF - WALL, PAD_Y, -HALF + WALL, HALF, RIM, HALF - WALL},            // wall along +X
    };

    /**
     * Constants only, no instances.
     */
    private DockGeometry() {}
}
