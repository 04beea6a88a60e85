// Stand-in for Minecraft's Ravager (the game is not available here): a large hostile beast of raids.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Ravager extends Mob implements Enemy {
    public Ravager(EntityType<? extends Ravager> type, Level level) {
        super(type, level);
    }
}
