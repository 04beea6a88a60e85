package net.solvatro.drones.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.solvatro.drones.drone.link.DroneLink;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * {@link DroneLink#moveBody} is offered the snapped position first; a move it accepts
 * skips vanilla's {@code absSnapTo} and resets the listener's tracked position instead.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerImplMixin {

    @Redirect(
            method = "tickPlayer",
            at =
                    @At(
                            value = "INVOKE",
                            target = "Lnet/minecraft/server/level/ServerPlayer;absSnapTo(DDDFF)V"))
    private void drones$letPilotBodyMove(ServerPlayer player, double x, double y, double z, float yRot, float xRot) {
        // True means DroneLink moved the body itself. Resetting the listener's tracked position
        // makes later movement checks start from where the body now is.
        if (DroneLink.moveBody(player, x, y, z)) {
            ((ServerGamePacketListenerImpl) (Object) this).resetPosition();
        } else {
            // When DroneLink declines the move, vanilla's snap runs unchanged, including the
            // rotation.
            player.absSnapTo(x, y, z, yRot, xRot);
        }
    }
}
