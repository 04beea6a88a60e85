// Stand-in for Minecraft's NeutralMob (the game is not available here): a mob that only attacks when provoked.
package net.minecraft.world.entity;

/**
 * Empty here, while the game's interface carries anger time and the anger target.
 */
public interface NeutralMob {
}
