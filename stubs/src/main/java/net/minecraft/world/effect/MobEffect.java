// Stand-in for Minecraft's MobEffect (the game is not available here): a status effect kind with its attribute modifiers.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    private final Map<Holder<Attribute>, AttributeModifier> modifiers = new LinkedHashMap<>();

    /**
     * Category and color are dropped here, while the game's MobEffect keeps them.
     */
    protected MobEffect(MobEffectCategory category, int color) {
    }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, Identifier id, double amount,
                                          AttributeModifier.Operation operation) {
        modifiers.put(attribute, new AttributeModifier(id, amount, operation));
        return this;
    }

    /** Adds the modifiers, each scaled by amplifier + 1. */
    public void addAttributeModifiers(AttributeMap attributes, int amplifier) {
        modifiers.forEach((attribute, m) -> {
            // The game skips attributes the map lacks; this stub uses the result unchecked.
            AttributeInstance instance = attributes.getInstance(attribute);
            instance.removeModifier(m.id());
            instance.addTransientModifier(new AttributeModifier(m.id(), m.amount() * (amplifier + 1), m.operation()));
        });
    }

    public void removeAttributeModifiers(AttributeMap attributes) {
        modifiers.forEach((attribute, m) -> attributes.getInstance(attribute).removeModifier(m.id()));
    }
}
