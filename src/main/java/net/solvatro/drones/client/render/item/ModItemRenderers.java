/*
 * Maps item registry paths to procedural draw routines and registers the mesh item model codec. A
 * model whose kind names an item path bakes to a MeshItemModel that calls the matching routine.
 * register() must run before item models bake, because bake finds routines through kind() and uses
 * the missing model when none is found. Each routine pushes a pose, moves the origin into the
 * item's unit cell, scales model units down, draws through a MatrixMeshSink and pops the pose.
 * Animated routines read clientTime() and write into static state objects that every stack drawn
 * shares.
 */
package net.solvatro.drones.client.render.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemModels;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.solvatro.drones.client.render.MatrixMeshSink;
import net.solvatro.drones.client.render.mesh.Mesh;
import net.solvatro.drones.client.render.mesh.MeshSink;
import net.solvatro.drones.client.render.model.BatteryModel;
import net.solvatro.drones.client.render.model.BeltModel;
import net.solvatro.drones.client.render.model.BlockModels;
import net.solvatro.drones.client.render.model.CableModel;
import net.solvatro.drones.client.render.model.GunDroneModel;
import net.solvatro.drones.client.render.model.PartModels;
import net.solvatro.drones.client.render.model.RemoteModel;
import net.solvatro.drones.client.slaughterbot.SlaughterbotItems;
import net.solvatro.drones.drone.DroneItem;
import net.solvatro.drones.drone.battery.DroneBattery;
import net.solvatro.drones.gun.GunDroneEntity;
import net.solvatro.drones.item.AmmoBeltItem;
import net.solvatro.drones.registry.ModItems;

import org.jetbrains.annotations.Nullable;

/**
 * Registers the mesh item model type in {@link ItemModels#ID_MAPPER} and the per-item draw routines
 * it dispatches to, keyed by item path.
 */
public final class ModItemRenderers {
    /** Custom-data flag that makes a drone item render in flight. */
    public static final String DISPLAY_FLYING = "DronesDisplayFlying";
    /**
     * Id under which MeshItemModel.Unbaked's codec is entered in ItemModels.ID_MAPPER, so an item
     * model of this type decodes into its base and kind fields.
     */
    public static final Identifier MODEL_TYPE = Identifier.fromNamespaceAndPath("drones", "mesh");

    /** Item path -> draw routine, read by {@link MeshItemModel.Unbaked#bake}. */
    private static final Map<String, MeshItemModel.Draw> KINDS = new HashMap<>();

    /**
     * Cell units per drone model unit, shared by the full gun drone and the bare body so both draw
     * at the same size.
     */
    private static final float DRONE_SCALE = 0.04125f;
    private static final float REMOTE_SCALE = 0.034f;

    private ModItemRenderers() {
    }

    /** Game time for the current frame; every mesh animation derives from it. */
    public static float clientTime() {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // With no client level, wall-clock milliseconds become ticks at 50 ms each and wrap
            // every 1,000,000 ms. For example 1,234,567 ms gives 234,567 / 50 = 4691.34 ticks.
            return System.currentTimeMillis() % 1_000_000L / 50.0F;
        }
        // Adding the partial tick lets animations advance smoothly between game ticks instead of
        // jumping once per tick.
        return mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    /**
     * Returns null for an unregistered kind, which makes MeshItemModel.Unbaked.bake substitute the
     * missing item model.
     */
    @Nullable
    static MeshItemModel.Draw kind(final String kind) {
        return KINDS.get(kind);
    }

    public static void register(final Item item, final MeshItemModel.Draw draw) {
        // Only the path is kept, so the namespace is dropped. A later registration with the same
        // path replaces the earlier routine.
        KINDS.put(BuiltInRegistries.ITEM.getKey(item).getPath(), draw);
    }

    public static void register() {
        // The codec is entered here, so this method has to run before item models are loaded and
        // baked for the mesh type to resolve.
        ItemModels.ID_MAPPER.put(MODEL_TYPE, MeshItemModel.Unbaked.MAP_CODEC);
        register(ModItems.GUN_DRONE, ModItemRenderers::renderGunDrone);
        register(ModItems.DRONE_REMOTE, ModItemRenderers::renderRemote);
        register(ModItems.DRONE_BATTERY, ModItemRenderers::renderBattery);
        register(ModItems.RIFLE_AMMO, ModItemRenderers::renderRounds);
        register(ModItems.AMMO_BELT, ModItemRenderers::renderBelt);
        // The coil is drawn at 0.0875 cell units per model unit, centred horizontally a quarter
        // cell above the bottom.
        register(ModItems.POWER_CABLE, (arg, m, b, light, overlay) -> {
            m.pushPose();
            m.translate(0.5, 0.25, 0.5);
            m.scale(0.0875f, 0.0875f, 0.0875f);
            new MatrixMeshSink(m, b, light, overlay).draw(CableModel.COIL);
            m.popPose();
        });
        register(ModItems.BATTERY_CHARGER,
                (arg, m, b, light, overlay) -> block(m, b, light, overlay, s -> BlockModels.renderCharger(s, new BlockModels.ChargerState())));
        register(ModItems.SOLAR_PANEL, (arg, m, b, light, overlay) -> block(m, b, light, overlay, s -> s.draw(BlockModels.SOLAR_PANEL)));

        // Conversion factor for parts modelled at the remote's scale.
        final float remote = 0.8242424f;
        // size is the fraction of the cell filled by the part's largest axis. Parts whose meshes
        // are in drone units pass 1.0 as the factor, and the gun passes 1.20.
        fitted(ModItems.COPPER_COIL, 0.80f, 1.0f, PartModels.COPPER_COIL);
        fitted(ModItems.DRONE_MOTOR, 0.70f, 1.0f, GunDroneModel.MOTOR_BASE, GunDroneModel.MOTOR_BELL);
        fitted(ModItems.DRONE_ROTOR, 0.95f, 1.0f, GunDroneModel.PROP_CW);
        fitted(ModItems.CIRCUIT_BOARD, 0.85f, 1.0f, PartModels.CIRCUIT_BOARD);
        fitted(ModItems.FLIGHT_CONTROLLER, 0.80f, 1.0f, PartModels.FLIGHT_CONTROLLER);
        fitted(ModItems.DRONE_GUN, 1.00f, 1.20f, GunDroneModel.GUN, GunDroneModel.BOLT);
        // The factor used for these three parts equals REMOTE_SCALE / DRONE_SCALE, 0.034 /
        // 0.04125. It converts their extent from remote units into drone units before it is
        // compared with DRONE_SIZE.
        fitted(ModItems.RADIO_ANTENNA, 0.85f, remote, RemoteModel.ANTENNA);
        fitted(ModItems.REMOTE_SCREEN, 0.85f, remote, RemoteModel.SCREEN);
        fitted(ModItems.REMOTE_BATTERY, 0.70f, remote, PartModels.REMOTE_BATTERY);

        register(ModItems.DRONE_BODY, (arg, m, b, light, overlay) -> {
            // Only time is refreshed per frame; every other field of BODY_STATE was fixed once by
            // bodyState().
            BODY_STATE.time = clientTime();
            m.pushPose();
            m.translate(0.5, 0.06, 0.5);
            m.scale(DRONE_SCALE, DRONE_SCALE, DRONE_SCALE);
            GunDroneModel.render(new MatrixMeshSink(m, b, light, overlay), BODY_STATE);
            m.popPose();
        });

        SlaughterbotItems.register();

        register(ModItems.DRONE_DOCK, (arg, m, b, light, overlay) -> {
            m.pushPose();
            m.translate(0.5, 0.0, 0.5);
            // 0.5 / 16 draws the dock at half the size block() uses, so 32 model units span one
            // cell.
            m.scale(0.5f / 16.0f, 0.5f / 16.0f, 0.5f / 16.0f);
            BlockModels.renderDock(new MatrixMeshSink(m, b, light, overlay), new BlockModels.DockState());
            m.popPose();
        });
    }

    /** Reference size of the drone, in drone units, for scaling parts held in hand. */
    private static final float DRONE_SIZE = 25.0f;

    /**
     * Registers a mesh-only part: the combined bounds of {@code meshes} are centred in the item cell
     * and the largest axis is scaled to {@code size}. Outside the GUI and item frames the scale is
     * further reduced according to the part's size relative to the drone.
     */
    public static void fitted(final Item item, final float size, final float toDroneUnits, final Mesh... meshes) {
        // The bounds start inverted so the first mesh's values replace them. Each bounds() array
        // is read as min x, y, z followed by max x, y, z.
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        float maxZ = -Float.MAX_VALUE;
        for (final Mesh mesh : meshes) {
            final float[] mb = mesh.bounds();
            minX = Math.min(minX, mb[0]);
            minY = Math.min(minY, mb[1]);
            minZ = Math.min(minZ, mb[2]);
            maxX = Math.max(maxX, mb[3]);
            maxY = Math.max(maxY, mb[4]);
            maxZ = Math.max(maxZ, mb[5]);
        }
        final float largest = Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ));
        // The 0.001 floor keeps the scale finite for flat meshes or an empty mesh list. For
        // example, a largest extent of 10 with size 0.8 gives a scale of 0.08.
        final float scale = size / Math.max(largest, 0.001f);
        final float cx = (minX + maxX) / 2.0f;
        final float cy = (minY + maxY) / 2.0f;
        final float cz = (minZ + maxZ) / 2.0f;
        // In-hand factor relative to the drone's size, clamped to [0.35, 1].
        final float inHand = Mth.clamp(largest * toDroneUnits / DRONE_SIZE * 1.6f, 0.35f, 1.0f);
        // inHand example: a largest extent of 10 drone units gives 10 / 25 * 1.6 = 0.64. An extent
        // of 4 gives 0.256, which is raised to 0.35. Any extent above 15.625 reaches the cap of 1.
        register(item, (arg, m, b, light, overlay) -> {
            final ItemDisplayContext mode = arg.mode();
            // Every context except GUI and FIXED counts as held, including GROUND, HEAD and NONE.
            final boolean heldInHand = mode != ItemDisplayContext.GUI && mode != ItemDisplayContext.FIXED;
            final float sc = heldInHand ? scale * inHand : scale;
            m.pushPose();
            // The transforms apply to vertices in reverse order, so a point v lands at 0.5 + sc *
            // (v - centre) and the bounds centre sits in the middle of the cell.
            m.translate(0.5, 0.5, 0.5);
            m.scale(sc, sc, sc);
            m.translate(-cx, -cy, -cz);
            final MatrixMeshSink sink = new MatrixMeshSink(m, b, light, overlay);
            for (final Mesh mesh : meshes) {
                sink.draw(mesh);
            }
            m.popPose();
        });
    }

    // Render states reused across frames.
    private static final GunDroneModel.State DRONE_STATE = new GunDroneModel.State();
    // The bare body: no motors, battery, lights or belt rounds, rotors still.
    private static final GunDroneModel.State BODY_STATE = bodyState();
    private static final RemoteModel.State REMOTE_STATE = new RemoteModel.State();

    /**
     * Only the fields set here differ from a fresh State; afterwards the drone body routine
     * updates nothing but time.
     */
    private static GunDroneModel.State bodyState() {
        final GunDroneModel.State st = new GunDroneModel.State();
        st.motors = false;
        st.hasBattery = false;
        st.lightsOn = false;
        st.beltRounds = 0;
        st.rotorSpeed = 0.0f;
        return st;
    }

    /**
     * DRONE_STATE is shared by every drone stack drawn, so each field is rewritten on every call
     * to keep values from the previously drawn stack from carrying over. The DroneItem data drives
     * the belt, battery and lights.
     */
    public static void renderGunDrone(final MeshItemModel.Arg arg, final PoseStack m, final SubmitNodeCollector b, final int light, final int overlay) {
        final ItemStack stack = arg.stack();
        final ItemDisplayContext mode = arg.mode();
        final float t = clientTime();
        final CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        final boolean flying = custom != null && custom.copyTag().getBooleanOr(DISPLAY_FLYING, false);

        final CompoundTag data = DroneItem.getData(stack);
        final GunDroneModel.State st = DRONE_STATE;
        st.time = t;
        // Rotors spin at flight speed when displayed flying, otherwise they idle.
        st.rotorSpeed = flying ? 1.0f : 0.42f;
        // Example at t = 100 while flying: deg = 6100, so the rotors sit at 6100, 6137, 6174 and
        // 6211 degrees, each 37 degrees ahead of the one before.
        final float deg = t * (flying ? 61.0f : 23.0f);
        for (int i = 0; i < 4; i++) {
            st.rotorAngle[i] = deg + i * 37.0f;
        }
        st.bodyPitch = 0.0f;
        st.bodyRoll = 0.0f;
        st.aimPitch = 0.0f;
        st.flash = 0.0f;
        st.bolt = 0.0f;
        st.recoil = 0.0f;
        st.beltPhase = 0.0f;
        // Visible rounds are capped at 32; the fill is relative to a 500-round belt.
        final int ammo = data != null ? data.getIntOr("Ammo", 0) : 0;
        // For example, 120 stored rounds show 32 and 5 stored rounds show 5. Missing data counts
        // as 0.
        st.beltRounds = Math.min(32, ammo);
        // A missing data tag and a missing Belt key both count as a fitted belt.
        st.hasBelt = data == null || data.getBooleanOr("Belt", true);
        st.beltFill = BeltModel.packFill(ammo, GunDroneEntity.AMMO_CAPACITY);
        st.beltRun = 1.0f;
        st.ammoDoor = 0.0f;
        // Only the presence of the Battery key matters here, and the lights simply follow it.
        st.hasBattery = data != null && data.contains("Battery");
        st.lightsOn = st.hasBattery;

        m.pushPose();
        m.translate(0.5, 0.06, 0.5);
        m.scale(DRONE_SCALE, DRONE_SCALE, DRONE_SCALE);
        GunDroneModel.render(new MatrixMeshSink(m, b, light, overlay), st);
        m.popPose();
    }

    // The remote item renders idle: unpowered, unlinked, nothing highlighted or pressed, sticks centred.
    private static void renderRemote(final MeshItemModel.Arg arg, final PoseStack m, final SubmitNodeCollector b, final int light, final int overlay) {
        final ItemStack stack = arg.stack();
        final ItemDisplayContext mode = arg.mode();
        final float t = clientTime();

        final RemoteModel.State st = REMOTE_STATE;
        // Time is still refreshed, so any time-driven parts of the remote keep moving while
        // everything else stays idle.
        st.time = t;
        st.powered = false;
        st.linked = false;
        st.targetAll = false;
        st.highlighted = -1;
        st.pressed = -1;
        st.leftX = 0.0f;
        st.leftY = 0.0f;
        st.rightX = 0.0f;
        st.rightY = 0.0f;

        m.pushPose();
        m.translate(0.5, 0.35, 0.5);
        m.scale(REMOTE_SCALE, REMOTE_SCALE, REMOTE_SCALE);
        RemoteModel.render(new MatrixMeshSink(m, b, light, overlay), st);
        m.popPose();
    }

    /** A loose battery, drawn with its charge level. */
    private static void renderBattery(final MeshItemModel.Arg arg, final PoseStack m, final SubmitNodeCollector b, final int light, final int overlay) {
        final ItemStack stack = arg.stack();
        final ItemDisplayContext mode = arg.mode();
        m.pushPose();
        m.translate(0.5, 0.32, 0.5);
        final float bat = 0.14375f;
        m.scale(bat, bat, bat);
        // This shift happens after scaling, so it lowers the origin by 0.14375 cell units, to y =
        // 0.32 - 0.14375 = 0.17625.
        m.translate(0.0f, -1.0f, 0.0f);
        BatteryModel.render(new MatrixMeshSink(m, b, light, overlay), DroneBattery.fraction(stack), true);
        m.popPose();
    }

    /** Loose rounds, drawn according to the stack count. */
    private static void renderRounds(final MeshItemModel.Arg arg, final PoseStack m, final SubmitNodeCollector b, final int light, final int overlay) {
        final ItemStack stack = arg.stack();
        final ItemDisplayContext mode = arg.mode();
        m.pushPose();
        m.translate(0.5, 0.5, 0.5);
        final float rnd = 0.55f;
        m.scale(rnd, rnd, rnd);
        // The stack count is passed unchanged; how many rounds appear is decided by
        // BeltModel.renderRounds.
        BeltModel.renderRounds(new MatrixMeshSink(m, b, light, overlay), stack.getCount());
        m.popPose();
    }

    /**
     * A loose ammo belt. While being used in first person it is raised and tilted toward the view
     * over the first five ticks of use.
     */
    private static void renderBelt(final MeshItemModel.Arg arg, final PoseStack m, final SubmitNodeCollector b, final int light, final int overlay) {
        final ItemStack stack = arg.stack();
        final ItemDisplayContext mode = arg.mode();
        // use is -1 unless the holder is using an ammo belt, in which case the raise below is
        // skipped.
        final float use = arg.use();
        m.pushPose();
        m.translate(0.5, 0.5, 0.5);
        final float belt = 0.105f;
        m.scale(belt, belt, belt);
        if (use >= 0.0F && mode.firstPerson()) {
            // Smoothstep over the first five ticks of use.
            float raise = Math.min(1.0f, use / 5.0f);
            // Example at use = 2.5: raise = 0.5, and the smoothstep gives 0.5 * 0.5 * 2 = 0.5. In
            // the right hand that shifts x by -1.2 and y by 2.5 scaled units and tilts 9 degrees.
            // From use 5 on, the values hold at 2.4, 5 and 18 degrees.
            raise = raise * raise * (3.0f - 2.0f * raise);
            final boolean left = mode == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
            // The left hand mirrors only the sideways shift; the lift and tilt are the same for
            // both hands.
            m.translate((left ? 2.4f : -2.4f) * raise, 5.0f * raise, 0.0f);
            m.rotate(Axis.XP.rotationDegrees(18.0f * raise));
        }
        // Applied after the tilt, so while raised this offset runs along the tilted z axis.
        m.translate(0.0F, 0.0F, 2.6F);
        // use is also passed to the belt model together with the clip timing constants, so the
        // belt mesh can animate its own clip action.
        BeltModel.renderBeltItem(new MatrixMeshSink(m, b, light, overlay), AmmoBeltItem.getRounds(stack), AmmoBeltItem.CAPACITY, use, AmmoBeltItem.CLIP_TICKS, AmmoBeltItem.CLIP_SEAT);
        m.popPose();
    }

    /** A block item, drawn at one block pixel per 1/16 unit. */
    private static void block(final PoseStack m, final SubmitNodeCollector b, final int light, final int overlay, final Consumer<MeshSink> draw) {
        m.pushPose();
        // Centred horizontally, resting on the bottom of the cell.
        m.translate(0.5, 0.0, 0.5);
        // At 1/16, sixteen model units span one cell, so block models built in pixel units fill
        // exactly one cell.
        m.scale(0.0625f, 0.0625f, 0.0625f);
        draw.accept(new MatrixMeshSink(m, b, light, overlay));
        m.popPose();
    }
}
