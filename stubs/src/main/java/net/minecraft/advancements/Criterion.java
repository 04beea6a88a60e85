// Stand-in for Minecraft's Criterion (the game is not available here): a condition that unlocks a recipe, here holding an item.
package net.minecraft.advancements;

import net.minecraft.world.level.ItemLike;

public record Criterion(ItemLike item) {
}
