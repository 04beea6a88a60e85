// Stand-in for Minecraft's Heightmap (the game is not available here): the kinds of column top the world answers.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
    public enum Types {
        WORLD_SURFACE(s -> !s.isAir()),
        OCEAN_FLOOR_WG(BlockState::blocksMotion),
        MOTION_BLOCKING(s -> s.blocksMotion() || !s.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(s -> (s.blocksMotion() || !s.getFluidState().isEmpty()) && !s.is(BlockTags.LEAVES));

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) {
            this.opaque = opaque;
        }

        /** Whether a block of this state counts as the column's top. */
        public Predicate<BlockState> isOpaque() {
            return opaque;
        }
    }
}
