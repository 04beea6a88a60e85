// Stand-in for Minecraft's InterpolationHandler (the game is not available here): eases a client entity toward position updates.
package net.minecraft.world.entity;

import net.minecraft.core.PositionAndRotation;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public interface InterpolationHandler {
    InterpolationHandler NO_OP = new InterpolationHandler() {
        @Override
        public PositionAndRotation target() {
            return null;
        }

        @Override
        public boolean interpolateTo(@Nullable PositionPath position, float yRot, float xRot, boolean hasRotation) {
            return false;
        }

        @Override
        public void interpolate() {
        }

        @Override
        public void applyPredictedMovement(Vec3 movement) {
        }

        @Override
        public boolean hasActiveInterpolation() {
            return false;
        }

        @Override
        public void cancel() {
        }
    };

    @Nullable
    PositionAndRotation target();

    /** Starts easing toward the update; false when this handler does not interpolate (the entity then snaps). */
    boolean interpolateTo(@Nullable PositionPath position, float yRot, float xRot, boolean hasRotation);

    void interpolate();

    void applyPredictedMovement(Vec3 movement);

    boolean hasActiveInterpolation();

    void cancel();
}
