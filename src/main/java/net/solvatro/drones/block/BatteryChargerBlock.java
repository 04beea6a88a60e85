/*
 * Defines a charging rack that holds batteries in four bays set in a row across its facing. Using
 * it with a battery inserts one into the aimed bay, or into the first free bay. An empty main hand
 * takes a battery from the aimed bay, or from the last filled one. slotAt picks the aimed bay from
 * the eye position and look vector alone. The block entity keeps the batteries, and only the
 * server ticks it.
 */
package net.solvatro.drones.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.solvatro.drones.block.entity.BatteryChargerBlockEntity;
import net.solvatro.drones.drone.battery.DroneBattery;
import net.solvatro.drones.registry.ModBlockEntities;
import net.solvatro.drones.registry.ModSounds;

import org.jetbrains.annotations.Nullable;

/**
 * A four-bay battery charging rack.
 */
public class BatteryChargerBlock extends MachineBlock {
    public static final MapCodec<BatteryChargerBlock> CODEC = simpleCodec(BatteryChargerBlock::new);
    /** Battery-centre x offsets (px) within the rack for slots 0..3, left to right. */
    public static final float[] SLOT_X = {-5.1f, -1.7f, 1.7f, 5.1f};
    /** The rack body footprint (logical pixels). */
    private static final VoxelShape SHAPE_NS = box(0.8, 0.0, 3.4, 15.2, 6.3, 12.6);
    /**
     * The body box of SHAPE_NS with X and Z swapped, for racks facing east or west.
     */
    private static final VoxelShape SHAPE_EW = box(3.4, 0.0, 0.8, 12.6, 6.3, 15.2);
    /** The outline also covers the batteries, which stand taller than the body. */
    private static final VoxelShape OUTLINE_NS = box(0.8, 0.0, 3.4, 15.2, 9.2, 12.6);
    private static final VoxelShape OUTLINE_EW = box(3.4, 0.0, 0.8, 12.6, 9.2, 15.2);

    public BatteryChargerBlock(BlockBehaviour.Properties settings) {
        super(settings);
    }

    @Override
    protected MapCodec<BatteryChargerBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // North and south facings lie on the Z axis, and those racks run their long side along X.
        return state.getValue(FACING).getAxis() == Direction.Axis.Z ? OUTLINE_NS : OUTLINE_EW;
    }

    /** Collision covers only the rack body, not the batteries above it. */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return state.getValue(FACING).getAxis() == Direction.Axis.Z ? SHAPE_NS : SHAPE_EW;
    }

    @Override
    protected InteractionResult useMachine(BlockState state, Level world, BlockPos pos,
                                           Player player, InteractionHand hand, BlockHitResult hit) {
        // Without the expected block entity nothing happens and the click passes on.
        if (!(world.getBlockEntity(pos) instanceof BatteryChargerBlockEntity charger)) {
            return InteractionResult.PASS;
        }
        ItemStack held = player.getItemInHand(hand);
        // The bay is computed on both sides from the same eye and look, before the held item
        // decides the action.
        int slot = slotAt(state, pos, player.getEyePosition(1f), player.getViewVector(1f));
        if (DroneBattery.isBattery(held)) {
            // The client reports success without changing anything, and the server performs the
            // insert.
            if (world.isClientSide()) return InteractionResult.SUCCESS;
            // Insert into the aimed bay, or the first free one if it is taken.
            int target = charger.getItem(slot).isEmpty() ? slot : charger.firstFreeSlot();
            // A negative index is treated as "no free bay", so the click fails and the battery
            // stays in hand.
            if (target < 0) return InteractionResult.FAIL;
            // split(1) moves one battery off the held stack, so a stack goes in one per click.
            charger.insert(target, held.split(1));
            world.playSound(null, pos, ModSounds.BATTERY_IN, SoundSource.BLOCKS, 0.8f, 1.05f);
            return InteractionResult.CONSUME;
        }
        // A non-battery item or an empty off hand falls through to PASS.
        if (held.isEmpty() && hand == InteractionHand.MAIN_HAND) {
            // Take from the aimed bay, or the last filled one if it is empty.
            int from = !charger.getItem(slot).isEmpty() ? slot : charger.lastFilledSlot();
            // An empty rack passes on both sides before the client shortcut, so the client never
            // claims a click that the server would ignore.
            if (from < 0) return InteractionResult.PASS;
            if (world.isClientSide()) return InteractionResult.SUCCESS;
            player.setItemInHand(hand, charger.take(from));
            world.playSound(null, pos, ModSounds.BATTERY_OUT, SoundSource.BLOCKS, 0.8f, 1.05f);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    /**
     * The slot whose battery body the view ray passes closest to. Uses only the look ray,
     * not the hit point.
     */
    public static int slotAt(BlockState state, BlockPos pos, Vec3 eye, Vec3 look) {
        // The facing yaw in radians. South is 0, west 90, north 180 and east 270 degrees.
        double a = Math.toRadians(state.getValue(FACING).toYRot());
        double c = Math.cos(a);
        double s = Math.sin(a);
        int best = 0;
        double bd = Double.MAX_VALUE;
        for (int i = 0; i < SLOT_X.length; i++) {
            double x = SLOT_X[i];
            // Each bay's offset is rotated by the facing. Facing south (c=1, s=0), slot 0 sits at
            // x = 0.5 − 5.1/16 ≈ 0.181 with z centred. Facing west (c≈0, s=1), the same slot sits
            // at z ≈ 0.181.
            Vec3 bay = new Vec3(
                    pos.getX() + 0.5 + c * x / 16.0,
                    pos.getY() + 6.5 / 16.0, // body centre
                    pos.getZ() + 0.5 + s * x / 16.0);
            Vec3 to = bay.subtract(eye);
            // Projects the bay onto the look ray, clamped at 0 so that a bay behind the eye is
            // measured from the eye itself.
            double t = Math.max(0.0, to.dot(look));
            // Squared distance from the bay to its nearest point on the ray. Squares rank the bays
            // the same as distances do.
            double d = to.subtract(look.scale(t)).lengthSqr();
            // The strict comparison keeps the lower slot on a tie.
            if (d < bd) {
                bd = d;
                best = i;
            }
        }
        return Mth.clamp(best, 0, SLOT_X.length - 1);
    }

    @Override
    public boolean keepsContents() {
        return true;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BatteryChargerBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker, so charging runs on the server only.
        return world.isClientSide()
                ? null
                : createTickerHelper(type, ModBlockEntities.BATTERY_CHARGER,
                (w, p, s, be) -> BatteryChargerBlockEntity.serverTick(w, p, s, be));
    }
}
