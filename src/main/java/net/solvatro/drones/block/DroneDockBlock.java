/*
 * Models a dock that spans several block cells. Each cell stores its DockPart in PART, and
 * DockPart.fromMain/toMain, turned by the shared FACING, convert between a part's cell and the
 * main cell. Placement checks every cell first, in getStateForPlacement for players or in
 * placeStructure without one. After that, setPlacedBy on the main cell writes the other parts,
 * sets the owner and, on the server, registers the main position with DroneRegistry. Removing a
 * non-main part destroys the main cell too. Use, comparator output, the block entity and ticking
 * all go through the main cell, found with mainPos. Open collision shapes come from a table built
 * once when the class loads.
 */
package net.solvatro.drones.block;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.solvatro.drones.block.entity.DroneDockBlockEntity;
import net.solvatro.drones.drone.DroneRegistry;
import net.solvatro.drones.registry.ModBlockEntities;
import net.solvatro.drones.registry.ModSounds;

import org.jetbrains.annotations.Nullable;

/**
 * A multi-block drone dock. Only its {@link DockPart#MAIN} part holds the block entity; the
 * other parts share its facing and open state and forward interaction to the main part.
 */
public class DroneDockBlock extends MachineBlock {
    public static final MapCodec<DroneDockBlock> CODEC = simpleCodec(DroneDockBlock::new);
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final EnumProperty<DockPart> PART = EnumProperty.create("part", DockPart.class);

    /**
     * Open collision shapes keyed by facing, each array indexed by DockPart ordinal. The static
     * block fills it so getCollisionShape only does a lookup.
     */
    private static final Map<Direction, VoxelShape[]> OPEN_SHAPES = new EnumMap<>(Direction.class);

    static {
        // Only the four horizontal facings get entries, so lookups rely on FACING being
        // horizontal.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            VoxelShape[] parts = new VoxelShape[DockPart.values().length];
            for (DockPart part : DockPart.values()) {
                parts[part.ordinal()] = openShape(facing, part);
            }
            OPEN_SHAPES.put(facing, parts);
        }
    }

    public DroneDockBlock(BlockBehaviour.Properties settings) {
        super(settings);
        // New states start closed and as the main part; setPlacedBy changes PART for the other
        // cells.
        registerDefaultState(defaultBlockState().setValue(OPEN, false).setValue(PART, DockPart.MAIN));
    }

    @Override
    protected MapCodec<DroneDockBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(OPEN, PART);
    }

    /** Position of the part that holds the block entity. */
    public static BlockPos mainPos(BlockState state, BlockPos pos) {
        // Works from any part: the part's own offset, turned by the shared facing, leads back to
        // the main cell.
        return state.getValue(PART).toMain(pos, state.getValue(FACING));
    }

    /**
     * Places the whole dock at the given main position without a player. Returns false if any
     * part would be out of the world or on a block that can't be replaced.
     */
    public static boolean placeStructure(Level world, BlockPos main, Direction facing, Block block) {
        // Every cell is checked before anything is written, so a failed check leaves the world
        // unchanged.
        for (DockPart part : DockPart.values()) {
            BlockPos pos = part.fromMain(main, facing);
            // Unlike getStateForPlacement, this skips the world border check and uses
            // canBeReplaced without a placement context.
            if (!world.isInWorldBounds(pos) || !world.getBlockState(pos).canBeReplaced()) {
                return false;
            }
        }

        BlockState base = block.defaultBlockState().setValue(FACING, facing);
        // The main cell is set first so setPlacedBy can find its block entity. The placer is null,
        // so the dock gets a null owner.
        world.setBlock(main, base, Block.UPDATE_ALL);
        // setPlacedBy fills in the other parts and registers the dock.
        block.setPlacedBy(world, main, base, null, ItemStack.EMPTY);
        return true;
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        BlockState state = super.getStateForPlacement(ctx); // the facing the player is turned to
        Level world = ctx.getLevel();
        Direction facing = state.getValue(FACING);

        for (DockPart part : DockPart.values()) {
            BlockPos pos = part.fromMain(ctx.getClickedPos(), facing);
            // Each cell must be inside the build height and the world border, and must be
            // replaceable in this placement context.
            if (!world.isInWorldBounds(pos)
                    || !world.getWorldBorder().isWithinBounds(pos)
                    || !world.getBlockState(pos).canBeReplaced(ctx)) {
                // The message goes out only on the server and only when a player placed the block.
                // Returning null cancels the whole placement.
                if (!world.isClientSide() && ctx.getPlayer() != null) {
                    ctx.getPlayer().sendSystemMessage(Component.translatable("message.drones.dock.no_room")
                            .withStyle(ChatFormatting.RED));
                }
                return null;
            }
        }
        return state;
    }

    @Override
    public void setPlacedBy(Level world, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(world, pos, state, placer, stack);
        // Only the main cell spreads the dock; for a non-main state the method ends here.
        if (state.getValue(PART) != DockPart.MAIN) {
            return;
        }

        Direction facing = state.getValue(FACING);
        for (DockPart part : DockPart.values()) {
            if (part != DockPart.MAIN) {
                // Each other cell copies the main state, so facing and open state match, with only
                // PART changed.
                world.setBlock(part.fromMain(pos, facing), state.setValue(PART, part), Block.UPDATE_ALL);
            }
        }

        // Nothing more happens on the client. The owner is the placing player's UUID, or null for
        // non-player placers and for placeStructure.
        if (!world.isClientSide() && world.getBlockEntity(pos) instanceof DroneDockBlockEntity dock) {
            dock.setOwner(placer instanceof Player player ? player.getUUID() : null);
            // The cast holds because this branch runs only when the level is not client-side.
            DroneRegistry.get(((ServerLevel) world).getServer())
                    .addDock(world.dimension(), pos, dock.getOwner());
        }
    }

    /**
     * Breaking a non-main part breaks the main part too, so the dock drops as one item.
     */
    @Override
    public BlockState playerWillDestroy(Level world, BlockPos pos, BlockState state, Player player) {
        // Breaking the main part itself goes straight to super.
        if (state.getValue(PART) != DockPart.MAIN && !world.isClientSide()) {
            BlockPos main = mainPos(state, pos);
            // The main cell must still be this block, as the main part with the same facing, so an
            // unrelated block at that spot is left alone.
            if (isMainOfSameDock(world.getBlockState(main), state)) {
                if (player.isCreative()) {
                    // Creative breaking passes the main cell through dropKeptInCreative before it
                    // is destroyed.
                    dropKeptInCreative(world, main);
                }
                // Drops only in survival and with the right tool.
                world.destroyBlock(main,
                        !player.isCreative() && player.hasCorrectToolForDrops(state), player);
            }
        }
        return super.playerWillDestroy(world, pos, state, player);
    }

    /**
     * A non-main part removed by other means takes the main part down with it.
     */
    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel world, BlockPos pos, boolean moved) {
        // When a player breaks a part, playerWillDestroy has already destroyed the main cell. By
        // the time this runs, that cell no longer passes isMainOfSameDock, so the main cell is not
        // destroyed twice.
        if (state.getValue(PART) != DockPart.MAIN) {
            BlockPos main = mainPos(state, pos);
            if (isMainOfSameDock(world.getBlockState(main), state)) {
                // Drops are on here, unlike the creative path in playerWillDestroy.
                world.destroyBlock(main, true);
            }
        }
        super.affectNeighborsAfterRemoval(state, world, pos, moved);
    }

    private boolean isMainOfSameDock(BlockState main, BlockState part) {
        // Requires all three: the same block, the MAIN part, and the same facing as the part
        // asking.
        return main.is(this) && main.getValue(PART) == DockPart.MAIN && main.getValue(FACING) == part.getValue(FACING);
    }

    /**
     * Full block when closed, the part's share of the open geometry when open. Collision only:
     * the outline shape stays a full block (see {@link #getShape}).
     */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // The ordinal index matches the layout the static block used to fill each array.
        return state.getValue(OPEN)
                ? OPEN_SHAPES.get(state.getValue(FACING))[state.getValue(PART).ordinal()]
                : Shapes.block();
    }

    /** The outline shape is a full block for every part, open or closed. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    /** Only the main part renders; the other parts are invisible. */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return state.getValue(PART) == DockPart.MAIN ? super.getRenderShape(state) : RenderShape.INVISIBLE;
    }

    /**
     * The part's quarter of the open boxes, clipped to its cell and rotated about the cell's
     * centre by the facing (cos/sin rounded, so only quarter turns).
     */
    private static VoxelShape openShape(Direction facing, DockPart part) {
        // Judging by use, quarter holds the cell's x and z offset in pixels within the dock
        // footprint. Each box is minX, minY, minZ, maxX, maxY, maxZ in pixels.
        float[] quarter = DockGeometry.QUARTERS[part.ordinal()];
        double angle = Math.toRadians(facing.toYRot());
        // Rounding makes cos and sin each -1, 0 or 1, so the rotation is exact. For example, yRot
        // 90 gives cos 0 and sin 1.
        double cos = Math.round(Math.cos(angle));
        double sin = Math.round(Math.sin(angle));

        VoxelShape shape = Shapes.empty();
        for (float[] box : DockGeometry.OPEN_BOXES) {
            // Clips the box to this cell's 16-pixel span. For example, box x 4..24 with a cell
            // offset of 16 clips to 16..24.
            float x0 = Math.max(box[0], quarter[0]);
            float x1 = Math.min(box[3], quarter[0] + 16);
            float z0 = Math.max(box[2], quarter[1]);
            float z1 = Math.min(box[5], quarter[1] + 16);
            // Boxes that don't overlap this cell add nothing to it.
            if (x0 >= x1 || z0 >= z1) {
                continue;
            }

            double minX = 0, maxX = 0, minZ = 0, maxZ = 0;
            int corner = 0;
            // Corners are made relative to the cell centre. Continuing the example, 16..24 becomes
            // -8..0.
            for (float x : new float[]{x0 - quarter[0] - 8, x1 - quarter[0] - 8}) {
                for (float z : new float[]{z0 - quarter[1] - 8, z1 - quarter[1] - 8}) {
                    double rx = 8 + cos * x - sin * z;
                    // With cos 0 and sin 1, rx = 8 - z and rz = 8 + x, so x from -8 to 0 lands on
                    // rz 0..8, still inside the cell.
                    double rz = 8 + sin * x + cos * z;
                    // The first corner seeds the bounds; the four rotated corners together give
                    // the axis-aligned box.
                    if (corner == 0) {
                        minX = maxX = rx;
                        minZ = maxZ = rz;
                    } else {
                        minX = Math.min(minX, rx);
                        maxX = Math.max(maxX, rx);
                        minZ = Math.min(minZ, rz);
                        maxZ = Math.max(maxZ, rz);
                    }
                    corner++;
                }
            }
            // Height is not rotated; box() takes pixel units.
            shape = Shapes.or(shape, box(minX, box[1], minZ, maxX, box[4], maxZ));
        }
        return shape;
    }

    @Override
    protected InteractionResult useMachine(BlockState state, Level world, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The client reports success without checks; the server decides what happens.
        if (world.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        // Using any part opens the main cell's block entity.
        BlockPos main = mainPos(state, pos);
        if (world.getBlockEntity(main) instanceof DroneDockBlockEntity dock) {
            if (!dock.isUsableBy(player.getUUID())) {
                player.sendSystemMessage(Component.translatable("message.drones.not_your_dock")
                        .withStyle(ChatFormatting.RED));
                // The sound plays at the clicked cell, not the main cell. With a null player, the
                // clicker hears it too.
                world.playSound(null, pos, ModSounds.REMOTE_ERROR, SoundSource.BLOCKS, 0.7F, 1.0F);
                return InteractionResult.FAIL;
            }
            player.openMenu(dock);
        }
        // Also returned when the main cell has no dock block entity.
        return InteractionResult.CONSUME;
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level world, BlockPos pos, Direction direction) {
        // A comparator next to any part reads the main cell's container, or 0 when it has none.
        return world.getBlockEntity(mainPos(state, pos)) instanceof DroneDockBlockEntity dock
                ? AbstractContainerMenu.getRedstoneSignalFromContainer(dock)
                : 0;
    }

    @Override
    public boolean keepsContents() {
        return true;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the main part gets a block entity; the others return null.
        return state.getValue(PART) == DockPart.MAIN ? new DroneDockBlockEntity(pos, state) : null;
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state, BlockEntityType<T> type) {
        return world.isClientSide()
                ? createTickerHelper(type, ModBlockEntities.DRONE_DOCK, (level, pos, blockState, entity) ->
                DroneDockBlockEntity.clientTick(level, pos, blockState, entity))
                : createTickerHelper(type, ModBlockEntities.DRONE_DOCK, (level, pos, blockState, entity) ->
                DroneDockBlockEntity.serverTick(level, pos, blockState, entity));
    }
}
