// Stand-in for Minecraft's FluidState (the game is not available here): the fluid held at a block position.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FluidState {
    private final Fluid type;
    private final float height;

    FluidState(Fluid type, float height) {
        this.type = type;
        this.height = height;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean is(TagKey<Fluid> tag) {
        return BuiltInRegistries.FLUID.wrapAsHolder(type).is(tag);
    }

    /** Every fluid here is a source block. */
    public boolean isSource() {
        return !isEmpty();
    }

    /** Surface height inside the block, 0..1. */
    public float getHeight(BlockGetter level, BlockPos pos) {
        // Ignores level and pos; in the game, the same fluid above gives height 1.
        return height;
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return Shapes.box(0, 0, 0, 1, height, 1);
    }
}
