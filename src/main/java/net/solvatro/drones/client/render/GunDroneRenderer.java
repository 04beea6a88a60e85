package net.solvatro.drones.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.solvatro.drones.block.DockService;
import net.solvatro.drones.block.MachineBlock;
import net.solvatro.drones.block.entity.DroneDockBlockEntity;
import net.solvatro.drones.client.render.model.BeltModel;
import net.solvatro.drones.client.render.model.GunDroneModel;
import net.solvatro.drones.drone.AbstractDroneEntity;
import net.solvatro.drones.drone.DroneStatus;
import net.solvatro.drones.drone.DroneVisualState;
import net.solvatro.drones.gun.GunDroneEntity;

/**
 * Draws a gun drone from its mesh ({@link GunDroneModel}) through the custom-geometry pipeline.
 */
public class GunDroneRenderer extends EntityRenderer<GunDroneEntity, GunDroneRenderer.State> {

    /**
     * Per-frame render snapshot: the mesh state interpolated from the drone, plus the few
     * scalars the renderer itself uses around it.
     */
    public static class State extends EntityRenderState {
        public final GunDroneModel.State model = new GunDroneModel.State();
        float bodyYaw;
        boolean flying;
        int hurtTime;
        float tickDelta;
        int tickCount;
    }

    public GunDroneRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // Shadow under the drone, in blocks for the radius.
        this.shadowRadius = 0.55f;
        this.shadowStrength = 0.7f;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(GunDroneEntity drone, State st, float tickDelta) {
        super.extractRenderState(drone, st, tickDelta);
        // rotLerp interpolates across the 360-degree wrap, so a turn from 359 to 1 moves 2 degrees
        // instead of back through 358.
        st.bodyYaw = Mth.rotLerp(tickDelta, drone.yRotO, drone.getYRot());
        fill(st.model, drone, tickDelta);
        st.flying = drone.getStatus() == DroneStatus.FLYING;
        st.hurtTime = drone.hurtTime;
        st.tickDelta = tickDelta;
        st.tickCount = drone.tickCount;
    }

    @Override
    public void submit(State st, PoseStack ms, SubmitNodeCollector buffers, CameraRenderState camera) {
        int light = st.lightCoords;
        float tickDelta = st.tickDelta;
        ms.pushPose();
        // Yaw is applied first, so the shake's sideways offset and tilts below act in the drone's
        // own frame.
        ms.rotate(Axis.YP.rotationDegrees(-st.bodyYaw));
        // Hover bob while flying: a slow and a fast sine term superimposed.
        float time = st.tickCount + tickDelta;
        if (st.flying) {
            // Bob peaks at 0.016 blocks. The slow term repeats about every 57 ticks and the fast
            // one about every 17.
            double bob = Math.sin(time * 0.11) * 0.012 + Math.sin(time * 0.37) * 0.004;
            ms.translate(0, bob, 0);
        }
        // Damage shake: decays with hurtTime.
        if (st.hurtTime > 0) {
            // Squared falloff: at hurtTime 10 with tickDelta 0 the scale is 1 (9 and 6 degree
            // tilts), and at hurtTime 5 it is 0.25.
            float amp = (st.hurtTime - tickDelta) / 10f;
            amp *= amp;
            ms.translate(Math.sin(time * 3.1) * 0.03 * amp, Math.sin(time * 4.3) * 0.02 * amp, 0);
            ms.rotate(Axis.ZP.rotationDegrees((float) Math.sin(time * 2.7) * 9f * amp));
            ms.rotate(Axis.XP.rotationDegrees((float) Math.sin(time * 3.7) * 6f * amp));
        }
        // Meshes are in pixel units; scale them to blocks.
        ms.scale(0.0625f, 0.0625f, 0.0625f);

        MatrixMeshSink sink = new MatrixMeshSink(ms, buffers, light, OverlayTexture.NO_OVERLAY);
        GunDroneModel.render(sink, st.model);

        ms.popPose();
        // Runs after popPose, so the base renderer sees the pose without this drone's yaw, bob,
        // shake or scale.
        super.submit(st, ms, buffers, camera);
    }

    // Reused per-frame buffers.
    private static final GunDroneModel.State PILOT_STATE = new GunDroneModel.State();
    /**
     * Both are overwritten on every call, so their contents hold only until the next call.
     */
    private static final DockService.Pose SERVICE_POSE = new DockService.Pose();

    /**
     * The pilot's first-person view of the drone, oriented to the camera.
     */
    public static void renderPilotView(GunDroneEntity drone, PoseStack ms, SubmitNodeCollector buffers,
                                       Camera camera, float tickDelta) {
        GunDroneModel.State st = PILOT_STATE;
        fill(st, drone, tickDelta);
        // Light is sampled at the block above the drone's block position.
        int light = LightCoordsUtil.getLightCoords(drone.level(), drone.blockPosition().above());

        ms.pushPose();
        // No translation is applied, so the mesh is drawn at the pose stack's current origin,
        // turned to the camera.
        ms.rotate(camera.rotation());
        ms.rotate(Axis.YP.rotationDegrees(180f));
        ms.scale(0.0625f, 0.0625f, 0.0625f);
        GunDroneModel.renderPilotView(
                new MatrixMeshSink(ms, buffers, light, OverlayTexture.NO_OVERLAY), st);
        ms.popPose();
    }

    /**
     * Interpolates the drone's state into the mesh snapshot. Rotor angles are lerped across the
     * 360-degree wrap so they advance forward instead of snapping backward.
     */
    public static void fill(GunDroneModel.State st, GunDroneEntity drone, float tickDelta) {
        DroneVisualState v = drone.visual;
        st.time = drone.tickCount + tickDelta;
        for (int i = 0; i < 4; i++) {
            float prev = v.prevRotorAngle[i];
            float cur = v.rotorAngle[i];
            // Assumes rotors only turn forward. For prev 350 and cur 10, cur becomes 370 and
            // tickDelta 0.5 gives 360. Any backward step reads as almost a full forward turn.
            if (cur < prev) cur += 360f;
            st.rotorAngle[i] = Mth.lerp(tickDelta, prev, cur);
        }
        st.rotorSpeed = Mth.lerp(tickDelta, v.prevRotorSpeed, v.rotorSpeed);
        st.bodyPitch = Mth.lerp(tickDelta, v.prevTiltPitch, v.tiltPitch);
        st.bodyRoll = Mth.lerp(tickDelta, v.prevTiltRoll, v.tiltRoll);
        // Barrel pitch. Flying: the drone's own pitch. Depleted or sunk: an 18-degree droop.
        // Otherwise level.
        DroneStatus status = drone.getStatus();
        float pitch = Mth.lerp(tickDelta, drone.xRotO, drone.getXRot());
        st.aimPitch = status == DroneStatus.FLYING ? pitch
                : status == DroneStatus.DEPLETED || status == DroneStatus.SUNK ? 18f : 0f;

        st.recoil = Mth.lerp(tickDelta, v.prevRecoil, v.recoil);
        st.bolt = Mth.lerp(tickDelta, v.prevBolt, v.bolt);
        st.flash = v.flash;
        st.flashSpin = v.flashSpin;
        float phase = Mth.lerp(tickDelta, v.prevBeltPhase, v.beltPhase);
        // Keeps only the fractional part, always in [0, 1): 2.3 gives 0.3 and -0.25 gives 0.75.
        st.beltPhase = phase - (float) Math.floor(phase);
        // At most 32 rounds are drawn, however much ammo is held.
        st.beltRounds = Math.min(drone.getAmmo(), 32);
        st.hasBelt = drone.hasBelt();

        st.beltFill = BeltModel.packFill(drone.getAmmo(), GunDroneEntity.AMMO_CAPACITY);
        // Dock service animation: bay door and belt feed, only while docked at a dock.
        st.ammoDoor = 0f;
        st.beltRun = 1f;
        if (status == DroneStatus.DOCKED
                && MachineBlock.machineAt(drone.level(), drone.blockPosition()) instanceof DroneDockBlockEntity dock) {
            // Writes into the shared SERVICE_POSE, which is read back straight away.
            DockService.pose(dock.servicePhase(), dock.serviceTime(tickDelta), SERVICE_POSE);
            st.ammoDoor = SERVICE_POSE.door;
            st.beltRun = SERVICE_POSE.run;
        }
        st.hasBattery = drone.hasBattery();
        // Lights need a battery and a positive charge, and stay off once sunk.
        st.lightsOn = drone.hasBattery() && drone.getCharge() > 0 && status != DroneStatus.SUNK;
    }

    @Override
    protected boolean shouldShowName(GunDroneEntity drone, double distToCameraSq) {
        // This drone never shows a name tag.
        return false;
    }

    /**
     * True only while the drone is flying.
     */
    public static boolean isRunning(AbstractDroneEntity drone) {
        return drone.getStatus() == DroneStatus.FLYING;
    }
}
