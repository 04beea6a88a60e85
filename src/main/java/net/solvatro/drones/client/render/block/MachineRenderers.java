/*
 * Registers block entity renderers for the battery charger, the drone dock and the solar panel.
 * Extraction stores the live block entity and the tick delta in a BeState, and submit reads the
 * block entity through that reference. Each submit pushes a model-space pose with enterModel,
 * draws through a MatrixMeshSink, pops the pose and then draws cables. Only after that does it ask
 * WorldReadout whether the crosshair is on the machine, and if so it builds translated text lines
 * plus a bar fraction and colour for the readout. The charger and dock refill one reused model
 * state per renderer on every submit, and the dock blends its lid and prong animation with the
 * tick delta.
 */
package net.solvatro.drones.client.render.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.solvatro.drones.block.BatteryChargerBlock;
import net.solvatro.drones.block.DockPart;
import net.solvatro.drones.block.DockService;
import net.solvatro.drones.block.MachineBlock;
import net.solvatro.drones.block.entity.BatteryChargerBlockEntity;
import net.solvatro.drones.block.entity.DroneDockBlockEntity;
import net.solvatro.drones.block.entity.SolarPanelBlockEntity;
import net.solvatro.drones.client.render.MatrixMeshSink;
import net.solvatro.drones.client.render.item.ModItemRenderers;
import net.solvatro.drones.client.render.model.BeltModel;
import net.solvatro.drones.client.render.model.BlockModels;
import net.solvatro.drones.drone.AbstractDroneEntity;
import net.solvatro.drones.drone.DroneStatus;
import net.solvatro.drones.drone.battery.DroneBattery;
import net.solvatro.drones.item.AmmoBeltItem;
import net.solvatro.drones.registry.ModBlockEntities;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity renderers for the charger, dock and solar panel: extraction keeps the live block entity,
 * submit draws the shared {@link BlockModels}, the cables and, when looked at, a hover readout.
 */
public final class MachineRenderers {
    /**
     * ARGB readout tints. GREEN, AMBER and RED grade a fill fraction, but each machine uses its
     * own lower cutoff: 0.2 for the charger, 0.15 for the dock and 0.05 for the solar panel, all
     * above 0.5 for GREEN. CYAN marks an empty charger bay that shows the buffer instead.
     */
    private static final int GREEN = 0xFF7CFFB2;
    private static final int AMBER = 0xFFFFC23D;
    private static final int RED = 0xFFFF4A3D;
    private static final int CYAN = 0xFF7CF4FF;

    private MachineRenderers() {}

    /**
     * Each factory ignores the renderer context and builds a new renderer instance.
     */
    public static void register() {
        BlockEntityRenderers.register(ModBlockEntities.BATTERY_CHARGER, ctx -> new Charger());
        BlockEntityRenderers.register(ModBlockEntities.DRONE_DOCK, ctx -> new Dock());
        BlockEntityRenderers.register(ModBlockEntities.SOLAR_PANEL, ctx -> new Solar());
    }

    /** Y rotation of the block's facing. Horizontal MachineBlocks only. */
    private static float facing(BlockState state) {
        // Direction.toYRot gives 0 for SOUTH, 90 for WEST, 180 for NORTH and 270 for EAST.
        return state.getValue(MachineBlock.FACING).toYRot();
    }

    /** Begin a model-space pose at the block centre, rotated to the facing and scaled px→block. */
    private static void enterModel(PoseStack pose, BlockState state) {
        // Leaves one pose pushed; every caller pops it right after drawing the model, before
        // cables and readout use the block-origin pose.
        pose.pushPose();
        // Translating before rotating makes the facing turn about the block's vertical centre
        // line; scaling last makes model units 1/16 block, so a model x of 8 lands half a block
        // from the centre.
        pose.translate(0.5, 0.0, 0.5);
        // The negated angle is the same turn that modelToBlock applies by hand, so points it
        // converts match the drawn model.
        pose.rotate(Axis.YP.rotationDegrees(-facing(state)));
        pose.scale(0.0625f, 0.0625f, 0.0625f);
    }

    /** A model-space point (px) as a block-relative coordinate, rotated by the block's facing. */
    private static Vec3 modelToBlock(BlockState state, float mx, float y, float z) {
        double a = Math.toRadians(facing(state));
        double cos = Math.cos(a), sin = Math.sin(a);
        // Rotates (mx, z) by the facing angle, divides by 16 and offsets to the block centre; y is
        // only scaled. For a SOUTH-facing block, with angle 0, the point (8, 0, -8) becomes (1.0,
        // 0.0, 0.0).
        return new Vec3(0.5 + (cos * mx - sin * z) / 16.0, y / 16.0, 0.5 + (sin * mx + cos * z) / 16.0);
    }

    private static float time() {
        // Client clock from the item renderers; it only feeds the time fields of the model states.
        return ModItemRenderers.clientTime();
    }

    /** Render state holding the live block entity and the tick delta. */
    private static class BeState<T> extends BlockEntityRenderState {
        /**
         * A reference to the block entity rather than a snapshot, so submit reads whatever values
         * it holds when submit runs.
         */
        T be;
        float tickDelta;
    }

    /**
     * Draws the four-bay charger model, its cables and, when a bay is looked at, a readout for
     * that single bay.
     */
    private static final class Charger implements BlockEntityRenderer<BatteryChargerBlockEntity, BeState<BatteryChargerBlockEntity>> {
        // One reused model state: it is consumed within submit, so sharing it across block entities is safe.
        private final BlockModels.ChargerState st = new BlockModels.ChargerState();

        @Override
        public BeState<BatteryChargerBlockEntity> createRenderState() {
            return new BeState<>();
        }

        @Override
        public void extractRenderState(BatteryChargerBlockEntity be, BeState<BatteryChargerBlockEntity> state,
                float tickDelta, Vec3 camera, ModelFeatureRenderer.CrumblingOverlay breakProgress) {
            // The default extraction fills the base fields, including the lightCoords that submit
            // passes to the model and cables.
            BlockEntityRenderer.super.extractRenderState(be, state, tickDelta, camera, breakProgress);
            state.be = be;
            state.tickDelta = tickDelta;
        }

        @Override
        public void submit(BeState<BatteryChargerBlockEntity> renderState, PoseStack pose, SubmitNodeCollector buffers,
                CameraRenderState camera) {
            BatteryChargerBlockEntity be = renderState.be;
            int light = renderState.lightCoords;
            int overlay = OverlayTexture.NO_OVERLAY;
            BlockState state = be.getBlockState();

            boolean any = false;
            // Bay index i is used alike for the item slot, the charge rate and the model arrays,
            // for indices 0 to 3.
            for (int i = 0; i < 4; i++) {
                ItemStack s = be.getItem(i);
                st.present[i] = DroneBattery.isBattery(s);
                st.charge[i] = DroneBattery.fraction(s);
                st.charging[i] = be.getRate(i) > 0;
                any |= st.charging[i];
            }
            // The status lights count as powered while any bay charges or the buffer holds energy.
            st.powered = any || be.getBuffer().amount() > 0;
            st.time = time();

            enterModel(pose, state);
            BlockModels.renderCharger(new MatrixMeshSink(pose, buffers, light, overlay), st);
            // Popping before the cable call hands CableRenderer the unscaled block-origin pose.
            pose.popPose();
            // Cables are always drawn, not only when looked at.
            CableRenderer.render(be, pose, buffers, light);

            // Only the null test on the hit point is used; the bay itself is chosen from the
            // camera ray below.
            Vec3 hit = WorldReadout.lookHit(be.getBlockPos());
            if (hit == null) {
                return; // readout only where a player is looking
            }
            // The readout describes the bay under the crosshair.
            Camera cam = Minecraft.getInstance().gameRenderer.mainCamera();
            // The bay comes from the camera position and a look vector built from pitch and yaw,
            // not from the hit point.
            int slot = BatteryChargerBlock.slotAt(state, be.getBlockPos(), cam.position(),
                    Vec3.directionFromRotation(cam.xRot(), cam.yRot()));
            ItemStack s = be.getItem(slot);
            List<String> lines = new ArrayList<>();
            lines.add(Component.translatable("readout.drones.charger.bay", slot + 1).getString());
            float frac;
            int color;
            if (DroneBattery.isBattery(s)) {
                int charge = DroneBattery.getCharge(s);
                int rate = be.getRate(slot);
                // frac drives both the colour and the bar; a charge of 15000 gives 0.25, which is
                // AMBER.
                frac = charge / 60000.0f;
                color = frac > 0.5f ? GREEN : frac > 0.2f ? AMBER : RED;
                // A full battery passes both full checks, so it shows a "charged" line and then a
                // "full" line.
                if (DroneBattery.isFull(s)) {
                    lines.add(Component.translatable("readout.drones.charger.charged",
                            DroneBattery.percent(charge) + "%").getString());
                } else {
                    // Charge percentage and how long the bay has been charging.
                    lines.add(DroneBattery.percent(charge) + "%  ·  "
                            + Component.translatable("readout.drones.charger.charging_for",
                                    WorldReadout.duration(be.getChargingTicks(slot))).getString());
                }
                if (DroneBattery.isFull(s)) {
                    lines.add(Component.translatable("readout.drones.charger.full").getString());
                } else if (rate > 0) {
                    // With rate > 0 guaranteed by this branch, the ETA is remaining charge divided
                    // by rate, in ticks, using integer division; 1200 remaining at rate 10 gives
                    // 120 ticks, shown as "0:06".
                    lines.add(Component.translatable("readout.drones.charger.eta",
                            WorldReadout.duration((DroneBattery.CAPACITY - charge) / rate)).getString());
                } else {
                    lines.add(Component.translatable("readout.drones.no_power").getString());
                }
            } else {
                // With no battery in the bay, the bar and the percent line show the charger's own
                // buffer, tinted CYAN.
                frac = be.getBuffer().fraction();
                color = CYAN;
                lines.add(Component.translatable("readout.drones.charger.empty").getString());
                lines.add(Component.translatable("readout.drones.buffer", Math.round(frac * 100)).getString());
            }
            // The readout sits over the chosen bay's x position, 10.6 px up, turned with the
            // facing like the model.
            Vec3 at = modelToBlock(state, BatteryChargerBlock.SLOT_X[slot], 10.6f, 0);
            WorldReadout.draw(pose, buffers, camera, at.x, at.y, at.z,
                    lines, color, frac, color);
        }

        @Override
        public boolean shouldRenderOffScreen() {
            // Drawn even when the block's box is outside the view, because the readout is placed
            // above the block.
            return true;
        }
    }

    /**
     * Draws the animated dock with its lid, prongs, service arms and belt, its cables and, when
     * any dock part is looked at, a readout of buffer, occupant, reload and stored rounds.
     */
    private static final class Dock implements BlockEntityRenderer<DroneDockBlockEntity, BeState<DroneDockBlockEntity>> {
        // One reused model state: it is consumed within submit, so sharing it across block entities is safe.
        private final BlockModels.DockState st = new BlockModels.DockState();

        @Override
        public BeState<DroneDockBlockEntity> createRenderState() {
            return new BeState<>();
        }

        @Override
        public void extractRenderState(DroneDockBlockEntity be, BeState<DroneDockBlockEntity> state,
                float tickDelta, Vec3 camera, ModelFeatureRenderer.CrumblingOverlay breakProgress) {
            BlockEntityRenderer.super.extractRenderState(be, state, tickDelta, camera, breakProgress);
            state.be = be;
            state.tickDelta = tickDelta;
        }

        @Override
        public void submit(BeState<DroneDockBlockEntity> renderState, PoseStack pose, SubmitNodeCollector buffers,
                CameraRenderState camera) {
            DroneDockBlockEntity be = renderState.be;
            float tickDelta = renderState.tickDelta;
            int light = renderState.lightCoords;
            int overlay = OverlayTexture.NO_OVERLAY;
            BlockState state = be.getBlockState();

            // Lid and prongs blend from the previous to the current client value by tickDelta, so
            // they move smoothly between ticks.
            st.lid = Mth.lerp(tickDelta, be.clientPrevLid, be.clientLid);
            st.prongs = Mth.lerp(tickDelta, be.clientPrevProngs, be.clientProngs);
            st.charging = be.getChargeRate() > 0;
            st.buffer = be.getBuffer().fraction();
            st.powered = st.charging || be.getBuffer().amount() > 0;
            st.time = time();
            // Easing is applied after the blend and only to the lid: 0.5 stays 0.5, 0.25 becomes
            // 0.15625. The later readout height check also uses this eased value.
            st.lid = st.lid * st.lid * (3f - 2f * st.lid); // smoothstep
            // Arm poses follow the service phase and the time spent in it.
            DockService.pose(be.servicePhase(), be.serviceTime(tickDelta), st.service);
            // The belt model gets the serviced round count packed against the belt capacity.
            st.beltFill = BeltModel.packFill(be.serviceRounds(), AmmoBeltItem.CAPACITY);
            st.hopper = be.storedRounds() > 0;

            enterModel(pose, state);
            // Offset the dock model within the model frame.
            pose.translate(8, 0, -8);
            BlockModels.renderDock(new MatrixMeshSink(pose, buffers, light, overlay), st);
            pose.popPose();
            CableRenderer.render(be, pose, buffers, light); // cables always show, as on the charger

            // Unlike the charger, the look test covers every dock part, not just the block holding
            // this entity.
            if (!lookedAt(be, state)) {
                return; // readout only when a player is looking at the dock
            }
            List<String> lines = new ArrayList<>();
            lines.add(Component.translatable("block.drones.drone_dock").getString());
            float frac = be.getBuffer().fraction();
            lines.add(Component.translatable("readout.drones.buffer", Math.round(frac * 100)).getString());
            if (be.clientHasOccupant()) {
                // An occupant can be flagged while no DOCKED drone is found nearby; the null
                // branch then falls back to the dock's own charge state.
                AbstractDroneEntity drone = dockedDrone(be);
                if (drone == null) {
                    // The rate is multiplied by 20 to turn a per-tick figure into per-second, at
                    // 20 ticks a second.
                    lines.add(st.charging
                            ? Component.translatable("readout.drones.dock.charging", be.getChargeRate() * 20).getString()
                            : Component.translatable("readout.drones.dock.docked").getString());
                } else if (!drone.hasBattery()) {
                    lines.add(Component.translatable("readout.drones.dock.drone_no_battery", drone.getName()).getString());
                } else {
                    int charge = drone.getCharge();
                    lines.add(Component.translatable("readout.drones.dock.drone",
                            drone.getName(), DroneBattery.percent(charge)).getString());
                    // The charge is tested with >= against capacity, so any value at or past it
                    // reads as full.
                    if (charge >= DroneBattery.CAPACITY) {
                        lines.add(Component.translatable("readout.drones.charger.full").getString());
                    } else if (st.charging) {
                        // st.charging was set from getChargeRate() > 0, so this division does not
                        // divide by zero as long as the rate has not changed since the top of
                        // submit.
                        lines.add(Component.translatable("readout.drones.charger.eta",
                                WorldReadout.duration((DroneBattery.CAPACITY - charge) / be.getChargeRate())).getString()
                                    + "  ·  " + (be.getChargeRate() * 20) + "/s");
                    } else {
                        lines.add(Component.translatable("readout.drones.no_power").getString());
                    }
                }
            } else {
                lines.add(Component.translatable("readout.drones.dock.free").getString());
            }
            // Shown while the dock holds the belt for a reload.
            if (be.servicePhase().dockHoldsBelt()) {
                lines.add(Component.translatable("readout.drones.dock.reloading",
                        be.serviceRounds(), AmmoBeltItem.CAPACITY).getString());
            }
            lines.add(Component.translatable("readout.drones.dock.rounds", be.storedRounds()).getString());
            // A buffer fraction of 0.3 gives AMBER; 0.15 or below gives RED.
            int color = frac > 0.5f ? GREEN : frac > 0.15f ? AMBER : RED;
            // The readout rises while the lid is open.
            Vec3 centre = modelToBlock(state, 8f, 0, -8f);
            // The readout rises to 2.0 blocks once the eased lid passes 0.05, otherwise it sits at
            // 1.45, above the dock centre found from model point (8, 0, -8).
            WorldReadout.draw(pose, buffers, camera, centre.x,
                    st.lid > 0.05f ? 2.0 : 1.45, centre.z, lines, color, frac, color);
        }

        /** The nearest docked drone around the dock, or null. */
        @Nullable
        private static AbstractDroneEntity dockedDrone(DroneDockBlockEntity be) {
            // Without a level there is nothing to search.
            if (be.getLevel() == null) {
                return null;
            }
            // The search box is the main dock block grown by 2 horizontally and 1.5 vertically,
            // keeping only drones whose status is DOCKED.
            List<AbstractDroneEntity> near = be.getLevel().getEntitiesOfClass(AbstractDroneEntity.class,
                    new AABB(be.getBlockPos()).inflate(2, 1.5, 2),
                    d -> d.getStatus() == DroneStatus.DOCKED);
            Vec3 at = Vec3.atCenterOf(be.getBlockPos());
            AbstractDroneEntity best = null;
            for (AbstractDroneEntity d : near) {
                // The strict comparison keeps the first drone found when two are equally close to
                // the block centre.
                if (best == null || d.distanceToSqr(at) < best.distanceToSqr(at)) {
                    best = d;
                }
            }
            return best;
        }

        private static boolean lookedAt(DroneDockBlockEntity be, BlockState state) {
            // Each part's position comes from the main block position and the facing; a crosshair
            // hit on any part counts.
            for (DockPart part : DockPart.values()) {
                if (WorldReadout.lookHit(part.fromMain(be.getBlockPos(),
                        state.getValue(MachineBlock.FACING))) != null) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean shouldRenderOffScreen() {
            return true;
        }

        @Override
        public int getViewDistance() {
            // The dock keeps rendering out to 96 blocks.
            return 96;
        }
    }

    /**
     * Draws the static solar panel model, its cables and, when looked at, an output readout.
     */
    private static final class Solar implements BlockEntityRenderer<SolarPanelBlockEntity, BeState<SolarPanelBlockEntity>> {
        @Override
        public BeState<SolarPanelBlockEntity> createRenderState() {
            return new BeState<>();
        }

        @Override
        public void extractRenderState(SolarPanelBlockEntity be, BeState<SolarPanelBlockEntity> state,
                float tickDelta, Vec3 camera, ModelFeatureRenderer.CrumblingOverlay breakProgress) {
            BlockEntityRenderer.super.extractRenderState(be, state, tickDelta, camera, breakProgress);
            state.be = be;
            state.tickDelta = tickDelta;
        }

        @Override
        public void submit(BeState<SolarPanelBlockEntity> renderState, PoseStack pose, SubmitNodeCollector buffers,
                CameraRenderState camera) {
            SolarPanelBlockEntity be = renderState.be;
            int light = renderState.lightCoords;
            int overlay = OverlayTexture.NO_OVERLAY;
            BlockState state = be.getBlockState();

            enterModel(pose, state);
            // The panel model has no state to fill, so it is drawn straight from the shared
            // BlockModels mesh.
            new MatrixMeshSink(pose, buffers, light, overlay).draw(BlockModels.SOLAR_PANEL);
            pose.popPose();
            CableRenderer.render(be, pose, buffers, light); // cables always show, as on the charger

            if (WorldReadout.lookHit(be.getBlockPos()) == null) {
                return; // the readout only when looked at
            }
            // The percent text is not clamped, but draw clamps the bar fill to [0, 1].
            float frac = be.getOutput() / SolarPanelBlockEntity.PEAK_OUTPUT;
            List<String> lines = new ArrayList<>();
            lines.add(Component.translatable("block.drones.solar_panel").getString());
            lines.add(Component.translatable("readout.drones.solar.output",
                    Math.round(frac * 100), Math.round(be.getOutput() * 20.0f)).getString());
            lines.add(Component.translatable(be.isConnected() ? "readout.drones.solar.linked"
                    : "readout.drones.solar.unlinked").getString());
            // An output fraction at or below 0.05 shows RED.
            int color = frac > 0.5f ? GREEN : frac > 0.05f ? AMBER : RED;
            // The readout point is fixed at the block centre, 1.3 blocks up, so the facing does
            // not move it.
            WorldReadout.draw(pose, buffers, camera, 0.5, 1.3, 0.5, lines, color, frac, color);
        }

        @Override
        public boolean shouldRenderOffScreen() {
            return true;
        }
    }
}
