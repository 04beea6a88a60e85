package net.solvatro.drones.mixin.client;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_490;
import net.minecraft.class_5498;
import net.solvatro.drones.client.pilot.PilotClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes input while piloting: attacking, item use, mining and the inventory are blocked, most
 * key bindings are drained, chat and the perspective toggle still work, and Esc is handed to the
 * pilot client instead of opening the pause screen.
 */
@Mixin(class_310.class)
public abstract class MinecraftClientMixin {
    @Shadow
    protected abstract void method_29041(String text);

    @Shadow
    public abstract boolean method_1569();

    /**
     * Swallows the attack input while piloting.
     */
    @Inject(method = "doAttack", at = @At("HEAD"), cancellable = true)
    private void drones$noAttack(CallbackInfoReturnable<Boolean> cir) {
        if (PilotClient.isActive()) {
            // setReturnValue also cancels, so vanilla attack code never runs and callers get
            // false.
            cir.setReturnValue(false);
        }
    }

    /**
     * Swallows item use while piloting.
     */
    @Inject(method = "doItemUse", at = @At("HEAD"), cancellable = true)
    private void drones$noUse(CallbackInfo ci) {
        if (PilotClient.isActive()) {
            ci.cancel();
        }
    }

    /**
     * Stops block breaking while piloting.
     */
    @Inject(method = "handleBlockBreaking", at = @At("HEAD"), cancellable = true)
    private void drones$noMining(boolean breaking, CallbackInfo ci) {
        if (PilotClient.isActive()) {
            ci.cancel();
        }
    }

    /**
     * Replaces vanilla's binding handling: drains the hotbar and other action keys, keeps the
     * perspective toggle and opening chat, then cancels the rest.
     */
    @Inject(method = "handleInputEvents", at = @At("HEAD"), cancellable = true)
    private void drones$pilotInputs(CallbackInfo ci) {
        if (!PilotClient.isActive()) {
            return;
        }
        class_310 client = (class_310) (Object) this;

        // Chat and command presses are only recorded here; they are acted on after every other
        // binding has been drained.
        boolean pressedChat = false;
        while (client.field_1690.field_1890.method_1436()) {
            pressedChat = true;
        }
        boolean pressedCommand = false;
        while (client.field_1690.field_1845.method_1436()) {
            pressedCommand = true;
        }

        // Every queued press is consumed so it cannot fire later, after piloting ends.
        for (class_304 binding : client.field_1690.field_1852) {
            drain(binding);
        }
        drain(client.field_1690.field_1822);
        drain(client.field_1690.field_1869);
        drain(client.field_1690.field_1831);
        drain(client.field_1690.field_1886);
        drain(client.field_1690.field_1904);
        drain(client.field_1690.field_1871);
        drain(client.field_1690.field_1844);
        drain(client.field_1690.field_26845);

        // Each press switches between the two perspectives based on the current one's flag; the
        // renderer call runs only when that flag actually changed.
        while (client.field_1690.field_1824.method_1436()) {
            class_5498 before = client.field_1690.method_31044();
            client.field_1690.method_31043(before.method_31034()
                    ? class_5498.field_26665 : class_5498.field_26664);
            if (before.method_31034() != client.field_1690.method_31044().method_31034()) {
                client.field_1773.method_3167(client.field_1690.method_31044().method_31034()
                        ? client.method_1560() : null);
            }
            client.field_1769.method_3292();
        }

        // Chat opens only when no screen is shown; the command key wins, passing "/" as the
        // initial text instead of an empty string.
        if (client.field_1755 == null) {
            if (pressedCommand) {
                method_29041("/");
            } else if (pressedChat) {
                method_29041("");
            }
        }

        // Cancelling skips vanilla binding handling entirely, including its own perspective
        // toggle.
        ci.cancel();
    }

    @Inject(method = "openPauseMenu", at = @At("HEAD"), cancellable = true)
    private void drones$escapeToMenu(boolean pause, CallbackInfo ci) {
        class_310 client = (class_310) (Object) this;
        // Only intercepts when no screen is open and method_1569 holds; otherwise vanilla pause
        // handling runs.
        if (PilotClient.isActive() && client.field_1755 == null && method_1569()) {
            PilotClient.onEscape();
            ci.cancel();
        }
    }

    /**
     * Pilots never open their inventory.
     */
    @Inject(method = "setScreen", at = @At("HEAD"), cancellable = true)
    private void drones$noInventory(class_437 screen, CallbackInfo ci) {
        // Only this screen class is blocked; chat and other screens still open.
        if (PilotClient.isActive() && screen instanceof class_490) {
            ci.cancel();
        }
    }

    /**
     * Polls until the binding reports no more presses, emptying its queue.
     */
    private static void drain(class_304 binding) {
        while (binding.method_1436()) {
        }
    }
}
