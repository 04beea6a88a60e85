package net.solvatro.drones.slaughterbot.map;

/** The palette and shading pass for the tablet map's tiles.
 *  <p>It takes vanilla's map colours and renders them in a muted, mapmaker's-ink style: water darkens with its depth,
 *  and each slope gets a small hillshade, so mountains stand up out of a flat tile. */
public final class MapTone {

    private MapTone() {}

    /** The shallow-water tint, and the deep tint it shifts to: shallow water a teal, full depth a navy, so an ocean draws
     *  itself darker the further down its floor lies. */
    private static final int WATER_SHALLOW = 0x2F6F96;
    private static final int WATER_DEEP = 0x0D2A44;

    /** The tint a column's depth gives its water: moving from the shallow teal to the deep navy over twelve blocks and
     *  holding there. */
    public static int water(int depth) {
        // Depth 6 gives half of each tint; from 12 blocks down the colour stays WATER_DEEP.
        final float t = Math.min(1F, depth / 12F);
        return mix(WATER_SHALLOW, WATER_DEEP, t);
    }

    /** The hillshade a surface's own lay gives it: a column's height against its north and west neighbours brightens
     *  the slope that faces the light and darkens the one turned from it, clamped to 35% either way. */
    public static float shade(int h, int north, int west) {
        // Each block a column stands above its north or west neighbour adds 6%. With h 70, north
        // 68 and west 69 the sum is 3, giving 1.18. About six blocks of combined rise reach the
        // 1.35 cap.
        return 1F + Math.max(-0.35F, Math.min(0.35F, (h - north + (h - west)) * 0.06F));
    }

    /** The mapmaker's palette itself: the colour desaturated, darkened, lifted by a small cool offset, and the whole
     *  carried by the hillshade. */
    public static int tone(int rgb, float shade) {
        float r = ((rgb >> 16) & 0xFF) / 255F;
        float g = ((rgb >> 8) & 0xFF) / 255F;
        float b = (rgb & 0xFF) / 255F;
        // Perceived brightness, with green weighted most; saturation then keeps 55% of each
        // channel's distance from it.
        final float l = 0.3F * r + 0.59F * g + 0.11F * b;
        final float sat = 0.55F;
        r = l + (r - l) * sat;
        g = l + (g - l) * sat;
        b = l + (b - l) * sat; // pull every colour toward its grey so meadows and seas both soften
        // The offsets are added after scaling, so even black comes out a dark blue-grey of about
        // 9, 13, 18.
        final float k = 0.58F * shade;
        r = r * k + 0.035F;
        g = g * k + 0.05F;
        b = b * k + 0.07F;
        // The result is opaque; callers that need bare RGB mask the alpha off.
        return 0xFF000000 | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    /**
     * Only the low 24 bits of each colour are read and no alpha is written. t 0 gives a, and t 1
     * gives b.
     */
    public static int mix(int a, int b, float t) {
        final int r = Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        final int g = Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        final int bl = Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (r << 16) | (g << 8) | bl;
    }

    private static int clamp(float v) {
        return Math.max(0, Math.min(255, Math.round(v * 255F)));
    }
}
