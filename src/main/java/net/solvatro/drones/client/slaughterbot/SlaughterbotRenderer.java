/*
 * Renders the drone from a per-frame snapshot. extractRenderState fills a State with interpolated
 * yaw, pitch, rotor speed and angle, the drone's state code, and the armed and lights flags.
 * submit then lifts, wobbles, rotates and scales the pose before the model draws through a
 * MatrixMeshSink.
 */
package net.solvatro.drones.client.slaughterbot;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.solvatro.drones.client.render.MatrixMeshSink;
import net.solvatro.drones.client.render.model.SlaughterbotModel;
import net.solvatro.drones.slaughterbot.SlaughterbotEntity;

/**
 * Renders the drone through {@link SlaughterbotModel}.
 *
 * <p>{@link #shouldRender} hides a followed drone when the camera sits within 0.28 blocks
 * of its centre, so its body does not fill the follow view. Orientation follows entity
 * yaw/pitch; blade spin follows the entity's rotor speed and angle.
 */
public class SlaughterbotRenderer extends EntityRenderer<SlaughterbotEntity, SlaughterbotRenderer.State> {

    /**
     * Filled by extractRenderState and read only by submit; the nested model state is handed whole
     * to SlaughterbotModel.render.
     */
    public static class State extends EntityRenderState {
        final SlaughterbotModel.State model = new SlaughterbotModel.State();
        float yaw;
        float tilt;
        float time;
        int state;
    }

    public SlaughterbotRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.08F;
        this.shadowStrength = 0.5F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public boolean shouldRender(SlaughterbotEntity entity, Frustum frustum, double camX, double camY, double camZ, float partialTick) {
        if (FeedClient.isFollowing(entity)) {
            Vec3 eye = Minecraft.getInstance().gameRenderer.mainCamera().position();
            // The centre is the interpolated entity position raised by half the bounding-box
            // height, so a 0.3-tall box is measured 0.15 above its base.
            Vec3 center = entity.getPosition(partialTick).add(0.0, entity.getBbHeight() / 2.0F, 0.0);
            if (eye.distanceTo(center) < 0.28) return false;
        }
        return super.shouldRender(entity, frustum, camX, camY, camZ, partialTick);
    }

    @Override
    public void extractRenderState(SlaughterbotEntity entity, State out, float partialTick) {
        super.extractRenderState(entity, out, partialTick);
        // rotLerp blends yaw across the shorter arc, so 179 to -179 does not swing through zero;
        // pitch uses plain lerp.
        out.yaw = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
        out.tilt = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        // Fractional ticks keep animation smooth between ticks: tick 100 at partialTick 0.25 gives
        // 100.25.
        out.time = entity.tickCount + partialTick;
        out.state = entity.getState();
        out.model.time = out.time;
        out.model.rotorSpeed = Mth.lerp(partialTick, entity.prevRotorSpeed, entity.rotorSpeed);
        out.model.rotorAngle = Mth.lerp(partialTick, entity.prevRotorAngle, entity.rotorAngle);
        // The model is armed only in the terminal or attached state, and its lights go off only
        // while falling.
        out.model.armed = out.state == SlaughterbotEntity.STATE_TERMINAL
                || out.state == SlaughterbotEntity.STATE_ATTACHED;
        out.model.lights = out.state != SlaughterbotEntity.STATE_FALLING;
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector nodes, CameraRenderState camera) {
        pose.pushPose();
        pose.translate(0.0, 0.045, 0.0);
        // State 0: small hover wobble
        if (state.state == SlaughterbotEntity.STATE_FLY) {
            // Each axis uses its own frequency, so the offsets of at most 0.004 to 0.006 blocks
            // drift out of step.
            pose.translate(
                    Math.sin(state.time * 0.9) * 0.004,
                    Math.sin(state.time * 0.63) * 0.006,
                    Math.cos(state.time * 0.77) * 0.004);
        }
        // Yaw is applied before pitch, so the tilt turns about the drone's own side axis.
        pose.rotate(Axis.YP.rotationDegrees(-state.yaw));
        pose.rotate(Axis.XP.rotationDegrees(state.tilt));
        if (state.state == SlaughterbotEntity.STATE_FLY) {
            // A roll sway of up to 2.5 degrees either way, only in flight.
            pose.rotate(Axis.ZP.rotationDegrees((float) Math.sin(state.time * 1.3) * 2.5f));
        }
        // 0.46/16 makes 16 model units span 0.46 blocks.
        float scale = 0.46f / 16f;
        pose.scale(scale, scale, scale);

        SlaughterbotModel.render(new MatrixMeshSink(pose, nodes, state.lightCoords,
                OverlayTexture.NO_OVERLAY), state.model);
        // The pose is popped first, so the parent's submission gets none of this translation,
        // rotation or scale.
        pose.popPose();
        super.submit(state, pose, nodes, camera);
    }
}
