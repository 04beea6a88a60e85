// Stand-in for Minecraft's Hud (the game is not available here): the in-game overlay, here the crosshair and the chat.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.util.Mth;

public class Hud {
    private final Minecraft minecraft;
    private final ChatComponent chat;
    private boolean isHidden;
    private int tickCount;

    public Hud(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.chat = new ChatComponent(minecraft);
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setHidden(boolean hidden) {
        this.isHidden = hidden;
    }

    public ChatComponent getChat() {
        return chat;
    }

    public int getGuiTicks() {
        return tickCount;
    }

    public void tick() {
        tickCount++;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        minecraft.gameRenderer.gameRenderState().guiRenderState.isHudHidden = isHidden;
        if (isHidden) {
            return;
        }
        extractCrosshair(graphics, deltaTracker);
        if (!chat.isChatFocused()) {
            Window window = minecraft.getWindow();
            chat.extractRenderState(graphics, minecraft.font, tickCount,
                    Mth.floor(minecraft.mouseHandler.getScaledXPos(window)),
                    Mth.floor(minecraft.mouseHandler.getScaledYPos(window)),
                    ChatComponent.DisplayMode.BACKGROUND, false);
        }
    }

    private void extractCrosshair(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (!minecraft.options.getCameraType().isFirstPerson()) {
            return;
        }
        int cx = graphics.guiWidth() / 2;
        int cy = graphics.guiHeight() / 2;
        // The crosshair is two white fills here, where Minecraft's Hud blits a crosshair sprite.
        graphics.fill(cx - 4, cy, cx + 5, cy + 1, 0xFFFFFFFF);
        graphics.fill(cx, cy - 4, cx + 1, cy + 5, 0xFFFFFFFF);
    }
}
