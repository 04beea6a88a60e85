/*
 * Adds two effects to the game renderer. After vanilla's hurt bob, it rotates the view pose by a
 * shake amount taken from PilotClient. During level rendering, it hands the renderer's resource
 * pool to NightVision just before the render3dHud call.
 */
package net.solvatro.drones.mixin.client;

import com.mojang.blaze3d.resource.CrossFrameResourcePool;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.solvatro.drones.client.pilot.NightVision;
import net.solvatro.drones.client.pilot.PilotClient;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Camera shake while piloting and the pilot's night-vision pass.
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {

    /**
     * Shadowed cross-frame resource pool of the renderer, passed to NightVision.renderEffect on
     * each level render.
     */
    @Shadow
    @Final
    private CrossFrameResourcePool resourcePool;

    /**
     * Applies the pilot's decaying recoil shake as a pitch/roll jitter on the view.
     */
    @Inject(method = "bobHurt", at = @At("TAIL"))
    private void drones$recoilShake(CameraRenderState cameraState, PoseStack poseStack, CallbackInfo ci) {
        if (!PilotClient.isActive()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        // The partial tick smooths both the shake value and the time base between game ticks.
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        float s = PilotClient.getShake(pt);
        // Shake values at or below 0.002 count as spent, which stops the jitter once decay nears
        // zero; the level is needed for its game time.
        if (s > 0.002F && mc.level != null) {
            // Ticks plus fraction, so game time 100 with partial tick 0.5 gives t = 100.5.
            float t = (float) mc.level.getGameTime() + pt;
            // Pitch swings with amplitude 1.3·s around a bias of −0.6·s degrees; with s = 1 it
            // ranges from −1.9 to 0.7 degrees.
            poseStack.rotate(
                    Axis.XP.rotationDegrees((float) Math.sin(t * 2.7F) * 1.3F * s - 0.6F * s));
            // Roll uses a different frequency (3.9 against 2.7), so the two axes do not move in
            // step; its amplitude is 0.9·s with no bias.
            poseStack.rotate(Axis.ZP.rotationDegrees((float) Math.sin(t * 3.9F) * 0.9F * s));
        }
    }

    /**
     * Runs the night-vision effect on the rendered world, just before the 3D HUD is drawn.
     */
    @Inject(
        method = "renderLevel",
        at =
                @At(
                        value = "INVOKE",
                        target =
                                "Lnet/minecraft/client/renderer/GameRenderer;render3dHud(Lnet/minecraft/client/renderer/state/level/CameraRenderState;Lnet/minecraft/client/renderer/state/level/PlayerRenderState;Lnet/minecraft/client/renderer/state/OptionsRenderState;Z)V"))
    private void drones$nightVision(CallbackInfo ci) {
        // No piloting check happens here; the call is made on every renderLevel pass that reaches
        // the HUD call.
        NightVision.renderEffect(this.resourcePool);
    }
}
