/*
 * Keeps one static, nullable reference to a living entity that one caller sets and others read
 * back later; the value is shared by every caller and stays until set again.
 */
package net.solvatro.drones.client.render.item;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public final class HeldItemContext {
    @Nullable
    private static LivingEntity holder;

    private HeldItemContext() {
    }

    @Nullable
    public static LivingEntity holder() {
        return holder;
    }

    /**
     * Overwrites the shared value; passing null clears it, and the previous value is not kept.
     */
    public static void set(@Nullable LivingEntity holder) {
        HeldItemContext.holder = holder;
    }
}
