// Stand-in for Minecraft's RangedAttackMob (the game is not available here): mobs that attack from range.
package net.minecraft.world.entity.monster;

/**
 * Empty here; Minecraft declares performRangedAttack.
 */
public interface RangedAttackMob {
}
