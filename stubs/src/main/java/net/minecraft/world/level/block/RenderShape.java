// Stand-in for Minecraft's RenderShape (the game is not available here): whether a block draws a model.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE,
    MODEL
}
