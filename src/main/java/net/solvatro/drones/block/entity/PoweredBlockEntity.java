package net.solvatro.drones.block.entity;

import com.mojang.serialization.Codec;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.LongStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.solvatro.drones.block.MachineBlock;
import net.solvatro.drones.energy.EnergyNetwork;
import net.solvatro.drones.registry.ModItems;

/**
 * Common base for anything on the energy network.
 *
 * <p>Holds the set of connected neighbours (the power cables joined to this block).
 * The set is written to the client data so clients know which blocks are connected.
 * Subclasses own block-specific storage.
 */
public abstract class PoweredBlockEntity extends SyncedBlockEntity {

    /** Maximum length of a single cable, in blocks. */
    public static final int MAX_CABLE_LENGTH = 24;
    /**
     * Insertion order keeps the saved and synced list of positions stable. Adding a position that
     * is already present changes nothing.
     */
    private final Set<BlockPos> cables = new LinkedHashSet<>();

    protected PoweredBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public Set<BlockPos> getCables() {
        return Collections.unmodifiableSet(cables);
    }

    public boolean isConnectedTo(BlockPos other) {
        return cables.contains(other);
    }

    /**
     * Both ends record each other, so a link is always symmetric. The positions are copied with
     * immutable() before being stored as set keys. The network is invalidated so that cached
     * receiver lists are rebuilt.
     */
    public static void connect(PoweredBlockEntity first, PoweredBlockEntity second) {
        first.cables.add(second.getBlockPos().immutable());
        second.cables.add(first.getBlockPos().immutable());
        first.sync();
        second.sync();
        EnergyNetwork.invalidate();
    }

    /**
     * Unplugs every cable from this block, returning how many were attached. The caller
     * decides what happens to the cables.
     */
    public int unplugAll() {
        // The count is taken before the set is cleared, so the caller learns how many cables to
        // account for.
        int n = cables.size();
        if (level != null) {
            for (BlockPos other : cables) {
                // Neighbours in unloaded chunks are skipped rather than loaded. Their entry
                // pointing back to this block stays in place.
                if (!level.hasChunkAt(other)) continue;
                if (level.getBlockEntity(other) instanceof PoweredBlockEntity o) {
                    o.cables.remove(worldPosition);
                    o.sync();
                }
            }
        }
        cables.clear();
        sync();
        EnergyNetwork.invalidate();
        return n;
    }

    /** Unplugs every cable from this block and drops them in the world. */
    public void dropCables(Level world) {
        int n = unplugAll();
        // unplugAll runs on both sides, but the item only spawns on the server. It is one stack
        // holding one cable per link that was removed.
        if (n > 0 && !world.isClientSide()) {
            world.addFreshEntity(new ItemEntity(world, worldPosition.getX() + .5,
                    worldPosition.getY() + .5, worldPosition.getZ() + .5,
                    new ItemStack(ModItems.POWER_CABLE, n)));
        }
    }

    // -------- "keep contents": store data on the item when the block is broken

    /** Hook: subclasses store their keepable data on the item. */
    protected void writeKeptData(DataComponentMap.Builder components) {}

    /** Counterpart to {@link #writeKeptData}: re-apply stored data when placed. */
    protected void readKeptData(DataComponentGetter components) {}

    /** Whether this block entity has any data worth keeping on the item. */
    public boolean hasKeptData() {
        return false;
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        writeKeptData(components);
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        readKeptData(components);
    }

    /**
     * Power cables drop as items, and contents spill into the world
     * unless a "keep contents" machine keeps them.
     */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level != null) {
            dropCables(level);
            // Container contents are kept only when the block being removed is a MachineBlock that
            // reports keepsContents().
            boolean keeps = state.getBlock() instanceof MachineBlock machine
                    && machine.keepsContents();
            if (!keeps && this instanceof Container inv) {
                Containers.dropContents(level, pos, inv);
            }
        }
        // The network is invalidated even when there is no level, so cached receivers never
        // outlive this block.
        EnergyNetwork.invalidate();
    }

    @Override
    protected void writeClientData(ValueOutput nbt) {
        // Each position is packed with BlockPos.asLong and unpacked with BlockPos.of on read.
        nbt.store("Cables", Codec.LONG_STREAM,
                cables.stream().mapToLong(BlockPos::asLong));
    }

    @Override
    protected void readClientData(ValueInput nbt) {
        // The set is cleared first so that cables removed on the server also vanish on the client.
        // A missing key yields an empty set.
        cables.clear();
        nbt.read("Cables", Codec.LONG_STREAM)
                .orElse(LongStream.empty())
                .forEach(l -> cables.add(BlockPos.of(l)));
    }
}
