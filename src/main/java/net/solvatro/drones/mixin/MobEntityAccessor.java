/*
 * Casting an instance of the target class to this interface lets callers read its private
 * targetSelector field through the getter Mixin generates.
 */
package net.solvatro.drones.mixin;

import net.minecraft.class_1308;
import net.minecraft.class_1355;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the vanilla target selector.
 */
@Mixin(class_1308.class)
public interface MobEntityAccessor {
    @Accessor("targetSelector")
    class_1355 drones$getTargetSelector();
}
