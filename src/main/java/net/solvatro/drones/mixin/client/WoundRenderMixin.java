/*
 * Hooks the end of two LivingEntityRenderer methods: while render state is extracted it copies the
 * entity's wound age from SlaughterbotEffects onto the state, and after the entity is submitted it
 * draws the wound mesh on that state's face. The two hooks share data only through the state
 * object, so drawing relies on extraction having filled it for the same frame.
 */
package net.solvatro.drones.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.solvatro.drones.client.render.MatrixMeshSink;
import net.solvatro.drones.client.slaughterbot.SlaughterbotEffects;
import net.solvatro.drones.client.slaughterbot.WoundHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Shows kill-blast wounds: the age from {@link SlaughterbotEffects#woundAge} goes onto the
 * {@link WoundHolder} state, and {@link SlaughterbotEffects#WOUND} is drawn while it runs.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class WoundRenderMixin {

    /**
     * The cast holds only because the render state class also implements WoundHolder.
     */
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;F)V", at = @At("TAIL"))
    private void drones$woundAge(LivingEntity entity, LivingEntityRenderState state, float partialTick, CallbackInfo ci) {
        ((WoundHolder) state).drones$setWoundAge(SlaughterbotEffects.woundAge(entity.getId()));
    }

    /** A 0.3-block wound where the kill blast struck: at eye height, on the face, turned by the head's yaw. */
    @Inject(method = "submit(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V", at = @At("TAIL"))
    private void drones$wound(LivingEntityRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera, CallbackInfo ci) {
        // A negative age means no wound, so nothing is drawn.
        if (((WoundHolder) state).drones$woundAge() < 0) return;
        pose.pushPose();
        // Order matters: lift to eye height, turn with the head, then move out along the facing.
        pose.translate(0, state.eyeHeight, 0);
        // Body yaw plus the state's yRot, negated to match the pose's rotation direction.
        pose.rotate(Axis.YP.rotationDegrees(-(state.bodyRot + state.yRot)));
        // Half the box width reaches its front face, and 0.01 more keeps the wound just in front
        // of it; width 0.6 gives 0.31.
        pose.translate(0, 0, state.boundingBoxWidth / 2 + 0.01f);
        pose.scale(0.3f, 0.3f, 0.3f);
        new MatrixMeshSink(pose, collector, state.lightCoords, OverlayTexture.NO_OVERLAY).draw(SlaughterbotEffects.WOUND);
        pose.popPose();
    }
}
