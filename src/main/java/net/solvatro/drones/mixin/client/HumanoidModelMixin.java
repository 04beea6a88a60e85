package net.solvatro.drones.mixin.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.solvatro.drones.client.slaughterbot.anim.BodyPoses;
import net.solvatro.drones.registry.ModItems;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Poses the player model's arms when holding the drone remote: both arms
 * raised forward toward the controller, splayed slightly outward.
 */
@Mixin(HumanoidModel.class)
public abstract class HumanoidModelMixin {

    /**
     * Runs after vanilla setupAnim, so these angles overwrite the vanilla arm pose.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/HumanoidRenderState;)V", at = @At("TAIL"))
    private void drones$remotePose(HumanoidRenderState state, CallbackInfo ci) {
        // Only avatar states are posed; other humanoid models keep the vanilla pose.
        if (!((Object) state instanceof AvatarRenderState)) return;
        if (!state.rightHandItemStack.is(ModItems.DRONE_REMOTE)
                && !state.leftHandItemStack.is(ModItems.DRONE_REMOTE)) return;

        HumanoidModel<?> self = (HumanoidModel<?>) (Object) this;
        // Arms partly follow the head pitch, clamped to +-0.4 rad.
        float pitchFollow = Math.max(-0.4f, Math.min(0.4f, state.xRot * 0.01745f * 0.4f));
        // Negative xRot raises the arms forward. For example, 30 degrees of pitch gives 30 *
        // 0.01745 * 0.4 ≈ 0.21, so forward ≈ -0.69 rad.
        float forward = -0.9f + pitchFollow;

        self.rightArm.xRot = forward;
        // Opposite yaw on each arm splays them outward. zRot is zeroed to drop any vanilla roll.
        self.rightArm.yRot = -0.4f;
        self.rightArm.zRot = 0.0f;

        self.leftArm.xRot = forward;
        self.leftArm.yRot = 0.4f;
        self.leftArm.zRot = 0.0f;
    }

    /**
     * Slaughterbot postures, applied by {@link BodyPoses} after the vanilla
     * pose and the remote pose above.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/HumanoidRenderState;)V", at = @At("TAIL"))
    private void drones$slaughterbotPoses(HumanoidRenderState state, CallbackInfo ci) {
        if ((Object) state instanceof AvatarRenderState av) {
            BodyPoses.apply((HumanoidModel) (Object) this, av);
        }
    }
}
