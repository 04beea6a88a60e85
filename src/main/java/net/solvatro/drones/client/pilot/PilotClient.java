package net.solvatro.drones.client.pilot;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;
import net.solvatro.drones.client.ClientNet;
import net.solvatro.drones.client.remote.RemoteAnimator;
import net.solvatro.drones.client.sound.RemoteSounds;
import net.solvatro.drones.drone.AbstractDroneEntity;
import net.solvatro.drones.drone.DroneButton;
import net.solvatro.drones.drone.DroneStatus;
import net.solvatro.drones.drone.DroneTask;
import net.solvatro.drones.drone.flight.FlightModel;
import net.solvatro.drones.network.DronePayloads;
import net.solvatro.drones.registry.ModSounds;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side state for piloting a drone: reads the movement keys and mouse,
 * forwards input to the server, predicts the drone's flight locally and
 * manages the camera while a session is active.
 */
public final class PilotClient {

    private PilotClient() {}

    private static final int LINK_WAIT = 120;

    /** Whether a piloting session is running. */
    private static boolean active;

    private static int entityId = -1;
    @Nullable private static UUID droneId;

    /** Grace counter: ticks with no drone observed, before giving up. */
    private static int linkTicks;
    /** Ticks since the drone was found. */
    private static int linkAge;

    /** Currently selected remote button. */
    private static int selected = DroneButton.AUTO_TARGET.ordinal();
    /** Whether the trigger is held. */
    private static boolean triggerHeld;
    /** Whether ascend was down last tick (edge-detects presses). */
    private static boolean jumpWasDown;

    /** Move intent, read from the movement keys. */
    private static float forward, strafe, vertical;

    /** Recoil shake (0..1); raised by our own shots. */
    private static float shake;
    private static float prevShake;
    /** Smoothed turn rate (-1..1) from look input and target slew. */
    private static float lookRate;
    private static float prevLookRate;
    /** Turn input accumulated this tick (mouse look / lock-on slew); folds into lookRate. */
    private static double lookAccum;

    /** Swarm telemetry. */
    private static int swarmMembers;
    private static int swarmTactic;
    /** True while we're slewing the drone onto its target. */
    private static boolean lockedOn;

    /** Whether the mouse turns the camera instead of the drone. */
    private static boolean freeLook;

    /** Last reported pilot body position and velocity, restored on exit. */
    @Nullable private static Vec3 bodyPos;
    private static Vec3 bodyVelocity = Vec3.ZERO;
    /** The player whose body {@link #bodyPos} belongs to. */
    @Nullable private static LocalPlayer bodyOf;

    public static boolean isActive() {
        return active;
    }

    /** Whether a session is active but the drone isn't loaded yet. */
    public static boolean isLinking() {
        return active && getDrone() == null;
    }

    public static boolean isViewing(Entity e) {
        return active && e.getId() == entityId;
    }

    @Nullable
    public static AbstractDroneEntity getDrone() {
        var mc = Minecraft.getInstance();
        if (!active || mc.level == null) return null;
        var e = mc.level.getEntity(entityId);
        return e instanceof AbstractDroneEntity d && !d.isRemoved() ? d : null;
    }

    public static int getLinkAge() {
        return linkAge;
    }

    public static int getSelectedButton() {
        return selected;
    }

    public static boolean isTriggerHeld() {
        return active && triggerHeld;
    }

    public static float getForward() {
        return forward;
    }

    public static float getStrafe() {
        return strafe;
    }

    public static float getVertical() {
        return vertical;
    }

    /** The interpolated turn rate, -1..1. */
    public static float getLookRate(float tickDelta) {
        return net.minecraft.util.Mth.lerp(tickDelta, prevLookRate, lookRate);
    }

    /** Interpolated recoil shake 0..1. */
    public static float getShake(float tickDelta) {
        return net.minecraft.util.Mth.lerp(tickDelta, prevShake, shake);
    }

    public static int getSwarmMembers() {
        return swarmMembers;
    }

    public static int getSwarmTactic() {
        return swarmTactic;
    }

    public static boolean isLockedOn() {
        return lockedOn;
    }

    /**
     * Whether the viewed, piloted drone is moved by the local prediction
     * rather than by server snapshots.
     */
    public static boolean isLocallySimulated(AbstractDroneEntity drone) {
        // && binds tighter than ||, so the ascend and charge conditions apply to LANDED only;
        // FLYING alone is enough.
        return isViewing(drone)
                && drone.getTask() == DroneTask.PILOTED
                && !drone.hasDroneFlag(AbstractDroneEntity.FLAG_AUTOPILOT)
                && (drone.getStatus() == net.solvatro.drones.drone.DroneStatus.FLYING
                        // Landed: predict the climb locally once ascend is held and there is charge.
                        || drone.getStatus() == net.solvatro.drones.drone.DroneStatus.LANDED
                                && vertical > 0.5F
                                && drone.getCharge() > 0);
    }

    /** Recent notices, newest last. */
    private static final ArrayDeque<Notice> notices = new ArrayDeque<>();

    public record Notice(Component message, int level, long time) {}

    /** Most notices kept at once. */
    public static final int NOTICE_MAX = 2;

    /** Age in ticks after which a notice is dropped. */
    public static final int NOTICE_TICKS = 120;

    public static void notice(Component message, int level) {
        var mc = Minecraft.getInstance();
        // Notices outside a session are discarded, not queued.
        if (!active || mc.level == null) return;
        notices.addLast(new Notice(message, level, mc.level.getGameTime()));
        while (notices.size() > NOTICE_MAX) notices.removeFirst();
    }

    public static Collection<Notice> notices(long now) {
        // Also drops notices stamped later than now, which happens if game time goes backwards.
        notices.removeIf(n -> now - n.time() > NOTICE_TICKS || now < n.time());
        return notices;
    }

    // =======================================================================
    //  Session
    // =======================================================================

    public static void start(int id, UUID uuid) {
        var mc = Minecraft.getInstance();
        active = true;
        entityId = id;
        droneId = uuid;
        linkTicks = 0;
        linkAge = 0;
        triggerHeld = false;
        impulse = Vec3.ZERO;
        lockedOn = false;
        bodyPos = null;
        bodyOf = null;
        notices.clear();
        // Close any open screen so the drone view takes the mouse.
        if (mc.gui.screen() != null) mc.gui.setScreen(null);
        // Kept only when empty, so a second start without an end doesn't overwrite the view from
        // before the first session.
        if (savedPerspective == null) {
            savedPerspective = mc.options.getCameraType();
        }
        mc.options.setCameraType(droneView);
        // Look through the drone's own eyes.
        var drone = getDrone();
        // The drone may not be loaded yet; tick sets the camera once it appears.
        if (drone != null) mc.setCameraEntity(drone);
    }

    public static void end() {
        var mc = Minecraft.getInstance();
        // Remember first/third person for the next session.
        if (active && mc.getCameraEntity() instanceof AbstractDroneEntity) {
            // beforeDock is read here before it is cleared below. If the session ends while
            // docked, it still holds the pilot's own view, not the forced third person.
            CameraType view = beforeDock != null ? beforeDock : mc.options.getCameraType();
            droneView = view.isFirstPerson() ? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_BACK;
        }
        beforeDock = null;
        lastStatus = null;
        active = false;
        entityId = -1;
        droneId = null;
        triggerHeld = false;
        swarmMembers = 0;
        lockedOn = false;
        freeLook = false;
        if (mc.player != null) {
            mc.setCameraEntity(mc.player);
            // Put the pilot's body back where it was last reported.
            if (bodyPos != null && bodyOf == mc.player) {
                if (!mc.player.position().equals(bodyPos)) {
                    mc.player.snapTo(bodyPos);
                }
                mc.player.setDeltaMovement(bodyVelocity);
            }
        }
        bodyPos = null;
        bodyOf = null;
        notices.clear();
        if (savedPerspective != null) {
            mc.options.setCameraType(savedPerspective);
            savedPerspective = null;
        }
    }

    public static void setSwarm(int members, int tactic) {
        swarmMembers = members;
        swarmTactic = tactic;
    }

    public static void moveBody(Vec3 pos, Vec3 velocity) {
        if (!active) return;
        bodyPos = pos;
        bodyVelocity = velocity;
        bodyOf = Minecraft.getInstance().player;
    }

    @Nullable
    public static Vec3 bodyPosition(LocalPlayer body) {
        return body == bodyOf ? bodyPos : null;
    }

    public static void correct(Vec3 pos) {
        var drone = getDrone();
        if (drone == null) return;
        drone.setPos(pos);
        drone.setDeltaMovement(Vec3.ZERO);
    }

    /** Recoil kick on the drone's next predicted step. */
    private static Vec3 impulse = Vec3.ZERO;

    /** Our own shot just left: a small backward shove plus recoil shake. */
    public static void onOwnShot(Vec3 dir) {
        impulse = impulse.add(dir.scale(-0.012));
        shake = Math.min(1F, shake + 0.32F);
    }

    /** Read the movement keys into inputs. Mouse is handled via {@link #onLook}. */
    public static void readInputs(Minecraft mc) {
        if (!active || mc.player == null) return;
        boolean screenOpen = mc.gui.screen() != null;

        float f = 0F, t = 0F, v = 0F;
        if (!screenOpen) {
            // Opposite keys cancel to 0; each axis is -1, 0 or 1.
            if (mc.options.keyUp.isDown()) f += 1F;
            if (mc.options.keyDown.isDown()) f -= 1F;
            if (mc.options.keyRight.isDown()) t += 1F;
            if (mc.options.keyLeft.isDown()) t -= 1F;
            if (mc.options.keyJump.isDown()) v += 1F;
            if (mc.options.keyShift.isDown()) v -= 1F;
        }
        forward = f;
        strafe = t;
        vertical = v;

        // A screen is open: release the trigger.
        if (screenOpen) triggerHeld = false;
    }

    // =======================================================================
    //  Mouse look
    // =======================================================================

    /** Free-look camera angles, used while the drone isn't hand-flown. */
    private static float lookYaw, lookPitch;

    /** Camera type to restore once the drone leaves its dock. */
    @Nullable private static CameraType beforeDock;
    /** Drone status seen on the previous tick. */
    @Nullable private static DroneStatus lastStatus;

    /** Mouse movement: turns the drone while hand-flown, otherwise the free-look camera. */
    public static void onLook(double dx, double dy) {
        var drone = getDrone();
        // The mouse is ignored while lock-on is steering, so it can't fight the slew.
        if (drone == null || lockedOn) return;
        if (freeLook) {
            lookYaw += (float) dx * 0.15F;
            // 0.15 scales raw mouse movement to degrees; pitch stays within ±90.
            lookPitch = Mth.clamp(lookPitch + (float) dy * 0.15F, -90.0F, 90.0F);
            return;
        }
        if (!handFlown(drone)) return;
        drone.turn(dx, dy);
        lookAccum += dx;
    }

    private static boolean handFlown(AbstractDroneEntity drone) {
        return !drone.isUnderAutopilot() && drone.getTask() == DroneTask.PILOTED
                && drone.getStatus() != DroneStatus.DOCKED;
    }

    /** Third-person camera distance: pulled in while the drone is docked. */
    public static double chaseDistance(double vanilla) {
        var drone = getDrone();
        // Returns 2.3 only while docked; otherwise the caller's distance is used unchanged.
        return active && drone != null && drone.getStatus() == DroneStatus.DOCKED ? 2.3 : vanilla;
    }

    @Nullable
    public static float[] freeLookAngles() {
        return freeLook && active ? new float[]{lookYaw, lookPitch} : null;
    }

    /** Switches to a third-person view while docked and back once undocked. */
    private static void followDocking(Minecraft mc, AbstractDroneEntity drone) {
        DroneStatus status = drone.getStatus();
        // Acts only on a status change. lastStatus is null after end, so the first tick of a
        // session always passes.
        if (status == lastStatus) return;
        if (status == DroneStatus.DOCKED) {
            // Captured once, so repeated dock entries keep the first view.
            if (beforeDock == null) beforeDock = mc.options.getCameraType();
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            // Puts the free-look camera at a fixed 135-degree offset, looking down at 45.
            lookYaw = drone.getYRot() + 135.0F;
            lookPitch = 45.0F;
        } else if (lastStatus == DroneStatus.DOCKED) {
            if (beforeDock != null) {
                mc.options.setCameraType(beforeDock);
                beforeDock = null;
            }
            lookYaw = drone.getYRot();
            lookPitch = drone.getXRot();
        }
        lastStatus = status;
    }

    /** Enters free look when the drone stops being hand-flown; hands the view back to the drone after. */
    private static void updateFreeLook(AbstractDroneEntity drone) {
        boolean free = !handFlown(drone) && !drone.hasDroneFlag(AbstractDroneEntity.FLAG_DOCK_SETTLING);
        if (free == freeLook) return;
        if (free) {
            lookYaw = drone.getYRot();
            lookPitch = drone.getXRot();
        } else if (handFlown(drone) && lastStatus != DroneStatus.DOCKED) {
            drone.setYRot(lookYaw);
            drone.setXRot(lookPitch);
            drone.yRotO = lookYaw;
            drone.xRotO = lookPitch;
        }
        freeLook = free;
    }

    // ---------------------------------------------------------- button wheel

    public static void onScroll(double amount) {
        if (amount == 0.0 || RemoteAnimator.isPressing()) return;
        int n = DroneButton.values().length;
        // floorMod wraps both ways: scrolling up from 0 selects the last button. Each later button
        // raises the hover pitch by 0.04.
        selected = Math.floorMod(selected + (amount > 0.0 ? -1 : 1), n);
        playUi(ModSounds.REMOTE_HOVER, 0.35F, 1.0F + selected * 0.04F);
    }

    public static void onLeftClick() {
        if (getDrone() == null || RemoteAnimator.isPressing()) return;
        // The button is fixed before the press animation starts, so scrolling during it can't
        // change what is sent.
        DroneButton b = DroneButton.byId(selected);
        RemoteAnimator.startPress(b.ordinal(), () -> ClientNet.send(new DronePayloads.PressButton(b.ordinal())));
    }

    public static void setTrigger(boolean down) {
        triggerHeld = down;
    }

    public static void onEscape() {
        // The server is told before local state is cleared.
        ClientNet.send(new DronePayloads.ExitPilot(true));
        end();
    }

    private static void playUi(SoundEvent sound, float volume, float pitch) {
        RemoteSounds.play(sound, volume, pitch);
    }

    /** Camera type in use before the session started, restored on exit. */
    @Nullable private static CameraType savedPerspective;

    /** Through whichever eye the pilot looks. */
    private static CameraType droneView = CameraType.FIRST_PERSON;

    // =======================================================================
    //  Per-tick: send input, drive the camera
    // =======================================================================

    public static void tick(Minecraft mc) {
        // Decay the recoil shake + turn rate here (unconditional, local-only).
        prevShake = shake;
        // A shot adds 0.32, capped at 1, and the shake then falls to 0.23, 0.17, ... on following
        // ticks.
        shake *= 0.72F; // decay (rises on a shot)
        prevLookRate = lookRate;
        // Eases the turn rate halfway toward the clamped input each tick. Example: lookAccum 9
        // gives 9/18 = 0.5, so a rate of 0 becomes 0.25, then 0.375.
        lookRate += ((float) net.minecraft.util.Mth.clamp(lookAccum / 18.0, -1.0, 1.0) - lookRate) * 0.5F;
        lookAccum = 0;

        // The decay above runs before this return, so shake and turn rate settle to zero even
        // after a session ends.
        if (!active || mc.player == null || mc.level == null) return;

        var drone = getDrone();
        if (drone == null) {
            // Wait for the drone to load; give up after LINK_WAIT ticks.
            if (++linkTicks > LINK_WAIT) {
                ClientNet.send(new DronePayloads.ExitPilot(true));
                end();
            }
            return;
        }
        // The wait restarts whenever the drone is seen, so only 120 consecutive missing ticks end
        // the session.
        linkTicks = 0;
        linkAge++;

        updateFreeLook(drone);
        followDocking(mc, drone);

        if (mc.getCameraEntity() != drone) {
            mc.setCameraEntity(drone);
        }

        // Send our input: flag 1 = trigger held, flag 2 = ascend pressed this tick.
        boolean jumpDown = vertical > 0.5F;
        int flags = 0;
        if (triggerHeld) flags |= 1;
        // Flag 2 is set only on the tick ascend goes from up to down; holding it does not resend
        // it.
        if (jumpDown && !jumpWasDown) flags |= 2;
        jumpWasDown = jumpDown;
        ClientNet.send(new DronePayloads.PilotInput(
                drone.position(), drone.getYRot(), drone.getXRot(),
                forward, strafe, vertical, flags));
    }

    /** Predicts one flight step locally for the piloted drone. */
    public static void simulate(AbstractDroneEntity drone) {
        var p = drone.getFlightProfile();

        slewToTarget(drone);

        var desired = FlightModel.pilotDesired(forward, strafe, vertical, drone.getYRot(), p);
        // The recoil impulse is added once, then cleared, so each shot shoves exactly one step.
        var vel = FlightModel.step(drone.getDeltaMovement(), desired, p).add(impulse);
        impulse = Vec3.ZERO;
        // While landed, prediction never pushes the drone down or holds it still mid-motion; only
        // a climb moves it.
        if (drone.getStatus() == net.solvatro.drones.drone.DroneStatus.LANDED && vel.y <= 0) {
            vel = Vec3.ZERO;
        }
        drone.move(MoverType.SELF, vel);
        // Velocity along a blocked axis is zeroed after the move so the next step doesn't keep
        // pushing into the wall or floor.
        drone.setDeltaMovement(
                drone.horizontalCollision ? 0 : vel.x,
                drone.verticalCollision ? 0 : vel.y,
                drone.horizontalCollision ? 0 : vel.z);
    }

    /**
     * While auto-target is on, turns the drone toward its target (aimed at the
     * target's next position, mid-height) by at most a fixed step per tick.
     */
    private static void slewToTarget(AbstractDroneEntity drone) {
        // Cleared first so the flag is false on every tick without a live target, not left over
        // from an earlier lock.
        lockedOn = false;
        if (!drone.isAutoTargetEnabled() || drone.getTargetId() < 0) return;
        var t = drone.level().getEntity(drone.getTargetId());
        if (t == null || !t.isAlive()) return;

        Vec3 eye = drone.getEyePosition();
        // Leads the target by one tick of its velocity and aims at half its bounding-box height.
        Vec3 aim = t.position().add(t.getDeltaMovement()).add(0, t.getBbHeight() * 0.5, 0);
        Vec3 d = aim.subtract(eye);
        double h = Math.sqrt(d.x * d.x + d.z * d.z);
        // atan2(z, x) measures from +X, while yaw 0 faces +Z, hence the -90. The constant converts
        // radians to degrees.
        float wantYaw = (float) (net.minecraft.util.Mth.atan2(d.z, d.x) * 57.2957763671875) - 90F;
        // Pitch is negated because positive pitch looks down. Example: a target level with the eye
        // gives 0, one above it gives a negative pitch.
        float wantPitch = (float) -(net.minecraft.util.Mth.atan2(d.y, h) * 57.2957763671875);

        // Yaw is wrapped so the drone takes the shorter way round: a raw difference of 350 becomes
        // -10. Pitch needs no wrap, since both values stay within ±90.
        float dy = net.minecraft.util.Mth.wrapDegrees(wantYaw - drone.getYRot());
        float dp = wantPitch - drone.getXRot();
        float step = 13.0F;
        drone.setYRot(drone.getYRot() + net.minecraft.util.Mth.clamp(dy, -step, step));
        drone.setXRot(net.minecraft.util.Mth.clamp(drone.getXRot() + net.minecraft.util.Mth.clamp(dp, -step, step), -89F, 89F));
        // Even one clamped step of 13 adds 78, well past the 18 that saturates the turn rate in
        // tick, so a lock reads as a full-rate turn.
        lookAccum += net.minecraft.util.Mth.clamp(dy, -step, step) * 6.0F; // feeds the turn rate
        lockedOn = true;
    }
}
