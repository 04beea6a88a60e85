// Stand-in for Minecraft's ItemUseAnimation (the game is not available here): the pose while an item is held in use.
package net.minecraft.world.item;

public enum ItemUseAnimation {
    /**
     * Only NONE exists here; Minecraft has many poses, such as eating and drinking.
     */
    NONE
}
