// Stand-in for Minecraft's EnvironmentAttribute (the game is not available here): a value of the surroundings at a place and time.
package net.minecraft.world.attribute;

import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class EnvironmentAttribute<T> {
    private final BiFunction<Level, BlockPos, T> source;

    EnvironmentAttribute(BiFunction<Level, BlockPos, T> source) {
        this.source = source;
    }

    T valueAt(Level level, BlockPos pos) {
        return source.apply(level, pos);
    }
}
