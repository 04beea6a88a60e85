// Stand-in for Minecraft's AttributeInstance (the game is not available here): one entity's base value and modifiers of an attribute.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class AttributeInstance {
    private final Attribute attribute;
    private final double baseValue;
    private final Map<Identifier, AttributeModifier> modifiers = new LinkedHashMap<>();

    AttributeInstance(Attribute attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public void addTransientModifier(AttributeModifier modifier) {
        // A repeated id silently replaces here; Minecraft throws IllegalArgumentException when
        // that id is already applied.
        modifiers.put(modifier.id(), modifier);
    }

    public void removeModifier(Identifier id) {
        modifiers.remove(id);
    }

    /** Base plus additions, then scaled by the summed base multipliers, then by each total multiplier, clamped to the range. */
    public double getValue() {
        double value = baseValue;
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_VALUE) value += m.amount();
        }
        double result = value;
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) result += value * m.amount();
        }
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) result *= 1.0 + m.amount();
        }
        return attribute.sanitizeValue(result);
    }
}
