package net.solvatro.drones.drone.battery;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.solvatro.drones.registry.ModComponents;
import net.solvatro.drones.registry.ModItems;

/** Pure helpers over the {@link ModComponents#CHARGE} of a drone battery stack. */
public final class DroneBattery {

    /** Maximum charge a battery holds. */
    public static final int CAPACITY = 60_000;
    /** Charge units drained per flight tick. */
    public static final float NOMINAL_DRAIN = 5f;

    /** Charge units per tick delivered by a charger. */
    public static final int CHARGER_RATE = 5;
    /** Charge units per tick delivered by a dock. */
    public static final int DOCK_RATE = 10;

    private DroneBattery() {}

    public static boolean isBattery(ItemStack stack) {
        return !stack.isEmpty() && stack.is(ModItems.DRONE_BATTERY);
    }

    /** Charge held by a battery stack; bare (componentless) stacks read as full. */
    public static int getCharge(ItemStack stack) {
        // Anything that is not a battery, including an empty stack, reads as 0 charge.
        if (!isBattery(stack)) return 0;
        Integer charge = stack.get(ModComponents.CHARGE);
        // A stored value is clamped on read. A missing component reads as full.
        return charge != null ? Mth.clamp(charge, 0, CAPACITY) : CAPACITY;
    }

    public static void setCharge(ItemStack stack, int charge) {
        if (isBattery(stack)) stack.set(ModComponents.CHARGE, Mth.clamp(charge, 0, CAPACITY));
    }

    /** Adds charge, clamping at the cap; returns how much was actually taken. */
    public static int charge(ItemStack stack, int amount) {
        int stored = getCharge(stack);
        // Never negative, so a negative amount drains nothing. Example: stored 59,990 and amount
        // 50 add only 10.
        int added = Math.max(0, Math.min(amount, CAPACITY - stored));
        if (added > 0) setCharge(stack, stored + added);
        return added;
    }

    public static float fraction(ItemStack stack) {
        return getCharge(stack) / (float) CAPACITY;
    }

    public static boolean isFull(ItemStack stack) {
        return getCharge(stack) >= CAPACITY;
    }

    /** Display percentage. Truncates, but any remaining charge reads at least 1% and only a full battery reads 100%. */
    public static int percent(int charge) {
        if (charge <= 0) return 0;
        // Example: charge 1 gives floor(0.0017) = 0, which the clamp lifts to 1. Charge 59,999
        // gives 99.
        int whole = (int) Math.floor(charge * 100.0 / CAPACITY);
        return Mth.clamp(whole, 1, charge >= CAPACITY ? 100 : 99);
    }
}
