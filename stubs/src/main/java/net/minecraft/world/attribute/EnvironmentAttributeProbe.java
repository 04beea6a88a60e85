// Stand-in for Minecraft's EnvironmentAttributeProbe (the game is not available here): attribute values where the camera is.
package net.minecraft.world.attribute;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class EnvironmentAttributeProbe {
    private Level level;
    private BlockPos pos = BlockPos.ZERO;

    /** Moves the probe to the camera's level and position for the frame. */
    public void tick(Level level, Vec3 position) {
        this.level = level;
        this.pos = BlockPos.containing(position);
    }

    public <T> T getValue(EnvironmentAttribute<T> attribute, float partialTick) {
        return level.environmentAttributes().getValue(attribute, pos);
    }
}
