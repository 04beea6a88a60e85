// Stand-in for Minecraft's TargetingConditions (the game is not available here): who may be targeted, and from how far.
package net.minecraft.world.entity.ai.targeting;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

public class TargetingConditions {
    private final boolean combat;
    private double range = -1.0;
    @Nullable private Selector selector;

    private TargetingConditions(boolean combat) {
        this.combat = combat;
    }

    public static TargetingConditions forCombat() {
        return new TargetingConditions(true);
    }

    public static TargetingConditions forNonCombat() {
        return new TargetingConditions(false);
    }

    public TargetingConditions range(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions selector(@Nullable Selector selector) {
        this.selector = selector;
        return this;
    }

    /** Alive, not the source, passing the selector, and (with a source and a range) within range; combat also needs a vulnerable target. */
    public boolean test(ServerLevel level, @Nullable LivingEntity source, LivingEntity target) {
        if (source == target || !target.isAlive() || target.isSpectator()) return false;
        if (combat && target.isInvulnerable()) return false;
        if (selector != null && !selector.test(target, level)) return false;
        // Minecraft also needs line of sight from a mob source and shrinks the range by the
        // target's visibility; neither happens here.
        return source == null || range < 0.0 || source.distanceToSqr(target) <= range * range;
    }

    @FunctionalInterface
    public interface Selector {
        boolean test(LivingEntity target, ServerLevel level);
    }
}
