// Stand-in for Minecraft's TooltipDisplay (the game is not available here): which tooltip parts are shown.
package net.minecraft.world.item.component;

/**
 * Minecraft also records a set of hidden components.
 */
public record TooltipDisplay(boolean hideTooltip) {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay(false);
}
