package net.solvatro.drones.mixin.client;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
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
@Mixin(Minecraft.class)
public abstract class MinecraftClientMixin {
    @Shadow
    protected abstract void openChatScreen(String text);

    @Shadow
    public abstract boolean isWindowActive();

    /**
     * Swallows the attack input while piloting.
     */
    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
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
    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void drones$noUse(CallbackInfo ci) {
        if (PilotClient.isActive()) {
            ci.cancel();
        }
    }

    /**
     * Stops block breaking while piloting.
     */
    @Inject(method = "continueAttack", at = @At("HEAD"), cancellable = true)
    private void drones$noMining(boolean breaking, CallbackInfo ci) {
        if (PilotClient.isActive()) {
            ci.cancel();
        }
    }

    /**
     * Replaces vanilla's binding handling: drains the hotbar and other action keys, keeps the
     * perspective toggle and opening chat, then cancels the rest.
     */
    @Inject(method = "handleKeybinds", at = @At("HEAD"), cancellable = true)
    private void drones$pilotInputs(CallbackInfo ci) {
        if (!PilotClient.isActive()) {
            return;
        }
        Minecraft client = (Minecraft) (Object) this;

        // Chat and command presses are only recorded here; they are acted on after every other
        // binding has been drained.
        boolean pressedChat = false;
        while (client.options.keyChat.consumeClick()) {
            pressedChat = true;
        }
        boolean pressedCommand = false;
        while (client.options.keyCommand.consumeClick()) {
            pressedCommand = true;
        }

        // Every queued press is consumed so it cannot fire later, after piloting ends.
        for (KeyMapping binding : client.options.keyHotbarSlots) {
            drain(binding);
        }
        drain(client.options.keyInventory);
        drain(client.options.keyDrop);
        drain(client.options.keySwapOffhand);
        drain(client.options.keyAttack);
        drain(client.options.keyUse);
        drain(client.options.keyPickItem);
        drain(client.options.keyAdvancements);
        drain(client.options.keySocialInteractions);

        // Each press switches between the two perspectives based on the current one's flag; the
        // renderer call runs only when that flag actually changed.
        while (client.options.keyTogglePerspective.consumeClick()) {
            CameraType before = client.options.getCameraType();
            client.options.setCameraType(before.isFirstPerson()
                    ? CameraType.THIRD_PERSON_BACK : CameraType.FIRST_PERSON);
            if (before.isFirstPerson() != client.options.getCameraType().isFirstPerson()) {
                client.gameRenderer.checkEntityPostEffect(client.options.getCameraType().isFirstPerson()
                        ? client.getCameraEntity() : null);
            }
            client.levelRenderer.needsUpdate();
        }

        // Chat opens only when no screen is shown; the command key wins, passing "/" as the
        // initial text instead of an empty string.
        if (client.gui.screen() == null) {
            if (pressedCommand) {
                openChatScreen("/");
            } else if (pressedChat) {
                openChatScreen("");
            }
        }

        // Cancelling skips vanilla binding handling entirely, including its own perspective
        // toggle.
        ci.cancel();
    }

    @Inject(method = "pauseGame", at = @At("HEAD"), cancellable = true)
    private void drones$escapeToMenu(boolean pause, CallbackInfo ci) {
        Minecraft client = (Minecraft) (Object) this;
        // Only intercepts when no screen is open and the window is active; otherwise vanilla
        // pause handling runs.
        if (PilotClient.isActive() && client.gui.screen() == null && isWindowActive()) {
            PilotClient.onEscape();
            ci.cancel();
        }
    }

    /**
     * Pilots never open their inventory.
     */
    @Inject(method = "setScreen", at = @At("HEAD"), cancellable = true)
    private void drones$noInventory(Screen screen, CallbackInfo ci) {
        // Only this screen class is blocked; chat and other screens still open.
        if (PilotClient.isActive() && screen instanceof InventoryScreen) {
            ci.cancel();
        }
    }

    /**
     * Polls until the binding reports no more presses, emptying its queue.
     */
    private static void drain(KeyMapping binding) {
        while (binding.consumeClick()) {
        }
    }
}
