// Stand-in for Minecraft's EntitySpawnReason (the game is not available here): why an entity is being created.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    NATURAL,
    SPAWN_ITEM_USE,
    COMMAND,
    /**
     * Only four of the game's many spawn reasons exist in this stub.
     */
    LOAD
}
