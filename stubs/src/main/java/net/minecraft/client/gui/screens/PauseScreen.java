// Stand-in for Minecraft's PauseScreen (the game is not available here): the game menu that Esc opens.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    /**
     * This screen has no buttons, unlike Minecraft's game menu.
     */
    public PauseScreen() {
        super(Component.translatable("menu.game"));
    }
}
