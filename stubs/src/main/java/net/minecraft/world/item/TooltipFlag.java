// Stand-in for Minecraft's TooltipFlag (the game is not available here): normal or advanced tooltips.
package net.minecraft.world.item;

public interface TooltipFlag {
    /**
     * Minecraft also has ADVANCED and an isCreative check.
     */
    TooltipFlag NORMAL = () -> false;

    boolean isAdvanced();
}
