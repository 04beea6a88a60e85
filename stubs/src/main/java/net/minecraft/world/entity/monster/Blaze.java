// Stand-in for Minecraft's Blaze (the game is not available here): a hovering fire mob.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Blaze extends Mob implements Enemy {
    public Blaze(EntityType<? extends Blaze> type, Level level) {
        super(type, level);
    }
}
