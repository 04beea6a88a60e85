// Stand-in for Minecraft's Mob (the game is not available here): a living entity with goals, a target and equipment slots.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public abstract class Mob extends LivingEntity {
    protected final GoalSelector targetSelector = new GoalSelector();
    @Nullable private LivingEntity target;
    private boolean leashed;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    @Nullable
    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(@Nullable LivingEntity target) {
        this.target = target;
    }

    public boolean isLeashed() {
        return leashed;
    }


    /** The server runs the target goals before moving. */
    @Override
    public void aiStep() {
        if (!level().isClientSide() && isAlive()) {
            // Only target goals run here, while the game also runs its other goals, navigation and
            // movement control.
            targetSelector.tick();
            if (target != null && !target.isAlive()) target = null;
        }
        super.aiStep();
    }
}
