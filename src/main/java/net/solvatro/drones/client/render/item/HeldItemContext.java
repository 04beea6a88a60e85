package net.solvatro.drones.client.render.item;

import net.minecraft.class_1309;

import org.jetbrains.annotations.Nullable;

/**
 * A single static slot with no synchronization; a value stays until the next set call replaces it,
 * and null is allowed.
 */
public final class HeldItemContext {
    @Nullable
    private static class_1309 holder;

    private HeldItemContext() {
    }

    @Nullable
    public static class_1309 holder() {
        return holder;
    }

    public static void set(@Nullable class_1309 holder) {
        HeldItemContext.holder = holder;
    }
}
