package net.solvatro.drones.slaughterbot;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * The harmful status left by slaughterbot blasts. It has no attributes of its own.
 */
public class ConcussedEffect extends MobEffect {
    public ConcussedEffect() {
        // The second argument is the effect colour as 0xRRGGBB.
        super(MobEffectCategory.HARMFUL, 0x8A8F95);
    }
}
