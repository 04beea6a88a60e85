package net.solvatro.drones.mixin.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.solvatro.drones.client.pilot.PilotClient;
import net.solvatro.drones.client.slaughterbot.FeedClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces {@link Player#travel} for the client local player while piloting
 * or while the Slaughterbot feed holds the body: the body is placed at the
 * given position, its velocity is zeroed and only the limb animation is
 * updated, instead of running local movement physics.
 */
@Mixin(Player.class)
public abstract class PilotBodyMixin {

    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void drones$followServerBody(Vec3 movementInput, CallbackInfo ci) {
        // Only the local player is pinned; other players run normal travel.
        if (!((Object) this instanceof LocalPlayer body)) return;
        if (PilotClient.isActive()) {
            // Apply the pilot body position and drive the limb-swing
            // animation from it.
            Vec3 at = PilotClient.bodyPosition(body);
            // A null position leaves the body where it is, but it is still zeroed and animated.
            if (at != null) body.setPos(at);
            // Zeroed so no leftover velocity carries into later ticks.
            body.setDeltaMovement(Vec3.ZERO);
            // The limb swing is computed from the position change just applied.
            body.calculateEntityAnimation(false);
            ci.cancel();
            return;
        }
        // Held by the Slaughterbot feed: pinned to the feed's body position.
        if (FeedClient.holdsBody()) {
            Vec3 at = FeedClient.bodyPosition();
            if (at != null) body.setPos(at);
            body.setDeltaMovement(Vec3.ZERO);
            body.calculateEntityAnimation(false);
            ci.cancel();
        }
    }
}
