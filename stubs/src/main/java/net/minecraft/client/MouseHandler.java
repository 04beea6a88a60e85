// Stand-in for Minecraft's MouseHandler (the game is not available here): mouse buttons, scroll and movement, to the open screen or to the key mappings and the player's view.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.lwjgl.glfw.GLFW;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private double accumulatedDX;
    private double accumulatedDY;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void onButton(long window, MouseButtonInfo info, int action) {
        if (window != minecraft.getWindow().handle()) {
            return;
        }
        boolean press = action == GLFW.GLFW_PRESS;
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            if (press) {
                Window w = minecraft.getWindow();
                screen.mouseClicked(new MouseButtonEvent(getScaledXPos(w), getScaledYPos(w), info), false);
            }
            // With a screen open, a button release stops here without reaching the screen, while
            // Minecraft's handler passes it on to the screen's mouseReleased.
            return;
        }
        KeyMapping.set(InputConstants.Type.MOUSE, info.button(), press);
        if (press) {
            KeyMapping.click(InputConstants.Type.MOUSE, info.button());
        }
    }

    /** Without a screen the wheel steps the hotbar selection. */
    public void onScroll(long window, double horizontal, double vertical) {
        if (window != minecraft.getWindow().handle() || minecraft.gui.screen() != null || minecraft.player == null
                || vertical == 0) {
            return;
        }
        var inventory = minecraft.player.getInventory();
        // Each scroll event moves exactly one slot, whatever its size, and wraps within 0 to 8.
        // Mouse wheel sensitivity and discrete scrolling are ignored here, though Minecraft's
        // handler applies both.
        inventory.setSelectedSlot(Math.floorMod(inventory.getSelectedSlot() - (int) Math.signum(vertical), 9));
    }

    /** The cursor moved to x, y (window pixels); the change turns the view on the next frame. */
    public void onMove(long window, double x, double y) {
        if (window != minecraft.getWindow().handle()) {
            return;
        }
        accumulatedDX += x - xpos;
        accumulatedDY += y - ypos;
        xpos = x;
        ypos = y;
    }

    /** Applies the movement gathered since the last frame; with a screen open it only moves the cursor. */
    public void handleAccumulatedMovement() {
        if (minecraft.gui.screen() == null && minecraft.player != null) {
            turnPlayer();
        }
        accumulatedDX = 0;
        accumulatedDY = 0;
    }

    private void turnPlayer() {
        double s = minecraft.options.sensitivity().get() * 0.6 + 0.2;
        double factor = s * s * s * 8.0;
        // No smooth camera and no inverted Y are applied here, though Minecraft's turnPlayer
        // honours both options.
        minecraft.player.turn(accumulatedDX * factor, accumulatedDY * factor);
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public double getScaledXPos(Window window) {
        return xpos * window.getGuiScaledWidth() / window.getWidth();
    }

    public double getScaledYPos(Window window) {
        return ypos * window.getGuiScaledHeight() / window.getHeight();
    }
}
