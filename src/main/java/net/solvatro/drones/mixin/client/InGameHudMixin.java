/*
 * Runs at the start of the HUD render and, while piloting, draws PilotHud and then the chat before
 * cancelling, so none of the vanilla HUD is drawn; when not piloting, vanilla rendering proceeds
 * untouched.
 */
package net.solvatro.drones.mixin.client;

import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.solvatro.drones.client.hud.PilotHud;
import net.solvatro.drones.client.pilot.PilotClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Swaps the survival HUD out wholesale while piloting: {@link PilotHud} is drawn instead, with
 * the chat still rendered on top.
 */
@Mixin(class_329.class)
public abstract class InGameHudMixin {
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void drones$pilotHud(class_332 context, float tickDelta, CallbackInfo ci) {
        if (!PilotClient.isActive()) {
            return;
        }
        class_310 client = class_310.method_1551();
        // When this option flag is set, the method cancels before drawing anything, so neither the
        // pilot HUD nor the chat appears.
        if (client.field_1690.field_1842) {
            ci.cancel();
            return;
        }
        PilotHud.render(context, tickDelta);

        class_329 hud = (class_329) (Object) this;
        // Cursor position is scaled from window pixels to the context's size and floored; for
        // example x = 960 in a 1920-wide window with a 480-wide context gives 240.
        int mouseX = class_3532.method_15357(client.field_1729.method_1603()
                * context.method_51421() / client.method_22683().method_4480());
        int mouseY = class_3532.method_15357(client.field_1729.method_1604()
                * context.method_51443() / client.method_22683().method_4507());
        context.method_51448().method_22903();
        // Lifts chat by 12% of the context height (28.8 for a height of 240) and forward 50 in
        // depth so it draws over the pilot HUD; the pop below keeps the offset from reaching later
        // drawing.
        context.method_51448().method_46416(0.0F, -context.method_51443() * 0.12F, 50.0F);
        hud.method_1743().method_1805(context, hud.method_1738(), mouseX, mouseY);
        context.method_51448().method_22909();

        // Cancelling at HEAD skips the whole vanilla render, which is why chat is drawn here.
        ci.cancel();
    }
}
