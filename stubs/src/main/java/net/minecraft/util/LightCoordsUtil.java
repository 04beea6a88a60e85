// Stand-in for Minecraft's LightCoordsUtil (the game is not available here): packs a spot's block and sky light for rendering.
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

public final class LightCoordsUtil {
    /** Block light in bits 4..7 and sky light in bits 20..23, each 0..15. */
    public static int getLightCoords(Level level, BlockPos pos) {
        return level.getBrightness(LightLayer.SKY, pos) << 20 | level.getBrightness(LightLayer.BLOCK, pos) << 4;
    }
}
