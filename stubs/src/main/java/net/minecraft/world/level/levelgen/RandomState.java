// Stand-in for Minecraft's RandomState (the game is not available here): the generator's noise state; the flat world needs none.
package net.minecraft.world.level.levelgen;

public final class RandomState {
}
