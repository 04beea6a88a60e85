// Stand-in for Minecraft's MoverType (the game is not available here): what moves an entity.
package net.minecraft.world.entity;

public enum MoverType {
    /**
     * Only SELF exists here; the game also has other movers, such as pistons.
     */
    SELF
}
