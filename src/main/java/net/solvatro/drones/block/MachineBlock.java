/*
 * Block side of the powered machines: it stores a horizontal FACING set at placement, sends clicks
 * to the subclass unless a power cable is held, and gives a creative-mode breaker an item carrying
 * the block entity's kept data. The static helpers work on whatever block entity sits at a
 * position: dropKeptInCreative builds and spawns that item on the server, and machineAt maps any
 * dock cell to the dock's main block entity.
 */
package net.solvatro.drones.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.solvatro.drones.block.entity.PoweredBlockEntity;
import net.solvatro.drones.item.PowerCableItem;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the powered machines: a block-entity block turned to face the player who placed it.
 * Every click goes to {@link #useMachine}, except a click with a power cable, which is left to
 * {@link PowerCableItem}.
 */
public abstract class MachineBlock extends BaseEntityBlock {
    /**
     * Reuses the vanilla horizontal facing property, so only the four horizontal directions can be
     * stored.
     */
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    protected MachineBlock(BlockBehaviour.Properties settings) {
        super(settings);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Without this the state has no FACING, and every setValue on it in this class would fail.
        builder.add(FACING);
    }

    /** The machine faces back toward the player placing it. */
    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Example: a player looking north gets NORTH from the context, so the machine faces SOUTH,
        // toward them.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useItemOn(ItemStack held, BlockState state, Level world, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // PASS hands the click on to the held item, so the cable can plug into the machine.
        if (held.getItem() instanceof PowerCableItem) {
            return InteractionResult.PASS;
        }
        return useMachine(state, world, pos, player, hand, hit);
    }

    /** A click on the machine with anything but a power cable (or with an empty hand). */
    protected abstract InteractionResult useMachine(BlockState state, Level world, BlockPos pos,
                                                    Player player, InteractionHand hand, BlockHitResult hit);

    /** Whether the dropped item keeps the machine's stored energy and items. */
    public boolean keepsContents() {
        // Not final, so a subclass can return true; the base machine keeps nothing.
        return false;
    }

    /** A creative break drops nothing, so a machine with kept data is handed out here. */
    @Override
    public BlockState playerWillDestroy(Level world, BlockPos pos, BlockState state, Player player) {
        // Runs before super, while the block entity still exists and its data can be read.
        if (player.isCreative()) {
            dropKeptInCreative(world, pos);
        }
        return super.playerWillDestroy(world, pos, state, player);
    }

    /**
     * Drops the machine at {@code pos} as an item carrying its kept data, if its block entity has
     * any. Server only.
     */
    public static void dropKeptInCreative(Level world, BlockPos pos) {
        // Nothing is dropped on the client, when no powered block entity sits at pos, or when it
        // has no kept data.
        if (world.isClientSide() || !(world.getBlockEntity(pos) instanceof PoweredBlockEntity be) || !be.hasKeptData()) {
            return;
        }
        // The item comes from the block now at pos, so each subclass drops its own item.
        ItemStack stack = new ItemStack(world.getBlockState(pos).getBlock());
        stack.applyComponents(be.collectComponents());
        // Centre of the cell: pos (10, 64, -3) gives (10.5, 64.5, -2.5).
        ItemEntity drop = new ItemEntity(world, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
        drop.setDefaultPickUpDelay();
        world.addFreshEntity(drop);
    }

    /** The machine at {@code pos}; any part of a dock gives the dock's main block entity. */
    @Nullable
    public static PoweredBlockEntity machineAt(Level world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        // mainPos maps any dock cell to the one holding the block entity; other blocks use pos
        // itself.
        BlockPos at = state.getBlock() instanceof DroneDockBlock ? DroneDockBlock.mainPos(state, pos) : pos;
        // Null for an empty cell or any block without a PoweredBlockEntity.
        return world.getBlockEntity(at) instanceof PoweredBlockEntity be ? be : null;
    }
}
