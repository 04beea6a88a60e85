/*
 * Hooks the end of the model's angle update, so the arm angles set here override whatever that
 * update assigned for the frame; both held stacks are compared against the drone remote.
 */
package net.solvatro.drones.mixin.client;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_572;
import net.solvatro.drones.registry.ModItems;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Raises both arms into a remote-holding pose when a player holds the drone remote in either
 * hand, tilting them slightly with the head pitch.
 */
@Mixin(class_572.class)
public abstract class BipedEntityModelMixin {
    @Inject(method = "setAngles(Lnet/minecraft/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void drones$remotePose(class_1309 entity, float limbAngle, float limbDistance, float age, float headYaw, float headPitch, CallbackInfo ci) {
        if ((Object) entity instanceof class_1657 player && (player.method_6047().method_31574(ModItems.DRONE_REMOTE) || player.method_6079().method_31574(ModItems.DRONE_REMOTE))) {
            class_572<?> self = (class_572) (Object) this;
            // headPitch is in degrees: 0.01745 converts it to radians and 0.4 scales it, clamped
            // to ±0.4; pitch 30 gives about 0.209, so the first angle is about -0.691, while pitch
            // 90 gives 0.628 and is clamped to 0.4.
            float lift = Math.max(-0.4F, Math.min(0.4F, headPitch * 0.01745F * 0.4F));
            // Both parts get the same first angle, opposite second angles (-0.4 and 0.4) and a
            // zero third angle, so the pose is mirror-symmetric.
            self.field_3401.field_3654 = -0.9F + lift;
            self.field_3401.field_3675 = -0.4F;
            self.field_3401.field_3674 = 0.0F;
            self.field_27433.field_3654 = -0.9F + lift;
            self.field_27433.field_3675 = 0.4F;
            self.field_27433.field_3674 = 0.0F;
        }
    }
}
