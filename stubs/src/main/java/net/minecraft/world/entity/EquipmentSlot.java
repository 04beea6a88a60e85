// Stand-in for Minecraft's EquipmentSlot (the game is not available here): hands and armour slots.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    /**
     * Only the two hand slots exist here; the game's enum also has armour and body slots.
     */
    MAINHAND,
    OFFHAND
}
