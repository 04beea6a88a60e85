// Stand-in for Minecraft's EnvironmentAttributes (the game is not available here): the attributes the mod reads, worked out from time and weather.
package net.minecraft.world.attribute;

import net.minecraft.util.Mth;

public final class EnvironmentAttributes {
    /** Degrees from noon: 0 at noon (day time 6000), 90 at sunset, 180 at midnight, 270 at sunrise. */
    public static final EnvironmentAttribute<Float> SUN_ANGLE =
            new EnvironmentAttribute<>((level, pos) -> ((level.getDayTime() - 6000L) % 24000L + 24000L) % 24000L / 24000.0F * 360.0F);

    /** How much of the sky's light reaches the ground: 1 by day, 0.2 at night, dimmed by rain and thunder. */
    public static final EnvironmentAttribute<Float> SKY_LIGHT_FACTOR = new EnvironmentAttribute<>((level, pos) -> {
        float sun = Mth.clamp((float) Math.cos(Math.toRadians(SUN_ANGLE.valueAt(level, pos))) * 2.0F + 0.5F, 0.0F, 1.0F);
        float weather = level.isThundering() ? 0.6F : level.isRaining() ? 0.8F : 1.0F;
        return 0.2F + 0.8F * sun * weather;
    });
}
