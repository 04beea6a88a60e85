// Stand-in for Minecraft's ChatFormatting (the game is not available here): the text colours the mod uses.
package net.minecraft;

public enum ChatFormatting {
    DARK_RED,
    GOLD,
    GRAY,
    DARK_GRAY,
    GREEN,
    AQUA,
    RED,
    YELLOW
}
