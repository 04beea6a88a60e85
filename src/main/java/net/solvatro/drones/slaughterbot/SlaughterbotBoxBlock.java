/*
 * Runs the Slaughterbot box as an invisible block whose lid, count, timers and owner live in
 * SlaughterbotBoxBlockEntity and are drawn by a block-entity renderer. Clicks go through useItemOn
 * or useWithoutItem into one of two paths: pouring held drones in, or toggling the lid. On the
 * client these paths only start animations through Slaughterbots.clientHooks when hooks are set.
 * On the server they change the block entity, which syncs its state back. The ticker runs only on
 * the server, and breaking the box in Creative drops an item that keeps the stored count.
 */
package net.solvatro.drones.slaughterbot;

import com.mojang.serialization.MapCodec;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.solvatro.drones.registry.ModBlockEntities;
import net.solvatro.drones.registry.ModItems;
import net.solvatro.drones.registry.ModSounds;

import org.jetbrains.annotations.Nullable;

/** Storage box for Slaughterbots, drawn by its block-entity renderer. */
public class SlaughterbotBoxBlock extends BaseEntityBlock {

    public static final MapCodec<SlaughterbotBoxBlock> CODEC = simpleCodec(SlaughterbotBoxBlock::new);
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    /**
     * Coordinates are in pixels (0–16): the closed box spans x 0.4–15.6 and z 3.2–12.8 and is 9 px
     * tall, and the EW shapes swap x and z so the long side lies along Z.
     */
    private static final VoxelShape SHAPE_NS = Block.box(0.4, 0, 3.2, 9 + 6.6, 9, 9 + 3.8);  // long side along X
    private static final VoxelShape SHAPE_EW = Block.box(3.2, 0, 0.4, 9 + 3.8, 9, 9 + 6.6);
    private static final VoxelShape OPEN_NS = Block.box(0.4, 0, 3.2, 9 + 6.6, 7.1, 9 + 3.8);  // lid open: lower outline
    private static final VoxelShape OPEN_EW = Block.box(3.2, 0, 0.4, 9 + 3.8, 7.1, 9 + 6.6);

    public SlaughterbotBoxBlock(BlockBehaviour.Properties settings) {
        super(settings);
        registerDefaultState(getStateDefinition().any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<SlaughterbotBoxBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Facing is the opposite of the placer's look direction, so a player looking north gets a
        // box facing south, with its front toward them.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is turned into an equivalent rotation, so it reuses rotate above.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    // Rendered by the block-entity renderer only.
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // If no box entity is found, the lid counts as closed and the taller shape is used.
        boolean lid = world.getBlockEntity(pos) instanceof SlaughterbotBoxBlockEntity be && be.isLidOpen();
        // NORTH or SOUTH facing lies on the Z axis and picks the NS shapes, with the long side
        // along X.
        boolean ns = state.getValue(FACING).getAxis() == Direction.Axis.Z;
        return lid ? (ns ? OPEN_NS : OPEN_EW) : (ns ? SHAPE_NS : SHAPE_EW);
    }

    @Override
    public void setPlacedBy(Level world, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(world, pos, state, placer, stack);
        if (world.getBlockEntity(pos) instanceof SlaughterbotBoxBlockEntity be) {
            // Runs on both sides: it records owner and placement time and syncs, but plays the
            // place sound only on the server.
            be.onPlaced(placer, world.getGameTime());
            if (world.isClientSide() && Slaughterbots.clientHooks != null) Slaughterbots.clientHooks.startPlace(pos);
        }
    }

    @Override
    protected InteractionResult useItemOn(ItemStack held, BlockState state, Level world, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // Without the box entity there is nothing to load or toggle, so the click is passed on.
        if (!(world.getBlockEntity(pos) instanceof SlaughterbotBoxBlockEntity box)) return InteractionResult.PASS;

        // The tablet handles its own use.
        if (held.is(ModItems.TABLET)) return InteractionResult.PASS;

        // Manual loading: hand a stack of drones to the box to stow it.
        if (held.is(ModItems.SLAUGHTERBOT)) {
            // Loading needs an open lid: a closed lid gives a message and latch sound, and SUCCESS
            // consumes the click so it does not also toggle the lid.
            if (!box.isLidOpen()) {
                if (!world.isClientSide()) {
                    player.sendOverlayMessage(Component.translatable("message.drones.box.open_first")
                            .withStyle(ChatFormatting.GRAY));
                    world.playSound(null, pos, ModSounds.BOX_LATCH, SoundSource.BLOCKS, 0.5f, 1.4f);
                }
                return InteractionResult.SUCCESS;
            }
            // Busy means a launch is armed or a pour started fewer than POUR_TICKS ago. The busy
            // message is chosen before the full one.
            if (box.isBusy() || box.getCount() >= BoxPile.CAPACITY) {
                if (!world.isClientSide()) {
                    player.sendOverlayMessage(Component.translatable(
                            box.isBusy() ? "message.drones.box.busy" : "message.drones.box.full", BoxPile.CAPACITY)
                            .withStyle(ChatFormatting.GRAY));
                }
                return InteractionResult.SUCCESS;
            }
            // Only the free space is taken: holding 20 with 5 slots free pours 5 and leaves 15 in
            // hand.
            int amount = Math.min(held.getCount(), BoxPile.CAPACITY - box.getCount());
            // The client only starts the pour animation and returns. The count changes on the
            // server alone.
            if (world.isClientSide()) {
                if (Slaughterbots.clientHooks != null) Slaughterbots.clientHooks.startPour(pos, amount);
                return InteractionResult.SUCCESS;
            }
            // pour stores the previous count and the start time, which keeps the box busy for
            // POUR_TICKS. Creative players keep their stack.
            box.pour(amount, world.getGameTime());
            if (!player.getAbilities().instabuild) held.shrink(amount);
            player.sendOverlayMessage(Component.translatable("message.drones.box.poured",
                    amount, box.getCount(), BoxPile.CAPACITY).withStyle(ChatFormatting.AQUA));
            return InteractionResult.SUCCESS;
        }

        // Any other item reaching this point only toggles the lid from the main hand; the off hand
        // passes.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        return toggle(world, pos, player, box);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (!(world.getBlockEntity(pos) instanceof SlaughterbotBoxBlockEntity box)) return InteractionResult.PASS;
        return toggle(world, pos, player, box);
    }

    private static InteractionResult toggle(Level world, BlockPos pos, Player player,
                                            SlaughterbotBoxBlockEntity box) {
        // A busy box ignores the toggle but still returns SUCCESS, so the click is consumed.
        if (box.isBusy()) {
            if (!world.isClientSide()) {
                player.sendOverlayMessage(Component.translatable("message.drones.box.busy")
                        .withStyle(ChatFormatting.GRAY));
            }
            return InteractionResult.SUCCESS;
        }
        if (world.isClientSide()) {
            // The client animates toward the opposite of the lid state it currently knows.
            if (Slaughterbots.clientHooks != null) Slaughterbots.clientHooks.startLidReach(pos, !box.isLidOpen());
            return InteractionResult.SUCCESS; // the server flips the lid state
        }
        // The server flips the lid; setLidOpen stamps the game time for the animation, plays the
        // sounds and syncs.
        box.setLidOpen(!box.isLidOpen(), world.getGameTime());
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SlaughterbotBoxBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state,
                                                                  BlockEntityType<T> type) {
        // No ticker on the client, so serverTick (launches, delayed place sound, sync flush) runs
        // only on the server, and only for the box entity type.
        return world.isClientSide() ? null : createTickerHelper(type, ModBlockEntities.SLAUGHTERBOTS_BOX,
                (w, p, s, be) -> SlaughterbotBoxBlockEntity.serverTick(w, p, s, be));
    }

    @Override
    public BlockState playerWillDestroy(Level world, BlockPos pos, BlockState state, Player player) {
        // Breaking in Creative drops nothing, so drop a box item carrying the stored units.
        if (player.isCreative() && !world.isClientSide()
                && world.getBlockEntity(pos) instanceof SlaughterbotBoxBlockEntity be && be.getCount() > 0) {
            ItemStack stack = new ItemStack(this);
            // The item takes the entity's components, including BOX_UNITS set to the shown count,
            // so drones already launched are not carried.
            stack.applyComponents(be.collectComponents());
            ItemEntity drop = new ItemEntity(world, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
            // The default pickup delay stops the breaking player from picking up the drop on the
            // same tick.
            drop.setDefaultPickUpDelay();
            world.addFreshEntity(drop);
        }
        // super runs after the drop, while the block entity can still be read.
        return super.playerWillDestroy(world, pos, state, player);
    }
}
