package net.solvatro.drones.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@code Mob.targetSelector} so target goals can be added to mobs.
 */
@Mixin(Mob.class)
public interface MobAccessor {

    /**
     * The accessor returns the mob's own selector object, so goals added through it take effect on
     * that mob.
     */
    @Accessor("targetSelector")
    GoalSelector drones$getTargetSelector();
}
