// Stand-in for Minecraft's NearestAttackableTargetGoal (the game is not available here): sets a mob's target to the nearest entity of a class.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import org.jetbrains.annotations.Nullable;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    private final Mob mob;
    private final Class<T> targetType;
    private final int randomInterval;
    private final boolean mustSee;
    private final TargetingConditions conditions;
    @Nullable private LivingEntity target;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, 10, mustSee, false, null);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee,
                                       boolean mustReach, @Nullable TargetingConditions.Selector selector) {
        this.mob = mob;
        this.targetType = targetType;
        this.randomInterval = randomInterval;
        this.mustSee = mustSee;
        // mustReach is ignored here, though Minecraft checks that a path reaches the target.
        this.conditions = TargetingConditions.forCombat().selector(selector);
    }

    private double followDistance() {
        return mob.getAttributeValue(Attributes.FOLLOW_RANGE);
    }

    /** On average once per interval, looks for the nearest matching entity within follow range. */
    @Override
    public boolean canUse() {
        if (randomInterval > 0 && mob.getRandom().nextInt(randomInterval) != 0) return false;
        ServerLevel level = (ServerLevel) mob.level();
        double range = followDistance();
        target = level.getNearestEntity(targetType, conditions.range(range), mob, mob.getX(), mob.getEyeY(), mob.getZ(),
                mob.getBoundingBox().inflate(range, 4.0, range));
        if (target != null && mustSee && !mob.hasLineOfSight(target)) target = null;
        return target != null;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity t = mob.getTarget();
        double range = followDistance();
        // Minecraft's target goals with mustSee drop a target left unseen too long; here sight is
        // never checked once targeting starts.
        return t != null && t.isAlive() && mob.distanceToSqr(t) <= range * range;
    }

    @Override
    public void start() {
        mob.setTarget(target);
    }

    @Override
    public void stop() {
        mob.setTarget(null);
        target = null;
    }
}
