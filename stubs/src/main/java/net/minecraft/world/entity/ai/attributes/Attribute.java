// Stand-in for Minecraft's Attribute (the game is not available here): a named entity stat with a default and a range.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.util.Mth;

public class Attribute {
    private final double defaultValue;
    private final double min;
    private final double max;

    public Attribute(double defaultValue, double min, double max) {
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    public double sanitizeValue(double value) {
        // Minecraft's plain Attribute returns values unchanged; its ranged subclass clamps.
        return Double.isNaN(value) ? min : Mth.clamp(value, min, max);
    }
}
