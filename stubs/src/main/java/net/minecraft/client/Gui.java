// Stand-in for the client's GUI (the game is not available here): the open screen and the HUD, drawn each frame into a GUI recorder.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

public class Gui {
    public final Hud hud;
    private final Minecraft minecraft;
    @Nullable
    Screen screen;

    Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.hud = new Hud(minecraft);
    }

    @Nullable
    public Screen screen() {
        return screen;
    }

    public void setScreen(@Nullable Screen screen) {
        minecraft.setScreen(screen);
    }

    /** One GUI frame: the HUD, then the open screen above it. */
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        hud.extractRenderState(graphics, deltaTracker);
        if (screen != null) {
            Window window = minecraft.getWindow();
            int mx = Mth.floor(minecraft.mouseHandler.getScaledXPos(window));
            int my = Mth.floor(minecraft.mouseHandler.getScaledYPos(window));
            float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
            graphics.nextStratum();
            screen.extractBackground(graphics, mx, my, partialTick);
            screen.extractRenderState(graphics, mx, my, partialTick);
        }
    }
}
