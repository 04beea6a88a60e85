package net.solvatro.drones.mixin.client;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.solvatro.drones.client.slaughterbot.Tablet;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes keyboard input to the Slaughterbot tablet while it is active and no
 * screen is open. Typed characters go to the tablet while it is typing.
 */
@Mixin(KeyboardHandler.class)
public abstract class KeyboardHandlerMixin {

    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void drones$tabletKeys(long window, int action, KeyEvent event, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // Only the game window, and only with no screen open; screens receive keys normally.
        if (window != mc.getWindow().handle() || mc.gui.screen() != null) return;
        if (!Tablet.active()) return;
        // Key releases are swallowed only while the tablet is typing.
        if (action == GLFW.GLFW_RELEASE) {
            // Otherwise the release reaches vanilla handling.
            if (Tablet.typing()) ci.cancel();
            return;
        }
        // onKey's result decides consumption; keys it does not handle fall through to vanilla.
        if (Tablet.onKey(event.key())) ci.cancel();
    }

    @Inject(method = "charTyped", at = @At("HEAD"), cancellable = true)
    private void drones$tabletTyping(long window, CharacterEvent event, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        if (window != mc.getWindow().handle() || mc.gui.screen() != null) return;
        // Characters are consumed only while typing; otherwise vanilla gets them.
        if (Tablet.typing()) {
            Tablet.onChar(event.codepoint());
            ci.cancel();
        }
    }
}
