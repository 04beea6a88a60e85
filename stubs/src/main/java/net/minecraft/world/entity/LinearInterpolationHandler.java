// Stand-in for Minecraft's LinearInterpolationHandler (the game is not available here): eases position and rotation over a fixed number of steps.
package net.minecraft.world.entity;

import net.minecraft.core.PositionAndRotation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public final class LinearInterpolationHandler implements InterpolationHandler {
    private final Entity entity;
    private final int steps;
    @Nullable private PositionAndRotation target;
    private int left;

    private LinearInterpolationHandler(Entity entity, int steps) {
        this.entity = entity;
        this.steps = steps;
    }

    public static LinearInterpolationHandler create(Entity entity, int steps) {
        return new LinearInterpolationHandler(entity, steps);
    }

    @Override
    @Nullable
    public PositionAndRotation target() {
        return left > 0 ? target : null;
    }

    @Override
    public boolean interpolateTo(@Nullable PositionPath position, float yRot, float xRot, boolean hasRotation) {
        Vec3 to = position != null ? position.endPosition() : entity.position();
        target = PositionAndRotation.of(to, hasRotation ? yRot : entity.getYRot(), hasRotation ? xRot : entity.getXRot());
        left = steps;
        return true;
    }

    /** Covers 1/left of the remaining gap, so the entity reaches the target on the last step. */
    @Override
    public void interpolate() {
        if (left <= 0 || target == null) return;
        Vec3 p = entity.position();
        Vec3 t = target.position();
        entity.setPos(p.add(t.subtract(p).scale(1.0 / left)));
        entity.setYRot(entity.getYRot() + Mth.wrapDegrees(target.yRot() - entity.getYRot()) / left);
        entity.setXRot(entity.getXRot() + (target.xRot() - entity.getXRot()) / left);
        left--;
    }

    @Override
    public void applyPredictedMovement(Vec3 movement) {
        if (target != null) target = PositionAndRotation.of(target.position().add(movement), target.yRot(), target.xRot());
    }

    @Override
    public boolean hasActiveInterpolation() {
        return left > 0;
    }

    @Override
    public void cancel() {
        left = 0;
    }
}
