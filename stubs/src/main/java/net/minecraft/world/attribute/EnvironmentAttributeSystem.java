// Stand-in for Minecraft's environment attribute system (the game is not available here): a level's attribute values by place.
package net.minecraft.world.attribute;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class EnvironmentAttributeSystem {
    private final Level level;

    public EnvironmentAttributeSystem(Level level) {
        this.level = level;
    }

    public <T> T getValue(EnvironmentAttribute<T> attribute, BlockPos pos) {
        return attribute.valueAt(level, pos);
    }
}
