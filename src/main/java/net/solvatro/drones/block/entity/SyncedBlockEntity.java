package net.solvatro.drones.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.solvatro.drones.DronesMod;

import org.jetbrains.annotations.Nullable;

/**
 * Base block entity with a client-sync helper: {@link #sync} marks dirty and queues a sync;
 * {@link #flushSync} sends the block update once the 5-tick cooldown allows, so the client
 * gets a fresh data tag without a packet every tick.
 */
public abstract class SyncedBlockEntity extends BlockEntity {

    /**
     * syncPending records that a send is wanted. syncCooldown counts the flushSync calls left
     * before another send is allowed.
     */
    private int syncCooldown;
    private boolean syncPending;

    protected SyncedBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Writes the state the client needs. Used for both save and sync. */
    protected abstract void writeClientData(ValueOutput nbt);

    protected abstract void readClientData(ValueInput nbt);

    @Override
    protected void saveAdditional(ValueOutput nbt) {
        super.saveAdditional(nbt);
        // The same data is both saved and synced, so every client-data field is also persisted.
        writeClientData(nbt);
    }

    @Override
    protected void loadAdditional(ValueInput nbt) {
        super.loadAdditional(nbt);
        readClientData(nbt);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Serialization problems are reported to the mod logger. The collector closes when the tag
        // is returned.
        try (ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(problemPath(), DronesMod.LOGGER)) {
            TagValueOutput nbt = TagValueOutput.createWithContext(reporter, registries);
            writeClientData(nbt);
            return nbt.buildResult();
        }
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** Marks the block entity dirty and queues a sync, honouring the 5-tick cooldown. */
    protected void sync() {
        // This only queues the update. Nothing reaches clients until flushSync runs, so an entity
        // that never calls flushSync never sends.
        setChanged();
        syncPending = true;
    }

    /** Called once per server tick by the owning block entity; flushes the pending sync within budget. */
    protected void flushSync() {
        // The cooldown counts down on every call. After a send, the next one is allowed on the
        // fifth following call, so there is at most one send per 5 ticks.
        if (syncCooldown > 0) syncCooldown--;
        // On the client syncPending is never cleared, but nothing is sent there.
        if (syncPending && syncCooldown == 0 && level != null && !level.isClientSide()) {
            syncPending = false;
            syncCooldown = 5;
            // Flag 3 notifies neighbours and sends the change to clients.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }
}
