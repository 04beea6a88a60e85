package net.solvatro.drones.block.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.solvatro.drones.energy.EnergyNetwork;
import net.solvatro.drones.registry.ModBlockEntities;

/**
 * Produces energy from open sky, feeding any power cables run to it. Output
 * follows the sun angle of the dimension, with weather folded in.
 */
public class SolarPanelBlockEntity extends PoweredBlockEntity {

    /** Energy produced per tick at clear, noon sun. */
    public static final int PEAK_OUTPUT = 12;
    /**
     * The cached receivers are refreshed only when EnergyNetwork.version() changes. The -1 start
     * makes the first tick look them up unless version() itself returns -1.
     */
    private List<BlockPos> receivers = List.of();
    private int networkVersion = -1;

    /** Sub-tick remainder of the (fractional) output. */
    private float carry;

    // synced to clients
    private float output;
    private boolean connected;

    public SolarPanelBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SOLAR_PANEL, pos, state);
    }

    public static void serverTick(Level world, BlockPos pos, BlockState state, SolarPanelBlockEntity be) {
        float produced = PEAK_OUTPUT * sunFactor(world, pos);

        // The fractional output accumulates and only whole units are sent. At a factor of 0.1 the
        // panel makes 1.2 per tick: 1 unit each tick, plus an extra unit about every fifth tick.
        // The carry is not saved.
        be.carry += produced;
        int whole = (int) be.carry;
        be.carry -= whole;

        if (be.networkVersion != EnergyNetwork.version()) {
            be.networkVersion = EnergyNetwork.version();
            be.receivers = EnergyNetwork.findReceivers(world, pos);
        }
        // This is called every tick, even when whole is 0.
        EnergyNetwork.distribute(world, be.receivers, whole);

        boolean connected = !be.receivers.isEmpty();
        // A resync happens only when output moves by more than 0.25 or the connected state flips,
        // which limits packets. flushSync still runs every tick, so syncs queued elsewhere, such
        // as by connect, also go out.
        if (Math.abs(produced - be.output) > 0.25f || connected != be.connected) {
            be.output = produced;
            be.connected = connected;
            be.sync();
        }
        be.flushSync();
    }

    /** Output scale in [0, 1] from the sun angle of the dimension, skylight/ceiling aware. */
    public static float sunFactor(Level world, BlockPos pos) {
        // There is no output in dimensions without skylight or with a ceiling. There is also none
        // when the block above the panel cannot see the sky.
        if (!world.dimensionType().hasSkyLight() || world.dimensionType().hasCeiling()
                || !world.canSeeSky(pos.above())) {
            return 0f;
        }
        float angle = world.environmentAttributes()
                .getValue(EnvironmentAttributes.SUN_ANGLE, pos);
        double elevation = Math.cos(Math.toRadians(angle)); // 1 at noon, 0 at horizon, <0 night
        // An elevation of 0.04 corresponds to the sun roughly 2.3 degrees above the horizon.
        if (elevation <= 0.04) {
            return 0f; // night, or the sun barely above the horizon
        }
        // Flatten the curve so output stays high for longer around noon.
        float factor = (float) Math.pow(elevation, 0.7);
        // Thunder is checked first so it gets its own factor. At clear noon the panel makes 12 per
        // tick, in rain 4.8, and in thunder 1.8.
        if (world.isThundering()) {
            factor *= 0.15f;
        } else if (world.isRaining()) {
            factor *= 0.4f;
        }
        return Mth.clamp(factor, 0f, 1f);
    }

    public float getOutput() {
        return output;
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    protected void writeClientData(ValueOutput nbt) {
        super.writeClientData(nbt);
        nbt.putFloat("Output", output);
        nbt.putBoolean("Connected", connected);
    }

    @Override
    protected void readClientData(ValueInput nbt) {
        super.readClientData(nbt);
        output = nbt.getFloatOr("Output", 0f);
        connected = nbt.getBooleanOr("Connected", false);
    }
}
