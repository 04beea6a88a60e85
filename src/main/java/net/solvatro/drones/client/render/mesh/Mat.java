package net.solvatro.drones.client.render.mesh;

/**
 * Every surface the game's models use. Each material owns one cell of a
 * square texture atlas, chosen by its ordinal.
 */
public enum Mat {
    // ---- Airframe ----
    OLIVE(false),
    OLIVE_DARK(false),
    GUNMETAL(false),
    CARBON(false),
    RUBBER(false),       // bands, grip pads, tabs
    BRASS(false),        // cartridge cases
    COPPER(false),       // bullets
    STEEL(false),        // pins, clips, latches
    COYOTE(false),
    ROTOR(false),
    // ---- LEDs / displays ----
    LED_RED(false),
    LED_GREEN(false),
    LED_BLUE(false),
    LCD(false),
    SEGMENT(false),
    FLASH_STAR(true),
    FLASH_SIDE(true),
    BELT_LINK(false),
    // ---- Battery / power ----
    BATTERY(false),
    BATTERY_LABEL(true),
    GOLD(false),         // contact pads
    SOLAR_CELL(true),
    // ---- Item / barrel ----
    ALUMINIUM(false),
    PLASTIC(false),
    GRIP(false),
    // ---- Panel graphics ----
    ICON_POWER(true),
    ICON_SWARM(true),
    ICON_SENTRY(true),
    ICON_TARGET(true),
    ICON_HOME(true),
    ICON_LAND(true),
    ICON_PREV(true),
    ICON_NEXT(true),
    BUTTON(false),
    HAZARD(false),
    // ---- Dock ----
    DOCK_PANEL(false),
    DOCK_PAD(true),
    CHARGER(false),
    SLOT_DARK(false),
    CABLE(false),
    // ---- Antenna / lens ----
    ANTENNA(false),
    LENS(true),
    // ---- Details ----
    GRILLE(false),
    TRACER(false),
    WHITE_DECAL(true),
    RAIL(false),
    ROTOR_BLUR(true),
    UNIT_DECAL(true),
    SCREEN_FRAME(false),
    CELL_BACK(false),
    BLACK(false),
    PROP_TIP(false),
    HIGHLIGHT(false),
    RED_TINT(false),
    WHITE_LED(false),
    ICON_TARGET_MODE(true),
    ICON_DOCK(true),
    PCB(true),
    SB_SHELL(false),
    SB_COLLAR(false),
    SB_DOME(false),
    SB_PROP(false),
    SB_CHARGE(true),
    SB_WIRE(false),
    SB_BELLY(false),
    // ---- C4 charge ----
    C4_PUTTY(false),
    C4_FILM(false),
    C4_LABEL(true),
    // ---- Tablet ----
    TAB_SHELL(false),
    TAB_BUMPER(false),
    TAB_GLASS(false),
    TAB_SCREEN_OFF(true),
    TAB_ACCENT(false),
    // ---- Box ----
    BOX_SHELL(false),
    BOX_FOAM(false),
    BOX_PLATE(true),
    BOX_HINGE(false),
    BLOOD_HOLE(true),
    SB_BLUR(true);

    /** Cells per atlas row and column. */
    public static final int ATLAS_TILES = 16;
    /** Size of one atlas cell in UV units. */
    public static final float TILE = 0.0625F;
    public static final float UNITS_PER_TILE = 8.0F;

    public final boolean fit;

    Mat(boolean fit) {
        this.fit = fit;
    }

    /** Left edge of this material's atlas cell. */
    public float u0() {
        // Cells follow declaration order, so inserting or reordering constants moves every later
        // material to a different atlas cell. Ordinal 17 gives column 1, so u0 is 0.0625.
        return ordinal() % ATLAS_TILES * TILE;
    }

    /** Top edge of this material's atlas cell. */
    public float v0() {
        // Integer division gives the row before scaling, so ordinal 17 is row 1 with v0 of 0.0625.
        // With 16 by 16 cells, ordinals of 256 and up would give a v0 of 1 or more, outside the
        // atlas.
        return ordinal() / ATLAS_TILES * TILE;
    }
}
