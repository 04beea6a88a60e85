// Stand-in for Minecraft's ClipContext (the game is not available here): a ray and which shapes it stops at.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    public Fluid getFluid() {
        return fluid;
    }

    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        return block == Block.VISUAL ? state.getVisualShape(level, pos, CollisionContext.empty())
                : state.getCollisionShape(level, pos);
    }

    /** Which block shape stops the ray. No block here shapes itself by who asks, so the entity is not kept. */
    public enum Block {
        COLLIDER,
        VISUAL
    }

    public enum Fluid {
        NONE,
        ANY;

        public boolean canPick(FluidState state) {
            return this == ANY && !state.isEmpty();
        }
    }
}
