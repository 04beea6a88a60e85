// Stand-in for Minecraft's GameRule (the game is not available here): a named game rule and its default value.
package net.minecraft.world.level.gamerules;

public record GameRule<T>(String id, T defaultValue) {
}
