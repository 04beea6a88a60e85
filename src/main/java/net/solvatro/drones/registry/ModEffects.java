/*
 * Registers the concussed status effect, a ConcussedEffect carrying three attribute penalties, and
 * keeps the returned holder for callers that apply it.
 */
package net.solvatro.drones.registry;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.solvatro.drones.slaughterbot.ConcussedEffect;

/** Status effect registrations. */
public final class ModEffects {
    private ModEffects() {}

    /**
     * ADD_MULTIPLIED_TOTAL scales an attribute's final value by one plus the amount. While the
     * effect is active, movement speed is multiplied by 0.82, attack speed by 0.85 and follow
     * range by 0.8; for example, a movement speed of 0.1 becomes 0.082 if nothing else modifies
     * it. Each modifier has its own id, so the three don't overwrite one another.
     */
    public static final Holder<MobEffect> CONCUSSED = Registry.registerForHolder(
            BuiltInRegistries.MOB_EFFECT,
            Identifier.fromNamespaceAndPath("drones", "concussed"),
            new ConcussedEffect()
                    .addAttributeModifier(Attributes.MOVEMENT_SPEED,
                            Identifier.fromNamespaceAndPath("drones", "effect.concussed.speed"),
                            -0.18, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
                    .addAttributeModifier(Attributes.ATTACK_SPEED,
                            Identifier.fromNamespaceAndPath("drones", "effect.concussed.attack"),
                            -0.15, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
                    .addAttributeModifier(Attributes.FOLLOW_RANGE,
                            Identifier.fromNamespaceAndPath("drones", "effect.concussed.follow"),
                            -0.2, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));

    public static void init() {}
}
