// Stand-in for Minecraft's Style (the game is not available here): the colour of a text component.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(ChatFormatting color) {
    /**
     * Holds only a colour, unlike Minecraft's full Style.
     */
    public static final Style EMPTY = new Style(null);
}
