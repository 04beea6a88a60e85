package net.solvatro.drones.mixin;

import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.solvatro.drones.drone.link.DroneLink;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Lets the drone link move the pilot's body; when it does, the handler is resynced with the
 * player's position instead of applying the vanilla position update.
 */
@Mixin(class_3244.class)
public abstract class ServerPlayNetworkHandlerMixin {
    @Redirect(method = "tick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/network/ServerPlayerEntity;updatePositionAndAngles(DDDFF)V"))
    private void drones$letPilotBodyMove(class_3222 player, double x, double y, double z, float yaw, float pitch) {
        // When moveBody reports it moved the body, the handler is resynced and the packet's yaw
        // and pitch are not applied.
        if (DroneLink.moveBody(player, x, y, z)) {
            ((class_3244) (Object) this).method_14372();
        } else {
            // Otherwise this is the redirected vanilla call with the original arguments, so normal
            // movement is unchanged.
            player.method_5641(x, y, z, yaw, pitch);
        }
    }
}
