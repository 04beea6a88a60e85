// Stand-in for Minecraft's Attributes (the game is not available here): the vanilla entity stats the mod reads or modifies.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> ATTACK_SPEED = of(4.0, 0.0, 1024.0);
    public static final Holder<Attribute> EXPLOSION_KNOCKBACK_RESISTANCE = of(0.0, 0.0, 1.0);
    public static final Holder<Attribute> FOLLOW_RANGE = of(32.0, 0.0, 2048.0);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = of(0.0, 0.0, 1.0);
    public static final Holder<Attribute> MAX_HEALTH = of(20.0, 1.0, 1024.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = of(0.7, 0.0, 1024.0);
    public static final Holder<Attribute> STEP_HEIGHT = of(0.6, 0.0, 10.0);

    private static Holder<Attribute> of(double defaultValue, double min, double max) {
        return new Holder.Direct<>(new Attribute(defaultValue, min, max));
    }
}
