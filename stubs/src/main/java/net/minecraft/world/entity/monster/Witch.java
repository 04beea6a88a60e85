// Stand-in for Minecraft's Witch (the game is not available here): a hostile mob that attacks from range.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Witch extends Mob implements Enemy, RangedAttackMob {
    public Witch(EntityType<? extends Witch> type, Level level) {
        super(type, level);
    }
}
