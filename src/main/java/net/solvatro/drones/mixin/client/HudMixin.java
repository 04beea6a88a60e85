package net.solvatro.drones.mixin.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.util.Mth;
import net.solvatro.drones.client.hud.PilotHud;
import net.solvatro.drones.client.pilot.PilotClient;
import net.solvatro.drones.client.slaughterbot.ConcussionClient;
import net.solvatro.drones.client.slaughterbot.FeedClient;
import net.solvatro.drones.client.slaughterbot.FeedHud;
import net.solvatro.drones.client.slaughterbot.Tablet;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Client HUD rules:
 *
 * - While the Slaughterbot feed is active, the vanilla HUD is replaced by
 *   {@link FeedHud} plus chat.
 * - While piloting, the vanilla HUD is replaced by {@link PilotHud} plus chat,
 *   which is shifted up the screen.
 * - Otherwise the concussion overlay is drawn on top of the vanilla HUD.
 * - The crosshair is hidden while the tablet is engaged.
 */
@Mixin(Hud.class)
public abstract class HudMixin {

    @Shadow private boolean isHidden;
    @Shadow @Final private ChatComponent chat;
    @Shadow private int tickCount;

    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void drones$pilotHud(GuiGraphicsExtractor context, DeltaTracker deltaTracker, CallbackInfo ci) {
        // Slaughterbot feed owns the screen HUD while active.
        if (!PilotClient.isActive() && FeedClient.isActive()) {
            Minecraft mc = Minecraft.getInstance();
            // The feed HUD is drawn even if the player has hidden the HUD, so the hidden flag is
            // forced off.
            mc.gameRenderer.gameRenderState().guiRenderState.isHudHidden = false;
            FeedHud.render(context, deltaTracker.getGameTimeDeltaPartialTick(false));
            if (!this.chat.isChatFocused()) {
                int mx = Mth.floor(mc.mouseHandler.getScaledXPos(mc.getWindow()));
                int my = Mth.floor(mc.mouseHandler.getScaledYPos(mc.getWindow()));
                // Chat goes on a new stratum so it layers above the feed HUD.
                context.nextStratum();
                this.chat.extractRenderState(context, mc.font, this.tickCount, mx, my, ChatComponent.DisplayMode.BACKGROUND, false);
            }
            // Cancelling at HEAD skips the whole vanilla HUD, and the TAIL concussion hook is
            // never reached.
            ci.cancel();
            return;
        }

        // With neither pilot nor feed active, the vanilla HUD runs unchanged.
        if (!PilotClient.isActive()) return;

        Minecraft mc = Minecraft.getInstance();
        // Unlike the feed, the pilot view honours the player's HUD toggle.
        mc.gameRenderer.gameRenderState().guiRenderState.isHudHidden = this.isHidden;

        // When hidden, nothing is drawn, not even the pilot HUD or chat.
        if (this.isHidden) {
            ci.cancel();
            return;
        }

        PilotHud.render(context, deltaTracker.getGameTimeDeltaPartialTick(false));

        // Chat is drawn only while unfocused. The mouse position is converted to GUI-scaled
        // coordinates and floored.
        if (!this.chat.isChatFocused()) {
            int mx = Mth.floor(mc.mouseHandler.getScaledXPos(mc.getWindow()));
            int my = Mth.floor(mc.mouseHandler.getScaledYPos(mc.getWindow()));
            context.nextStratum();
            // Push and pop limit the lift to chat. For example, a GUI height of 240 moves chat up
            // by 28.8.
            context.pose().pushMatrix();
            // Lift chat by 12% of screen height. Negative because y grows
            // downward in the GUI pose stack.
            context.pose().translate(0f, -context.guiHeight() * 0.12f);
            this.chat.extractRenderState(context, mc.font, this.tickCount, mx, my, ChatComponent.DisplayMode.BACKGROUND, false);
            context.pose().popMatrix();
        }
        ci.cancel();
    }

    /** Concussion overlay, drawn over the vanilla HUD. */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void drones$concussion(GuiGraphicsExtractor context, DeltaTracker deltaTracker, CallbackInfo ci) {
        // Overlay only when the vanilla HUD itself was drawn.
        if (PilotClient.isActive() || FeedClient.isActive()) return;
        context.nextStratum();
        ConcussionClient.render(context, deltaTracker.getGameTimeDeltaPartialTick(false));
    }

    @Inject(method = "extractCrosshair", at = @At("HEAD"), cancellable = true)
    private void drones$noCrosshairOverTablet(GuiGraphicsExtractor context, DeltaTracker deltaTracker, CallbackInfo ci) {
        // Only the crosshair is skipped; the rest of the HUD still draws.
        if (Tablet.engaged()) ci.cancel();
    }
}
