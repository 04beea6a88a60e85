// Stand-in for Minecraft's MapColor (the game is not available here): the colour a block shows on maps.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor GRASS = new MapColor(0x7FB238);
    public static final MapColor SAND = new MapColor(0xF7E9A3);
    public static final MapColor FIRE = new MapColor(0xFF0000);
    public static final MapColor ICE = new MapColor(0xA0A0FF);
    public static final MapColor METAL = new MapColor(0xA7A7A7);
    public static final MapColor PLANT = new MapColor(0x007C00);
    public static final MapColor SNOW = new MapColor(0xFFFFFF);
    public static final MapColor CLAY = new MapColor(0xA4A8B8);
    public static final MapColor DIRT = new MapColor(0x976D4D);
    public static final MapColor STONE = new MapColor(0x707070);
    public static final MapColor WATER = new MapColor(0x4040FF);
    public static final MapColor WOOD = new MapColor(0x8F7748);
    public static final MapColor COLOR_PINK = new MapColor(0xF27FA5);
    public static final MapColor COLOR_GRAY = new MapColor(0x4C4C4C);
    public static final MapColor COLOR_LIGHT_GRAY = new MapColor(0x999999);
    public static final MapColor COLOR_PURPLE = new MapColor(0x7F3FB2);
    public static final MapColor COLOR_BROWN = new MapColor(0x664C33);
    public static final MapColor COLOR_BLACK = new MapColor(0x191919);
    public static final MapColor PODZOL = new MapColor(0x815631);
    public static final MapColor NETHER = new MapColor(0x700200);
    public static final MapColor TERRACOTTA_ORANGE = new MapColor(0x9F5224);
    public static final MapColor TERRACOTTA_YELLOW = new MapColor(0xBA8524);
    public static final MapColor CRIMSON_NYLIUM = new MapColor(0xBD3031);
    public static final MapColor WARPED_NYLIUM = new MapColor(0x167E86);

    /**
     * The game's MapColor also has an id field and many more colours.
     */
    public final int col;

    private MapColor(int col) {
        this.col = col;
    }
}
