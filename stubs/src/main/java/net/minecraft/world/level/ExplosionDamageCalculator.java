// Stand-in for Minecraft's ExplosionDamageCalculator (the game is not available here): per-blast rules for what it hurts; the default rules apply.
package net.minecraft.world.level;

/**
 * Has no methods in this stub; Minecraft's class decides block resistance and entity damage.
 */
public class ExplosionDamageCalculator {
}
