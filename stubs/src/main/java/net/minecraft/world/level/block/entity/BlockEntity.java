// Stand-in for Minecraft's BlockEntity (the game is not available here): data and behaviour kept at one block position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jetbrains.annotations.Nullable;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    @Nullable
    protected Level level;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    private boolean remove;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    @Nullable
    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    /**
     * Does nothing here; Minecraft marks the chunk for saving and updates comparator neighbours.
     */
    public void setChanged() {
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        remove = true;
    }

    public void clearRemoved() {
        remove = false;
    }

    protected void saveAdditional(ValueOutput output) {
    }

    protected void loadAdditional(ValueInput input) {
    }

    /** Reads saved data or an update tag into this block entity. */
    public final void loadWithComponents(ValueInput input) {
        // Minecraft also restores the saved data components here; this stub only calls
        // loadAdditional.
        loadAdditional(input);
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return new CompoundTag();
    }

    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return null;
    }

    protected ProblemReporter.PathElement problemPath() {
        return () -> "block entity at " + worldPosition.getX() + "," + worldPosition.getY() + "," + worldPosition.getZ();
    }

    protected void collectImplicitComponents(DataComponentMap.Builder components) {
    }

    protected void applyImplicitComponents(DataComponentGetter components) {
    }

    /** The components an item made from this block carries. */
    public final DataComponentMap collectComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        collectImplicitComponents(builder);
        return builder.build();
    }

    /** Called when the block is placed from {@code stack}. */
    public final void applyComponentsFromItemStack(ItemStack stack) {
        // Only implicit components are applied; Minecraft also keeps the stack's other components
        // on the entity.
        applyImplicitComponents(stack.getComponents());
    }

    public void removeComponentsFromTag(ValueOutput output) {
    }

    /** Runs on the server just before the block holding this entity is replaced. */
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    }
}
