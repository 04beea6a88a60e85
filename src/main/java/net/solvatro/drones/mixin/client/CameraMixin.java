package net.solvatro.drones.mixin.client;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.solvatro.drones.client.pilot.PilotClient;
import net.solvatro.drones.client.slaughterbot.BoxHands;
import net.solvatro.drones.client.slaughterbot.FeedClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Client camera handling for drones: while the feed follows a drone or the player
 * pilots one, the camera rides that drone and uses the feed's or pilot's look angles,
 * chase distance and field of view.
 */
@Mixin(Camera.class)
public abstract class CameraMixin {

    @Shadow
    private Entity entity;

    @Shadow
    private boolean detached;

    @Shadow
    protected abstract void move(float dist, float y, float z);

    @Shadow
    protected abstract void setPosition(Vec3 pos);

    @Shadow
    public abstract Vec3 position();

    @Shadow
    protected abstract void setRotation(float yRot, float xRot);

    @Shadow
    private float getMaxZoom(float startingDistance) {
        throw new AssertionError(); // mixin body — replaced by the target's code
    }

    /**
     * Swaps the camera's focused entity to the feed's drone before alignment.
     */
    @Inject(method = "alignWithEntity", at = @At("HEAD"))
    private void drones$feedFollows(float partialTicks, CallbackInfo ci) {
        Entity d = FeedClient.hudDrone();
        // This runs at HEAD, so everything alignWithEntity does afterwards uses the drone as its
        // focus.
        if (d != null && this.entity != d) {
            this.entity = d;
        }
    }

    /** The feed's view angles while following, the pilot's free-look angles while piloting, otherwise null. */
    private float[] drones$look() {
        // Following is checked before piloting, so the feed's angles win when both apply.
        if (this.entity != null && FeedClient.isFollowing(this.entity)) {
            return FeedClient.viewAngles(Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false));
        } else if (this.entity != null && this.entity == PilotClient.getDrone()) {
            return PilotClient.freeLookAngles();
        }

        return null;
    }

    /**
     * Replaces the focused entity's yaw with the free-look yaw when one applies.
     */
    @Redirect(
            method = "alignWithEntity",
            at =
                    @At(
                            value = "INVOKE",
                            target = "Lnet/minecraft/world/entity/Entity;getViewYRot(F)F"))
    private float drones$freeLookYaw(Entity entity, float partialTicks) {
        // In the look array, index 0 is yaw and index 1 is pitch.
        float[] look = drones$look();
        return look != null ? look[0] : entity.getViewYRot(partialTicks);
    }

    @Redirect(
            method = "alignWithEntity",
            at =
                    @At(
                            value = "INVOKE",
                            target = "Lnet/minecraft/world/entity/Entity;getViewXRot(F)F"))
    private float drones$freeLookPitch(Entity entity, float partialTicks) {
        float[] look = drones$look();
        return look != null ? look[1] : entity.getViewXRot(partialTicks);
    }

    /**
     * Uses the feed's or the pilot's chase distance as the third-person zoom.
     */
    @ModifyArg(
            method = "alignWithEntity",
            at =
                    @At(
                            value = "INVOKE",
                            target = "Lnet/minecraft/client/Camera;getMaxZoom(F)F"))
    private float drones$chaseDistance(float desired) {
        if (this.entity != null && FeedClient.isFollowing(this.entity)) {
            // The feed's distance replaces the desired one outright. The pilot's distance is
            // derived from it.
            return (float) FeedClient.chaseDistance();
        } else if (this.entity != null && this.entity == PilotClient.getDrone()) {
            return (float) PilotClient.chaseDistance(desired);
        }

        return desired;
    }

    /**
     * Fixed field of view while riding a drone's feed.
     */
    @Inject(method = "calculateFov", at = @At("RETURN"), cancellable = true)
    private void drones$feedFov(float partialTicks, CallbackInfoReturnable<Float> cir) {
        if (FeedClient.ridesDrone()) {
            // The result is 46 degrees regardless of the FOV that vanilla computed, including the
            // player's setting.
            cir.setReturnValue(46.0F);
        }
    }

    /**
     * In first person, offsets the eye by {@link BoxHands#bendOffset} while bending to the box.
     */
    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void drones$bendToBox(float partialTicks, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // This applies only in first person with the local player as the focus.
        if (!this.detached && this.entity != null && this.entity == mc.player) {
            Vec3 offset = BoxHands.bendOffset(this.position(), partialTicks);
            if (offset != null) {
                this.setPosition(this.position().add(offset));
            }
        }
    }

    /**
     * Positions the feed camera: uses the feed's chase view if there is one, otherwise
     * pulls a camera that strayed too far back to the drone, then lifts it out of any fluid.
     */
    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void drones$feedOutOfWater(float partialTicks, CallbackInfo ci) {
        // Every later step reads the entity's level, so a null level ends the method here.
        if (this.entity == null || !FeedClient.isFollowing(this.entity) || this.entity.level() == null) return;

        // The chase array holds x, y, z, yaw and pitch, in that order.
        double[] chase = FeedClient.chaseView(partialTicks);
        if (chase != null) {
            this.setPosition(new Vec3(chase[0], chase[1], chase[2]));
            this.setRotation((float) chase[3], (float) chase[4]);
        } else {
            // a camera further than the chase distance plus slack snaps back to the drone's eye
            Vec3 eye = this.entity.position().add(0.0, this.entity.getEyeHeight(), 0.0);
            // For example, with a chase distance of 4, a camera more than 6.5 blocks from the
            // drone's eye snaps back.
            double slack = FeedClient.chaseDistance() + 2.5;
            if (this.position().distanceTo(eye) > slack) {
                this.setPosition(eye);
                if (this.detached) {
                    // A negative distance moves the camera backwards along its view. getMaxZoom
                    // can shorten this distance when blocks are in the way.
                    this.move(-this.getMaxZoom((float) FeedClient.chaseDistance()), 0.0F, 0.0F);
                }
            }
        }

        // raise the camera above the fluid surface, at most four blocks' worth of steps
        Vec3 p = this.position();
        for (int i = 0; i < 4; i++) {
            BlockPos b = BlockPos.containing(p);
            FluidState f = this.entity.level().getFluidState(b);
            // The loop stops once the point is outside fluid or already 0.1 above the surface.
            if (f.isEmpty() || p.y > b.getY() + f.getHeight(this.entity.level(), b) + 0.1) {
                break;
            }

            // Lifting to 0.15 clears the 0.1 threshold. The next step then tests the block the new
            // point lies in, so stacked fluid takes several steps.
            p = new Vec3(p.x, b.getY() + f.getHeight(this.entity.level(), b) + 0.15, p.z);
        }

        // p is only a new object if it was lifted, so this is a reference check.
        if (p != this.position()) {
            this.setPosition(p);
        }
    }

    /**
     * In first person while piloting, moves the camera forward to the drone's camera position.
     */
    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void drones$noseCamera(float partialTicks, CallbackInfo ci) {
        if (!this.detached && this.entity != null && PilotClient.isActive() && this.entity == PilotClient.getDrone()) {
            // This moves the camera forward along its view by the drone's camera offset.
            this.move(PilotClient.getDrone().getCameraForward(), 0.0F, 0.0F);
        }
    }
}
