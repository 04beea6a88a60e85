/*
 * Defines the solar panel block: a 16 x 12 x 16 shape, no click action of its own, one
 * SolarPanelBlockEntity per placed block, and on the server a ticker that runs
 * SolarPanelBlockEntity.serverTick. The methods are hooks that the game and the MachineBlock
 * parent call, so their signatures must stay as they are.
 */
package net.solvatro.drones.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.solvatro.drones.block.entity.SolarPanelBlockEntity;
import net.solvatro.drones.registry.ModBlockEntities;

import org.jetbrains.annotations.Nullable;

/**
 * A solar panel: makes energy from open sky and feeds it over the cables run to it (see
 * {@link SolarPanelBlockEntity}).
 */
public class SolarPanelBlock extends MachineBlock {
    /**
     * simpleCodec rebuilds the block from fresh properties, so the codec carries no per-block
     * data; codec() below hands it to the game.
     */
    public static final MapCodec<SolarPanelBlock> CODEC = simpleCodec(SolarPanelBlock::new);
    /** The tilted panel stands 12 px tall over the whole cell. */
    private static final VoxelShape SHAPE = box(0.0, 0.0, 0.0, 16.0, 12.0, 16.0);

    public SolarPanelBlock(BlockBehaviour.Properties settings) {
        super(settings);
    }

    @Override
    protected MapCodec<SolarPanelBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // The same box serves as the outline and, through the default collision shape, as the
        // collision box of a panel that has collision.
        return SHAPE;
    }

    /** The panel has nothing to click. */
    @Override
    protected InteractionResult useMachine(BlockState state, Level world, BlockPos pos,
                                           Player player, InteractionHand hand, BlockHitResult hit) {
        // PASS returns no result, so the game can go on to other handling of the click.
        return InteractionResult.PASS;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed panel gets its own block entity, which the ticker below drives.
        return new SolarPanelBlockEntity(pos, state);
    }

    /**
     * createTickerHelper gives back serverTick only when the asked type is
     * ModBlockEntities.SOLAR_PANEL; for any other type, and on the client, the game gets null and
     * ticks nothing.
     */
    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state, BlockEntityType<T> type) {
        // Energy is made on the server only.
        return world.isClientSide()
                ? null
                : createTickerHelper(type, ModBlockEntities.SOLAR_PANEL, SolarPanelBlockEntity::serverTick);
    }
}
