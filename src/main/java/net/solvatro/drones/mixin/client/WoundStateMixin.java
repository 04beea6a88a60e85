package net.solvatro.drones.mixin.client;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.solvatro.drones.client.slaughterbot.WoundHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Adds a wound age to every {@link LivingEntityRenderState}, read via
 * {@link WoundHolder#drones$woundAge()}. Negative = inactive.
 */
@Mixin(LivingEntityRenderState.class)
public abstract class WoundStateMixin implements WoundHolder {

    @Unique
    private float drones$woundAge = -1f;

    @Override
    public float drones$woundAge() {
        return drones$woundAge;
    }

    @Override
    public void drones$setWoundAge(float age) {
        this.drones$woundAge = age;
    }
}
