// Stand-in for Minecraft's ChatComponent (the game is not available here): the chat history; recent lines show, all of them while chat is open.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private static final int SHOWN_TICKS = 200;
    private static final int MAX_LINES = 10;

    private final Minecraft minecraft;
    private final List<Line> lines = new ArrayList<>();

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addMessage(Component message) {
        // The list is never trimmed here, unlike Minecraft's chat, which keeps at most 100
        // messages.
        lines.add(new Line(message, minecraft.gui.hud.getGuiTicks()));
    }

    public boolean isChatFocused() {
        return minecraft.gui.screen() instanceof ChatScreen;
    }

    /** The newest lines upward from above the hotbar; unfocused, only lines younger than 10 seconds. */
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, int tickCount, int mouseX, int mouseY,
            DisplayMode mode, boolean focused) {
        int y = graphics.guiHeight() - 48;
        int shown = 0;
        for (int i = lines.size() - 1; i >= 0 && shown < MAX_LINES; i--) {
            Line line = lines.get(i);
            // Unfocused lines vanish at once at 200 ticks here, while Minecraft's chat fades them
            // out over their last ticks.
            if (!focused && tickCount - line.addedTick() >= SHOWN_TICKS) {
                break;
            }
            graphics.fill(0, y - 1, 320, y + 8, 0x80000000);
            graphics.text(font, line.message(), 4, y, 0xFFFFFFFF, true);
            y -= 9;
            shown++;
        }
    }

    private record Line(Component message, int addedTick) {
    }

    public enum DisplayMode {
        BACKGROUND,
        FOREGROUND
    }
}
