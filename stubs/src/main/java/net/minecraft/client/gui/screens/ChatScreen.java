// Stand-in for Minecraft's ChatScreen (the game is not available here): the chat history in focus and a line being typed.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class ChatScreen extends Screen {
    private String input;

    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
        this.input = initial;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        input += Character.toString(event.codepoint());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_BACKSPACE && !input.isEmpty()) {
            input = input.substring(0, input.offsetByCodePoints(input.length(), -1));
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
            if (!input.isBlank()) {
                // All input goes to sendChat, a leading slash included, whereas Minecraft's
                // ChatScreen sends slash input as a command and adds the line to the recent-chat
                // history.
                minecraft.getConnection().sendChat(input.strip());
            }
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(2, height - 14, width - 2, height - 2, 0x80000000);
        graphics.text(font, input, 4, height - 12, 0xFFFFFFFF, true);
        ChatComponent chat = minecraft.gui.hud.getChat();
        chat.extractRenderState(graphics, font, minecraft.gui.hud.getGuiTicks(), mouseX, mouseY,
                ChatComponent.DisplayMode.FOREGROUND, true);
    }
}
