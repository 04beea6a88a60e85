// Stand-in for Minecraft's KeyboardHandler (the game is not available here): keys and typed characters, to the open screen or to the key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** GLFW action: press, release or repeat. Esc opens the pause menu, F1 hides the HUD. */
    public void keyPress(long window, int action, KeyEvent event) {
        if (window != minecraft.getWindow().handle()) {
            return;
        }
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            // Releases never reach the screen in this stub, unlike the game, which passes them to
            // the screen's keyReleased.
            if (action != GLFW.GLFW_RELEASE) {
                screen.keyPressed(event);
            }
            return;
        }
        if (action == GLFW.GLFW_PRESS && event.isEscape()) {
            minecraft.pauseGame(false);
            return;
        }
        if (action == GLFW.GLFW_PRESS && event.key() == GLFW.GLFW_KEY_F1) {
            minecraft.gui.hud.setHidden(!minecraft.gui.hud.isHidden());
        }
        KeyMapping.set(InputConstants.Type.KEYBOARD, event.key(), action != GLFW.GLFW_RELEASE);
        if (action == GLFW.GLFW_PRESS) {
            KeyMapping.click(InputConstants.Type.KEYBOARD, event.key());
        }
    }

    public void charTyped(long window, CharacterEvent event) {
        Screen screen = minecraft.gui.screen();
        if (window == minecraft.getWindow().handle() && screen != null) {
            screen.charTyped(event);
        }
    }
}
