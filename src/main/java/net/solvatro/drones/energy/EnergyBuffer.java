/*
 * Holds a clamped energy amount and limits how much can be added between calls to newTick, which
 * resets the per-tick input counter; extraction has no per-tick cap. The amount is saved under a
 * key the caller supplies and reloaded through set, so a stored value outside the buffer's range
 * is clamped on load.
 */
package net.solvatro.drones.energy;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A small internal tank with a per-tick input cap. */
public final class EnergyBuffer {
    private final int capacity;
    private final int maxInput;
    private int amount;
    private int receivedThisTick;

    public EnergyBuffer(int capacity, int maxInput) {
        this.capacity = capacity;
        this.maxInput = maxInput;
    }

    /** Accept up to {@code offered} energy respecting capacity and the per-tick input cap. */
    public int receive(int offered, boolean simulate) {
        // Room is the smaller of free space and the tick's remaining input allowance; e.g.
        // capacity 1000, amount 950, maxInput 100 and 20 already received gives min(50, 80) = 50.
        int room = Math.min(capacity - amount, maxInput - receivedThisTick);
        // Clamped at zero so a negative offer takes nothing instead of draining the buffer.
        int take = Math.max(0, Math.min(offered, room));
        if (!simulate && take > 0) {
            amount += take;
            receivedThisTick += take;
        }
        return take;
    }

    public int extract(int wanted) {
        int take = Math.max(0, Math.min(wanted, amount));
        amount -= take;
        return take;
    }

    public void newTick() {
        this.receivedThisTick = 0;
    }

    public int amount() {
        return amount;
    }

    public int capacity() {
        return capacity;
    }

    public float fraction() {
        // A zero-capacity buffer reports 0 rather than the NaN that 0f / 0 would give.
        return capacity == 0 ? 0 : (float) amount / capacity;
    }

    public void set(int value) {
        this.amount = Math.max(0, Math.min(capacity, value));
    }

    public void write(ValueOutput nbt, String key) {
        nbt.putInt(key, amount);
    }

    public void read(ValueInput nbt, String key) {
        set(nbt.getIntOr(key, 0));
    }
}
