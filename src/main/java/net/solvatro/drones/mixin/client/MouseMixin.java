/*
 * Intercepts mouse buttons, scrolling and look movement while piloting and forwards them to
 * PilotClient, cancelling the vanilla handling. Button and scroll events are taken only when the
 * client field checked here is null and the event comes from the client's own window handle.
 * Anything else falls through to vanilla.
 */
package net.solvatro.drones.mixin.client;

import net.minecraft.class_310;
import net.minecraft.class_312;
import net.minecraft.class_746;
import net.solvatro.drones.client.pilot.PilotClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures the mouse while piloting: right button sets the trigger, left click, the wheel and
 * look movement go to {@link PilotClient}, and the middle button is swallowed.
 */
@Mixin(class_312.class)
public class MouseMixin {
    @Inject(method = "onMouseButton", at = @At("HEAD"), cancellable = true)
    private void drones$pilotButtons(long window, int button, int action, int mods, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        if (PilotClient.isActive() && client.field_1755 == null && window == client.method_22683().method_4490()) {
            // Button numbers follow GLFW: 0 is left, 1 is right and 2 is middle; other buttons are
            // not cancelled and reach vanilla.
            if (button == 1) {
                // Action 1 is a press, so pressing sets the trigger and releasing clears it.
                PilotClient.setTrigger(action == 1);
                ci.cancel();
            } else if (button == 0) {
                // Only the press calls onLeftClick, but the release is cancelled too, so vanilla
                // never sees half of the click.
                if (action == 1) {
                    PilotClient.onLeftClick();
                }
                ci.cancel();
            } else if (button == 2) {
                ci.cancel();
            }
        }
    }

    @Inject(method = "onMouseScroll", at = @At("HEAD"), cancellable = true)
    private void drones$pilotScroll(long window, double horizontal, double vertical, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        // Only the vertical scroll amount is passed on; the horizontal amount is dropped along
        // with the cancelled event.
        if (PilotClient.isActive() && client.field_1755 == null && window == client.method_22683().method_4490()) {
            PilotClient.onScroll(vertical);
            ci.cancel();
        }
    }

    /**
     * While piloting, look deltas turn the pilot camera instead of the player.
     */
    @Redirect(method = "updateMouse", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/network/ClientPlayerEntity;changeLookDirection(DD)V"))
    private void drones$pilotLook(class_746 player, double deltaX, double deltaY) {
        // When not piloting, the original look call runs with the same deltas, so normal turning
        // is unaffected.
        if (PilotClient.isActive()) {
            PilotClient.onLook(deltaX, deltaY);
        } else {
            player.method_5872(deltaX, deltaY);
        }
    }
}
