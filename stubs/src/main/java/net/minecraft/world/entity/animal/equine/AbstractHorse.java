// Stand-in for Minecraft's AbstractHorse (the game is not available here): horses, donkeys and mules.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends AgeableMob {
    private boolean tamed;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    public boolean isTamed() {
        // Always false here, as nothing sets tamed.
        return tamed;
    }
}
