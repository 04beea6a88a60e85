package net.solvatro.drones.drone;

import net.minecraft.core.PositionAndRotation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.PositionPath;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * An {@link InterpolationHandler} that eases a drone's position and rotation
 * toward each server snapshot over {@value #STEPS} client ticks. Drones that are
 * simulated locally ignore the server updates.
 */
final class DroneInterpolation implements InterpolationHandler {

	/** Lerp window in client ticks. */
	static final int STEPS = 3;

	private final AbstractDroneEntity drone;

	double x;
	double y;
	double z;
	float yRot;
	float xRot;
	int steps;

	DroneInterpolation(AbstractDroneEntity drone) {
		this.drone = drone;
	}

	@Nullable
	public PositionAndRotation target() {
		// Null when no target is pending.
		return this.steps > 0 ? PositionAndRotation.of(new Vec3(this.x, this.y, this.z), this.yRot, this.xRot) : null;
	}

	public boolean interpolateTo(@Nullable PositionPath position, float yRot, float xRot, boolean hasRotation) {
		// A locally simulated drone drives its own position; ignore server updates.
		if (AbstractDroneEntity.clientHooks != null && AbstractDroneEntity.clientHooks.isLocallySimulated(this.drone)) {
			// Still reports the update as handled, so no pending target is set.
			return true;
		}
		// Without a position keep the pending target (or the current position);
		// without a rotation keep the current facing.
		Vec3 to = position != null
				? position.endPosition()
				: (this.steps > 0 ? new Vec3(this.x, this.y, this.z) : this.drone.position());
		set(to, hasRotation ? yRot : this.drone.getYRot(), hasRotation ? xRot : this.drone.getXRot(), STEPS);
		return true;
	}

	void set(Vec3 to, float yRot, float xRot, int steps) {
		this.x = to.x;
		this.y = to.y;
		this.z = to.z;
		this.yRot = yRot;
		this.xRot = xRot;
		this.steps = steps;
	}

	/**
	 * Intentionally empty: the motion is applied by step().
	 */
	@Override
	public void interpolate() {
	}

	/** Advance one client tick toward the target (motion + heading). */
	void step() {
		if (this.steps <= 0) {
			return;
		}
		// Each tick covers 1/steps of the remaining gap, so the drone lands exactly on the target
		// when steps reaches 1. For example, from 0 to 9 over 3 steps it passes 3, 6, 9.
		double nx = this.drone.getX() + (this.x - this.drone.getX()) / this.steps;
		double ny = this.drone.getY() + (this.y - this.drone.getY()) / this.steps;
		double nz = this.drone.getZ() + (this.z - this.drone.getZ()) / this.steps;
		// wrapDegrees takes the short way round: from 350 to 10 it turns +20, not -340. Pitch is
		// not wrapped.
		this.drone.setYRot(this.drone.getYRot() + Mth.wrapDegrees(this.yRot - this.drone.getYRot()) / this.steps);
		this.drone.setXRot(this.drone.getXRot() + (this.xRot - this.drone.getXRot()) / this.steps);
		this.steps--;
		this.drone.setPos(nx, ny, nz);
	}

	public void applyPredictedMovement(Vec3 movement) {
	}

	@Override
	public boolean hasActiveInterpolation() {
		return this.steps > 0;
	}

	public void cancel() {
		// Drops any pending target. The drone stays where it currently is.
		this.steps = 0;
	}
}
