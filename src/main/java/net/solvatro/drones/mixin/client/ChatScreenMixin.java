/*
 * Wraps the chat screen's call that fills in the chat component's render state, so the pilot view
 * can move or drop the chat lines. Outside piloting the call passes through untouched. While
 * piloting, it runs inside a pushed pose with an upward shift, and it is skipped outright when the
 * HUD is hidden.
 */
package net.solvatro.drones.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.solvatro.drones.client.pilot.PilotClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * While piloting, the chat lines are lifted by 12% of the screen height, and hidden
 * entirely while the HUD is hidden.
 */
@Mixin(ChatScreen.class)
public abstract class ChatScreenMixin {

    /**
     * WrapOperation hands over the vanilla call as original, so each branch decides whether to
     * invoke it; not calling it at all is how the chat disappears.
     */
    @WrapOperation(
            method = "extractRenderState",
            at =
                    @At(
                            value = "INVOKE",
                            target =
                                    "Lnet/minecraft/client/gui/components/ChatComponent;extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;Lnet/minecraft/client/gui/Font;IIILnet/minecraft/client/gui/components/ChatComponent$DisplayMode;Z)V"))
    private void drones$liftChat(
            ChatComponent chat,
            GuiGraphicsExtractor graphics,
            Font font,
            int tick,
            int mouseX,
            int mouseY,
            ChatComponent.DisplayMode displayMode,
            boolean focused,
            Operation<Void> original) {
        if (!PilotClient.isActive()) {
            original.call(chat, graphics, font, tick, mouseX, mouseY, displayMode, focused);
        } else if (!Minecraft.getInstance().gui.hud.isHidden()) {
            // The push before the call and the pop after it confine the translation to the chat
            // lines; without the pop, everything the screen draws afterwards would stay shifted.
            graphics.pose().pushMatrix();
            // A negative y moves the chat up; on a 240-pixel-high GUI the shift is 240 * 0.12 =
            // 28.8 pixels.
            graphics.pose().translate(0.0F, -graphics.guiHeight() * 0.12F);
            original.call(chat, graphics, font, tick, mouseX, mouseY, displayMode, focused);
            graphics.pose().popMatrix();
        }
    }
}
