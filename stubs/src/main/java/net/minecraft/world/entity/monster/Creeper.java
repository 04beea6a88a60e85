// Stand-in for Minecraft's Creeper (the game is not available here): a mob that swells and explodes near its target.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Creeper extends Mob implements Enemy {
    private int swellDir = -1;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    /** 1 while swelling toward an explosion, -1 otherwise. */
    public int getSwellDir() {
        // Always -1 here; nothing changes swellDir.
        return swellDir;
    }
}
