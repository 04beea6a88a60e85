package net.solvatro.drones.client.slaughterbot;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.LightLayer;

/**
 * Whether the feed's night-vision treatment is currently on.
 *
 * <p>Judged from the time of day and the light level at the camera position, with
 * hysteresis so the state doesn't flicker at the thresholds.</p>
 */
public final class FeedNightVision {
    private FeedNightVision() {}

    /** Daylight factor below which it counts as night. */
    private static final float SKY_DARK = 0.25f;
    /** Light level at or below which the camera position counts as dark. */
    private static final int BLOCK_DARK = 5;

    // hysteresis: once on, the thresholds are loosened so small light changes
    // don't toggle the treatment back and forth
    private static boolean on;

    public static boolean isOn() { return on; }

    public static void tick(Minecraft mc) {
        // Clearing the flag here means the next feed starts from the strict thresholds.
        if (!FeedClient.isActive() || mc.level == null) { on = false; return; }
        // a dimension without skylight is always treated as dark
        if (!mc.level.dimensionType().hasSkyLight()) { on = true; return; }

        Camera cam = mc.gameRenderer.mainCamera();
        BlockPos pos = BlockPos.containing(cam.position());

        // effective light here: block light, or sky light scaled by how much daylight there is
        float sky = cam.attributeProbe().getValue(EnvironmentAttributes.SKY_LIGHT_FACTOR, 1f);
        // A sky factor at or below 0.2 counts as full night, and 0.6 gives 0.5.
        float day = Mth.clamp((sky - 0.2f) / 0.8f, 0f, 1f);   // 0 = night, 1 = full day
        // Night starts below 0.25 but, once on, lasts until daylight reaches 0.35.
        boolean skyDark = on ? day < SKY_DARK + 0.1f : day < SKY_DARK;

        int block = Math.max(mc.level.getBrightness(LightLayer.BLOCK, pos),
                Math.round(mc.level.getBrightness(LightLayer.SKY, pos) * day));
        // Turns on at 5 or less and stays on up to 7.
        boolean blockDark = on ? block <= BLOCK_DARK + 2 : block <= BLOCK_DARK;

        on = skyDark || blockDark;
    }
}
