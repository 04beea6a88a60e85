package net.solvatro.drones.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.player.LocalPlayer;
import net.solvatro.drones.client.pilot.PilotClient;
import net.solvatro.drones.client.slaughterbot.ConcussionClient;
import net.solvatro.drones.client.slaughterbot.FeedClient;
import net.solvatro.drones.client.slaughterbot.FeedControls;
import net.solvatro.drones.client.slaughterbot.Tablet;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mouse capture for the Slaughterbot feed, the tablet and the pilot view:
 * - Buttons, scroll and look are routed to whichever of them is active.
 * - While piloting, movement deltas go to {@link PilotClient#onLook} and the
 *   scroll wheel to {@link PilotClient#onScroll}.
 * - Otherwise look passes through the concussion filter.
 */
@Mixin(MouseHandler.class)
public class MouseHandlerMixin {

    @Inject(method = "onButton", at = @At("HEAD"), cancellable = true)
    private void drones$pilotButtons(long window, MouseButtonInfo info, int action, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // Button precedence: feed, then tablet, then pilot.
        if (mc.gui.screen() == null && window == mc.getWindow().handle()) {
            // Slaughterbot feed: the right button clicks the feed controls;
            // every press is swallowed.
            if (FeedClient.isActive()) {
                if (action == GLFW.GLFW_PRESS) {
                    if (info.button() == GLFW.GLFW_MOUSE_BUTTON_2) FeedControls.click();
                    // Releases are not cancelled and reach vanilla.
                    ci.cancel();
                }
                return;
            }
            // Tablet: the right button goes to the tablet, the side button
            // lowers it.
            if (Tablet.engaged()) {
                boolean press = action == GLFW.GLFW_PRESS;
                // Releases are forwarded too, with press false, so the tablet sees the button go
                // up.
                if (info.button() == GLFW.GLFW_MOUSE_BUTTON_2) Tablet.onButton(press);
                else if (info.button() == GLFW.GLFW_MOUSE_BUTTON_4 && press) Tablet.lower();
                // Only presses are swallowed; releases pass through.
                if (press) ci.cancel();
                return;
            }
        }
        // These checks repeat because the block above is skipped when a screen is open or the
        // window differs.
        if (!PilotClient.isActive()) return;
        if (mc.gui.screen() != null) return;
        if (window != mc.getWindow().handle()) return;

        int button = info.button();
        // Side button drives the trigger while held.
        if (button == GLFW.GLFW_MOUSE_BUTTON_4) {
            // Press and release both set the trigger, and both are swallowed.
            PilotClient.setTrigger(action == GLFW.GLFW_PRESS);
            ci.cancel();
            return;
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_2) {
            // Only the press fires, but the release is swallowed as well.
            if (action == GLFW.GLFW_PRESS) PilotClient.onLeftClick();
            ci.cancel();
            return;
        }
        // Middle button is swallowed. Any other button, including the primary one, reaches
        // vanilla.
        if (button == GLFW.GLFW_MOUSE_BUTTON_3) {
            ci.cancel();
            return;
        }
    }

    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void drones$pilotScroll(long window, double horizontal, double vertical, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.screen() == null && window == mc.getWindow().handle()) {
            // Slaughterbot: swallow scroll.
            if (FeedClient.isActive()) { ci.cancel(); return; }
            // Tablet: scroll goes to the active tablet, else is swallowed.
            if (Tablet.engaged()) {
                // Engaged but not active: scroll is swallowed unused. A zero vertical value is
                // never forwarded.
                if (Tablet.active() && vertical != 0) Tablet.onScroll(vertical);
                ci.cancel();
                return;
            }
        }
        if (!PilotClient.isActive()) return;
        if (mc.gui.screen() != null) return;
        if (window != mc.getWindow().handle()) return;
        // Horizontal scroll is ignored while piloting.
        PilotClient.onScroll(vertical);
        ci.cancel();
    }

    /**
     * Only the turn call is replaced; dx and dy arrive as computed by turnPlayer.
     */
    @Redirect(method = "turnPlayer",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/player/LocalPlayer;turn(DD)V"))
    private void drones$pilotLook(LocalPlayer player, double dx, double dy) {
        // Look precedence: pilot, then tablet, then feed. This differs from buttons, where the
        // feed comes first.
        if (PilotClient.isActive()) {
            PilotClient.onLook(dx, dy);
        } else if (Tablet.engaged()) {
            // The engaged tablet eats the look; an active one receives the delta.
            if (Tablet.active()) Tablet.onMouseMove(dx, dy);
        } else if (FeedClient.isActive()) {
            FeedControls.onMouseMove(dx, dy);
        } else {
            // Look deltas pass through the concussion filter.
            double[] d = ConcussionClient.filterLook(dx, dy);
            // Only this branch turns the player; all others leave the view unturned.
            player.turn(d[0], d[1]);
        }
    }
}
