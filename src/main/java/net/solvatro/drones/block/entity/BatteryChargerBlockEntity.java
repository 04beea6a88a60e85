/*
 * Holds up to four batteries and one energy buffer that callers fill through receiveEnergy. On
 * each server tick, serverTick moves buffer energy into every battery that isn't full and records
 * a per-slot rate and charging-tick count. Slot changes through the slot API or Container methods
 * reset that slot's tick count and call sync. serverTick calls sync when a rate changes and every
 * 20 ticks, then calls flushSync. Items and stored energy go into item components when the block
 * drops. Items, buffer, ticks and rates reach the client through writeClientData and
 * readClientData.
 */
package net.solvatro.drones.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.solvatro.drones.drone.battery.DroneBattery;
import net.solvatro.drones.energy.EnergyBuffer;
import net.solvatro.drones.energy.EnergyNetwork;
import net.solvatro.drones.energy.EnergyReceiver;
import net.solvatro.drones.registry.ModBlockEntities;
import net.solvatro.drones.registry.ModComponents;
import net.solvatro.drones.registry.ModSounds;

/**
 * Four charge slots fed from one shared energy buffer. Each slot tracks its own charging
 * ticks and last-tick charge rate, both synced to the client.
 */
public class BatteryChargerBlockEntity extends PoweredBlockEntity implements Container, EnergyReceiver {
    public static final int SLOTS = 4;
    /** Capacity of the shared energy buffer. */
    public static final int BUFFER = 40_000;
    public static final int MAX_INPUT = 64;

    /**
     * One battery per slot, matching getMaxStackSize of 1.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
    private final EnergyBuffer buffer = new EnergyBuffer(BUFFER, MAX_INPUT);
    /** Ticks each slot has been charging since its battery was put in. */
    private final int[] chargingTicks = new int[SLOTS];
    /** Energy charged into each slot on the last tick. */
    private final int[] rate = new int[SLOTS];

    public BatteryChargerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BATTERY_CHARGER, pos, state);
    }

    public static void serverTick(Level world, BlockPos pos, BlockState state, BatteryChargerBlockEntity be) {
        boolean changed = false;
        for (int i = 0; i < SLOTS; i++) {
            ItemStack s = be.items.get(i);
            int r = 0;
            if (DroneBattery.isBattery(s) && !DroneBattery.isFull(s)) {
                // Never draw more than the battery can still take.
                int want = Math.min(DroneBattery.CHARGER_RATE, DroneBattery.CAPACITY - DroneBattery.getCharge(s));
                // r is the amount charge reports from what extract handed over. For example, a
                // battery 30 short of CAPACITY asks for at most 30, even if CHARGER_RATE is
                // higher.
                r = DroneBattery.charge(s, be.buffer.extract(want));
                if (r > 0) {
                    // Counts only ticks in which energy actually went in, so a slot starved by an
                    // empty buffer pauses its count.
                    be.chargingTicks[i]++;
                    // Play a sound the moment the battery becomes full.
                    if (DroneBattery.isFull(s)) {
                        world.playSound(null, pos, ModSounds.CHARGER_FULL, SoundSource.BLOCKS, 0.7F, 1.0F);
                    }
                }
            }
            // Empty or full slots end with r at 0, so a drop to 0 also counts as a change.
            if (r != be.rate[i]) {
                be.rate[i] = r;
                changed = true;
            }
        }
        // Called once per tick, after all four slots have drawn.
        be.buffer.newTick();
        // Once a second, keep the energy network loaded while a battery still needs charge
        // and at least one player is online.
        if (world.getGameTime() % 20L == 0L && world instanceof ServerLevel sw
                && be.hasUnfullBattery() && !sw.getServer().getPlayerList().getPlayers().isEmpty()) {
            // Runs only on ticks where game time is a multiple of 20.
            EnergyNetwork.keepLoaded(sw, pos);
        }
        // Sync on any rate change, and once a second regardless.
        if (changed || world.getGameTime() % 20L == 0L) {
            // For example, with steady rates, sync still happens at game times 20, 40, 60 and so
            // on.
            be.sync();
        }
        be.flushSync();
    }

    /** True if any slot holds a battery that isn't full yet. */
    private boolean hasUnfullBattery() {
        for (ItemStack s : items) {
            if (DroneBattery.isBattery(s) && !DroneBattery.isFull(s)) return true;
        }
        return false;
    }

    // --- slot API ------------------------------------------------------------------------

    public void insert(int slot, ItemStack battery) {
        // Overwrites whatever was in the slot. The rate is left as it is and corrected on the next
        // tick.
        items.set(slot, battery);
        chargingTicks[slot] = 0;
        sync();
    }

    public ItemStack take(int slot) {
        ItemStack s = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        // Zeroes both per-slot counters, unlike setItem and insert.
        chargingTicks[slot] = 0;
        rate[slot] = 0;
        sync();
        return s;
    }

    /**
     * Returns -1 when all four slots hold something.
     */
    public int firstFreeSlot() {
        for (int i = 0; i < SLOTS; i++) {
            if (items.get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    public int lastFilledSlot() {
        // Scans from the top slot down. Paired with firstFreeSlot, this returns the most recently
        // filled slot.
        for (int i = SLOTS - 1; i >= 0; i--) {
            if (!items.get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    public int getChargingTicks(int slot) {
        return chargingTicks[slot];
    }

    public int getRate(int slot) {
        return rate[slot];
    }

    public EnergyBuffer getBuffer() {
        return buffer;
    }

    // --- kept data (block drops) --------------------------------------------------------

    @Override
    protected void writeKeptData(DataComponentMap.Builder components) {
        // Only items and energy are kept; charging ticks and rates start again at zero after the
        // block is placed back.
        components.set(ModComponents.MACHINE_ITEMS, ItemContainerContents.fromItems(items));
        components.set(ModComponents.ENERGY, buffer.amount());
    }

    @Override
    protected void readKeptData(DataComponentGetter components) {
        ItemContainerContents kept = components.get(ModComponents.MACHINE_ITEMS);
        // When a component is missing, the current contents or energy stay as they are.
        if (kept != null) {
            items.clear();
            kept.copyInto(items);
        }
        Integer energy = components.get(ModComponents.ENERGY);
        if (energy != null) {
            buffer.set(energy);
        }
    }

    @Override
    public boolean hasKeptData() {
        // True when there is stored energy or at least one battery worth keeping.
        return buffer.amount() > 0 || !isEmpty();
    }

    @Override
    public int receiveEnergy(int amount, boolean simulate) {
        int got = buffer.receive(amount, simulate);
        // Only a real, non-simulated gain marks the block entity as changed.
        if (got > 0 && !simulate) {
            setChanged();
        }
        return got;
    }

    // --- client sync --------------------------------------------------------------------

    @Override
    protected void writeClientData(ValueOutput nbt) {
        super.writeClientData(nbt);
        ContainerHelper.saveAllItems(nbt, items, true);
        buffer.write(nbt, "Buffer");
        nbt.putIntArray("ChargingTicks", chargingTicks);
        nbt.putIntArray("Rate", rate);
    }

    @Override
    protected void readClientData(ValueInput nbt) {
        super.readClientData(nbt);
        // Slots are cleared first because loadAllItems only fills slots listed in the tag, and
        // empty stacks aren't listed.
        for (int i = 0; i < SLOTS; i++) {
            items.set(i, ItemStack.EMPTY);
        }
        ContainerHelper.loadAllItems(nbt, items);
        buffer.read(nbt, "Buffer");
        // A missing array is read as empty, which copy turns into all zeros.
        copy(nbt.getIntArray("ChargingTicks").orElse(new int[0]), chargingTicks);
        copy(nbt.getIntArray("Rate").orElse(new int[0]), rate);
    }

    private static void copy(int[] from, int[] to) {
        for (int i = 0; i < to.length; i++) {
            // Short arrays are padded with 0 and extra entries are ignored, so the arrays keep
            // their SLOTS length.
            to[i] = i < from.length ? from[i] : 0;
        }
    }

    // --- Container API ------------------------------------------------------------------

    @Override
    public int getContainerSize() {
        return SLOTS;
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        // Slots hold one battery, so any removal takes the whole battery. The rate is left for the
        // next tick to correct.
        ItemStack s = ContainerHelper.removeItem(items, slot, amount);
        if (!s.isEmpty()) {
            chargingTicks[slot] = 0;
            sync();
        }
        return s;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Goes through take, so the rate is zeroed as well.
        return take(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        chargingTicks[slot] = 0;
        sync();
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Only batteries pass this check; setItem itself accepts any stack.
        return DroneBattery.isBattery(stack);
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        items.clear();
        sync();
    }
}
