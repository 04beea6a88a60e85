// Stand-in for Minecraft's Rarity (the game is not available here): an item's rarity, which colours its name.
package net.minecraft.world.item;

/**
 * No colours are attached here; each of Minecraft's rarities carries the colour of its name.
 */
public enum Rarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC
}
