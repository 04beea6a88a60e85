package net.solvatro.drones.client.slaughterbot;

import java.util.ArrayDeque;
import java.util.Collection;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.solvatro.drones.client.ClientNet;
import net.solvatro.drones.client.pilot.PilotClient;
import net.solvatro.drones.client.sound.RemoteSounds;
import net.solvatro.drones.registry.ModSounds;
import net.solvatro.drones.slaughterbot.SlaughterbotEntity;
import net.solvatro.drones.slaughterbot.SlaughterbotNet;

import org.jetbrains.annotations.Nullable;

/**
 * The drone feed, client side. A phase machine on top of a chase camera: UPLINK static while the feed opens, then one
 * CLIP per drone the server sends, an AFTERMATH lingering on each blast, STATIC between clips, and ENDING static before
 * the feed closes. The player's body stays where it was; only the camera rides the drone.
 *
 * While a clip runs the camera sits behind the drone in third person, placed by {@link #placeCamera} and eased each
 * tick by {@link #steerChase}. A jump press leaves the feed.
 */
public final class FeedClient {
    /** The feed's phases; {@link #OFF} means no feed is running. */
    public enum Phase { OFF, UPLINK, CLIP, AFTERMATH, STATIC, ENDING }

    /** How long the camera lingers on the blast before cutting to static. */
    private static final int AFTERMATH_TICKS = 40;
    /** Ticks of static shown before a held clip may start. */
    private static final int MIN_STATIC = 12;

    private static final double CHASE_BACK = 1.6;
    private static final double CHASE_UP = 1.05;
    private static final double AFTER_BACK = 2.4;
    private static final double AFTER_UP = 1.3;
    public static final float FEED_FOV = 46.0F;
    /** How far, in degrees, the view may look away from the drone during a clip. */
    private static final double MAX_OFF_CENTRE = 10.0;

    private static Phase phase = Phase.OFF;
    private static int phaseTicks;
    private static int droneId = -1;
    private static int targetId = -1;
    private static int clipNumber;
    private static String label = "";

    /** Where the player's body sat when the stream began; frozen while they watch. */
    private static @Nullable Vec3 body;
    private static @Nullable CameraType savedView;
    /** The chase camera's angles along the camera-to-look-point ray, written by {@link #updateViewAngles()}. */
    private static float viewYaw, viewPitch, prevYaw, prevPitch;

    private static boolean locked;
    private static int lockTicks;
    /** The looping static hiss, while it plays. */
    private static @Nullable SimpleSoundInstance hiss;

    /** Ticks since the followed drone struck; -1 before impact. */
    private static int impactTicks = -1;
    /** The drone followed, its last known entity while the camera rides along. */
    private static @Nullable SlaughterbotEntity followed;
    /** Where the clip's blast went off; the aftermath camera lingers on it. */
    private static @Nullable Vec3 impactAt;
    /** A clip that arrived during the aftermath or too early in static; played once static has run {@link #MIN_STATIC} ticks. */
    private static SlaughterbotNet.@Nullable FeedClip pending;
    private static boolean endPending;

    /** Running counters of clips, static and aftermaths. */
    public static int clipsStarted, longestStatic, aftermaths, blastsMatched;

    private FeedClient() {}

    public static boolean isActive() {
        return phase != Phase.OFF;
    }

    /** True while a feed holds the player's body in place. */
    public static boolean holdsBody() {
        return phase != Phase.OFF && body != null;
    }

    /** Where the player's body was left when the feed began. */
    public static @Nullable Vec3 bodyPosition() {
        return body;
    }

    public static Phase phase() {
        return phase;
    }

    public static int phaseTicks() {
        return phaseTicks;
    }

    public static String label() {
        return label;
    }

    public static int clipNumber() {
        return clipNumber;
    }

    /** The id of the drone the feed shows, or -1. */
    public static int shownDrone() {
        return droneId;
    }

    /** The clip's target entity id; negative when there is none. */
    public static int shownTarget() {
        return targetId;
    }

    /** A breach clip carries target id -2. */
    public static boolean isBreachClip() {
        return targetId == -2;
    }

    public static boolean canSkip() {
        return phase == Phase.CLIP && droneId >= 0 && targetId >= 0 && impactTicks < 0;
    }

    /** True while a clip runs on a drone that has not struck yet. */
    public static boolean canRecall() {
        return phase == Phase.CLIP && droneId >= 0 && impactTicks < 0;
    }

    public static boolean isLocked() {
        return locked;
    }

    public static int lockTicks() {
        return lockTicks;
    }

    /** True while the feed shows static instead of a drone. */
    public static boolean showsStatic() {
        return phase == Phase.UPLINK || phase == Phase.STATIC || phase == Phase.ENDING
                || phase == Phase.CLIP && followed == null;
    }

    /** The drone the HUD describes; null outside clips and aftermaths. */
    public static @Nullable SlaughterbotEntity hudDrone() {
        return (phase == Phase.CLIP || phase == Phase.AFTERMATH) ? followed : null;
    }

    /** The blast point during the aftermath, otherwise null. */
    public static @Nullable Vec3 impactPoint() {
        return phase == Phase.AFTERMATH ? impactAt : null;
    }

    /** Ticks spent in the aftermath so far; -1 outside it. */
    public static int aftermathTicks() {
        return phase == Phase.AFTERMATH ? phaseTicks : -1;
    }

    /** The drone the camera rides, or null across gaps in its telemetry. */
    public static @Nullable SlaughterbotEntity drone() {
        var mc = Minecraft.getInstance();
        if (mc.level == null || droneId < 0) return null;
        Entity e = mc.level.getEntity(droneId);
        return e instanceof SlaughterbotEntity d && !d.isRemoved() ? d : null;
    }

    /** The clip's target, or null when there is none or it is not loaded. */
    public static @Nullable LivingEntity target() {
        var mc = Minecraft.getInstance();
        if (mc.level == null || targetId < 0) return null;
        Entity e = mc.level.getEntity(targetId);
        return e instanceof LivingEntity l ? l : null;
    }

    /** True for the drone the camera follows during a clip or its aftermath. */
    public static boolean isFollowing(Entity e) {
        return (phase == Phase.CLIP || phase == Phase.AFTERMATH) && e.getId() == droneId;
    }

    /** The chase camera's yaw and pitch, interpolated for the frame. */
    public static float[] viewAngles(float tickDelta) {
        return new float[]{Mth.rotLerp(tickDelta, prevYaw, viewYaw), Mth.lerp(tickDelta, prevPitch, viewPitch)};
    }

    /**
     * The chase camera for the frame: interpolated position, then yaw and pitch, with the look direction pulled to within
     * {@link #MAX_OFF_CENTRE} degrees of the drone. Null while no chase runs.
     */
    public static double @Nullable [] chaseView(float tickDelta) {
        // The chase exists only in CLIP and AFTERMATH, and only after the rig has placed both
        // points.
        if ((phase != Phase.CLIP && phase != Phase.AFTERMATH) || camPos == null || lookPos == null) return null;
        Vec3 p = (prevCamPos != null ? prevCamPos : camPos).lerp(camPos, tickDelta);
        Vec3 l = (prevLookPos != null ? prevLookPos : lookPos).lerp(lookPos, tickDelta);
        Vec3 dir = l.subtract(p);
        // The camera and look point coincide, so there is no direction to take angles from.
        if (dir.lengthSqr() < 1.0e-6) return null;
        // Keep the drone near the middle of the frame: slerp the look direction toward the drone until the angle
        // between them is at most MAX_OFF_CENTRE.
        SlaughterbotEntity drone = phase == Phase.CLIP ? followed : null;
        if (drone != null && !drone.isRemoved()) {
            // The drone's middle is interpolated with the same tickDelta as the camera, so the
            // clamp does not jitter between ticks.
            Vec3 toDrone = drone.getPosition(tickDelta).add(0.0, drone.getBbHeight() / 2.0f, 0.0).subtract(p);
            double len = toDrone.length();
            if (len > 0.001) {
                Vec3 a = dir.normalize();
                Vec3 b = toDrone.scale(1.0 / len);
                // The clamp keeps acos away from NaN.
                double ang = Math.acos(Mth.clamp(a.dot(b), -1.0, 1.0));
                double cap = Math.toRadians(MAX_OFF_CENTRE);
                if (ang > cap) {
                    double k = 1.0 - cap / ang; // fraction of the arc to turn toward the drone
                    double sin = Math.sin(ang);
                    // Slerping from a toward b by k leaves the result (1 - k) * ang = cap from the
                    // drone. For example, ang 30 and cap 10 degrees give k = 2/3: the view turns
                    // 20 degrees and stays 10 off centre.
                    dir = a.scale(Math.sin((1.0 - k) * ang) / sin).add(b.scale(Math.sin(k * ang) / sin));
                }
            }
        }
        // Yaw 0 faces +z, hence atan2(-x, z).
        float yaw = (float) (Mth.atan2(-dir.x, dir.z) * Mth.RAD_TO_DEG);
        // Positive pitch looks down, so the view tilts up at most 30 degrees and down almost
        // straight.
        float pitch = Mth.clamp((float) (-Mth.atan2(dir.y, dir.horizontalDistance()) * Mth.RAD_TO_DEG),
                -30.0f, 89.0f);
        return new double[]{p.x, p.y, p.z, yaw, pitch};
    }

    // --- telemetry in ---

    public static void onStart(SlaughterbotNet.FeedStart p) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || PilotClient.isActive()) return; // one body, one controller
        // A repeat start while a feed runs keeps the first body position and camera type, so end()
        // still restores those.
        if (phase == Phase.OFF) {
            body = mc.player.position();
            savedView = mc.options.getCameraType();
            jumpHeld = true; // the key that opened the stream must not close it
            FeedControls.reset();
        }
        Tablet.lower();
        label = p.label();
        clipNumber = 0;
        droneId = targetId = -1;
        setPhase(Phase.UPLINK);
        startHiss();
    }

    public static void onClip(SlaughterbotNet.FeedClip p) {
        if (phase == Phase.OFF) return;
        // A negative drone id outside a clip changes nothing.
        if (p.droneId() < 0) { // no drone to show: cut to static
            if (phase == Phase.CLIP) {
                dropCamera();
                setPhase(Phase.STATIC);
                startHiss();
            }
            return;
        }
        // Hold the clip during the aftermath, or until static has run MIN_STATIC ticks.
        if (phase == Phase.AFTERMATH || phase == Phase.STATIC && phaseTicks < MIN_STATIC) {
            // Only the latest held clip is kept; an earlier one is overwritten.
            pending = p;
            return;
        }
        if (phase == Phase.CLIP && p.droneId() == droneId && impactTicks < 0) {
            // Same drone still flying: only the target and number change.
            targetId = p.targetId();
            clipNumber = p.number();
            return;
        }
        // A new drone: reset the clip state and take its camera.
        pending = null;
        clearChase();
        droneId = p.droneId();
        targetId = p.targetId();
        clipNumber = p.number();
        clipsStarted++;
        locked = false;
        lockTicks = 0;
        impactTicks = -1;
        impactAt = null;
        setPhase(Phase.CLIP);
        // Null while the drone is not loaded yet. tickClip takes the camera once it appears, or
        // cuts to static after 30 ticks.
        followed = drone();
        if (followed != null) takeCamera(followed);
        stopHiss();
        RemoteSounds.play(ModSounds.FEED_LOCK, 0.35f, 0.8f);
    }

    public static void onEnd() {
        // Repeated ends during ENDING, or with no feed, are ignored.
        if (phase == Phase.OFF || phase == Phase.ENDING) return;
        if (phase == Phase.AFTERMATH) {
            // Let the aftermath finish; it calls onEnd when it cuts to static.
            endPending = true;
            return;
        }
        pending = null;
        endPending = false;
        dropCamera();
        setPhase(Phase.ENDING);
        startHiss();
    }

    /** A blast during a clip: opens the aftermath on the impact if it belongs to the followed drone. */
    static void onBlast(SlaughterbotNet.Blast b) {
        // Blasts during the aftermath are ignored, so one clip opens at most one aftermath.
        if (phase != Phase.CLIP) return;
        // Ours if it went off near the followed drone, or if no drone is known.
        SlaughterbotEntity d = followed;
        // Measured from the last known entity, 3.5 blocks. With no followed drone, any blast of a
        // matching kind counts.
        boolean ours = d == null || d.position().distanceTo(b.pos()) < 3.5;
        if (ours && (b.kind() == 0 || b.kind() == 1)) {
            impactTicks = 0;
            impactAt = b.pos();
            aftermaths++;
            blastsMatched++;
            setPhase(Phase.AFTERMATH);
        }
    }

    public static void tick(Minecraft mc) {
        if (phase == Phase.OFF) return;
        // phaseTicks is 1 on the first tick after setPhase, so "phaseTicks > N" fires on tick N +
        // 1.
        phaseTicks++;
        FeedControls.tick();
        // A lost world or player ends the feed at once, without the ending static.
        if (mc.player == null || mc.level == null) { end(); return; }

        // A fresh jump press leaves the feed, unless a screen is open.
        boolean jump = mc.options.keyJump.isDown();
        // ENDING is excluded, so the press that left cannot count again.
        if (jump && !jumpHeld && mc.gui.screen() == null && phase != Phase.ENDING) {
            jumpHeld = true;
            leave();
            return;
        }
        // jumpHeld follows the key every tick. A jump held since onStart counts as fresh only
        // after it is released.
        jumpHeld = jump;

        switch (phase) {
            case UPLINK -> {
                // Give up if no clip arrives within 30 seconds.
                if (phaseTicks > 600) end();
            }
            case CLIP -> tickClip(mc);
            case AFTERMATH -> tickAftermath(mc);
            case STATIC -> {
                // This is never reset, so it keeps the longest static run across all feeds.
                longestStatic = Math.max(longestStatic, phaseTicks);
                if (phaseTicks >= MIN_STATIC && pending != null) {
                    var next = pending;
                    pending = null;
                    // The return skips the 160-tick check; onClip has reset phaseTicks anyway.
                    onClip(next); // opens CLIP and takes the camera in the same tick
                    return;
                }
                // 160 ticks is 8 seconds. onEnd moves to ENDING, which closes 15 ticks later.
                if (phaseTicks > 160) onEnd(); // static ran too long: end the feed
            }
            case ENDING -> {
                if (phaseTicks > 14) end();
            }
            default -> { }
        }
    }

    // --- clips ---

    /**
     * The aftermath: the camera lingers on the blast for {@link #AFTERMATH_TICKS}, then cuts to static, and ends the
     * feed if that was asked for meanwhile.
     */
    private static void tickAftermath(Minecraft mc) {
        // impactTicks starts at 0 from the blast, so the first aftermath tick makes it 1.
        impactTicks++;
        // Ease the camera to a spot back from the blast, on the side it already watches from.
        if (impactAt != null && camPos != null && mc.level != null) {
            Vec3 away = camPos.subtract(impactAt);
            // The vector is flattened so the camera backs off horizontally; AFTER_UP supplies the
            // height.
            away = new Vec3(away.x, 0.0, away.z);
            // With the camera right above the blast, it falls back to the chase heading's back
            // direction.
            away = away.lengthSqr() > 1.0e-4 ? away.normalize()
                    : new Vec3(Mth.sin(chaseYaw * Mth.DEG_TO_RAD), 0.0, -Mth.cos(chaseYaw * Mth.DEG_TO_RAD));
            Vec3 want = placeCamera(mc.level, impactAt, away, AFTER_BACK, AFTER_UP, null);
            // The camera covers 10% of the remaining gap each tick.
            Vec3 next = camPos.add(want.subtract(camPos).scale(0.10));
            prevCamPos = camPos;
            camPos = sees(mc.level, impactAt, next) ? next : want; // jump to the placed spot if the eased one is blocked
            // Look slightly further down each tick.
            Vec3 look = impactAt.add(0.0, -Math.min(0.55, impactTicks * 0.025), 0.0);
            prevLookPos = lookPos;
            // The look target drops 0.025 per tick below the blast and reaches its 0.55 limit on
            // tick 22; the look point then chases it at 25% per tick.
            lookPos = lookPos == null ? look : lookPos.add(look.subtract(lookPos).scale(0.25)); // smoothed, not snapped
            // On the first aftermath with no earlier look point, there is nothing to interpolate
            // from.
            if (prevLookPos == null) prevLookPos = lookPos;
            updateViewAngles();
        }
        // The aftermath leaves on its 41st tick.
        if (phaseTicks > AFTERMATH_TICKS) {
            dropCamera();
            followed = null;
            setPhase(Phase.STATIC);
            startHiss();
            // endPending is cleared first; onEnd then sees STATIC and moves to ENDING.
            if (endPending) { endPending = false; onEnd(); }
        }
    }

    private static void tickClip(Minecraft mc) {
        SlaughterbotEntity d = drone();
        // followed keeps the last seen entity after drone() returns null, so its removal can still
        // be detected.
        if (d != null) followed = d;
        // lostTicks counts only while the followed drone is removed, so the cut comes on the 7th
        // such tick. A drone absent but not removed waits until clip tick 31.
        if (d == null) {
            // A drone removed after locking on has struck: linger on it in the aftermath.
            boolean gone = followed != null && followed.isRemoved();
            // This opens the aftermath even when no matching blast arrived.
            if (gone && locked) {
                impactTicks = 0;
                impactAt = followed.position().add(followed.topDirection().scale(0.6));
                aftermaths++;
                setPhase(Phase.AFTERMATH);
                return;
            }
            // Otherwise wait a few ticks for a removed drone, or 30 for one never seen, before cutting to static.
            if (gone ? ++lostTicks > 6 : phaseTicks > 30) {
                dropCamera();
                followed = null;
                setPhase(Phase.STATIC);
                startHiss();
            }
            return;
        }
        lostTicks = 0;
        if (mc.getCameraEntity() != d) takeCamera(d);

        // Aim at the target's strike point; without one, along the drone's flight or heading.
        Vec3 from = centre(d);
        LivingEntity t = target();
        Vec3 aim;
        if (t != null) {
            aim = SlaughterbotEntity.strikePoint(t);
        } else if (isBreachClip() && d.getState() == SlaughterbotEntity.STATE_ATTACHED) {
            aim = from.add(d.topDirection());
        } else {
            Vec3 v = d.getDeltaMovement();
            if (v.lengthSqr() > 0.01) {
                aim = from.add(v.normalize());
            } else {
                float yr = d.getYRot() * Mth.DEG_TO_RAD;
                aim = from.add(-Mth.sin(yr) * 0.9, -0.42, Mth.cos(yr) * 0.9);
            }
        }
        // This overrides whichever aim was chosen above.
        if (isBreachClip() && d.getState() != SlaughterbotEntity.STATE_FLY && d.getState() != SlaughterbotEntity.STATE_LIFT)
            aim = from.add(d.topDirection());

        // Committing leads the look point fully (1.0 instead of 0.6) and turns on the lock once.
        boolean committed = d.getState() == SlaughterbotEntity.STATE_TERMINAL && t != null && d.distanceTo(t) < 5.5
                || d.getState() == SlaughterbotEntity.STATE_ATTACHED;
        steerChase(mc.level, centre(d), aim, d.getDeltaMovement(), committed, false);
        if (committed && !locked) {
            locked = true;
            RemoteSounds.play(ModSounds.FEED_LOCK, 0.4f, 1.35f);
        }
        if (locked) lockTicks++;
        // A clip longer than 20 seconds cuts to static.
        if (phaseTicks > 400) { dropCamera(); setPhase(Phase.STATIC); startHiss(); }
    }

    private static void takeCamera(SlaughterbotEntity d) {
        var mc = Minecraft.getInstance();
        mc.setCameraEntity(d);
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        // Start the rig behind the drone's heading, snapped into place.
        Vec3 v = d.getDeltaMovement();
        // The heading comes from horizontal velocity while moving, else from the entity's yaw.
        chaseYaw = v.horizontalDistanceSqr() > 1.0e-4 ? (float) (Mth.atan2(-v.x, v.z) * Mth.RAD_TO_DEG) : d.getYRot();
        LivingEntity t = target();
        Vec3 c = centre(d);
        Vec3 aim = t != null ? SlaughterbotEntity.strikePoint(t) : c.add(
                -Mth.sin(chaseYaw * Mth.DEG_TO_RAD), -0.3, Mth.cos(chaseYaw * Mth.DEG_TO_RAD));
        // snap places the camera and look point directly, so the first frame does not swing in
        // from an old rig.
        if (mc.level != null) steerChase(mc.level, c, aim, d.getDeltaMovement(), false, true);
        prevYaw = viewYaw;
        prevPitch = viewPitch;
    }

    // --- chase camera rig ---

    /** Azimuths off straight behind the drone, in degrees, tried in order. */
    private static final float[] AROUND = {0f, 35f, -35f, 70f, -70f, 110f, -110f, 160f, -160f};
    /** The rig's camera position, this tick and last. */
    private static @Nullable Vec3 camPos;
    private static @Nullable Vec3 prevCamPos;
    /** The rig's look point, this tick and last. */
    private static @Nullable Vec3 lookPos;
    private static @Nullable Vec3 prevLookPos;
    /**
     * The heading the camera sits behind, in degrees, eased 15% per tick toward the aim.
     */
    private static float chaseYaw;
    /** Which candidate won last time; it gets a small bonus so placement does not flip-flop. */
    private static int placeIdx;
    /** The drone's recent positions, newest first. */
    private static final ArrayDeque<Vec3> TRAIL = new ArrayDeque<>();
    /** Ticks the followed drone has been gone. */
    private static int lostTicks;

    /**
     * This runs on each new drone, so nothing from the last clip eases into the new one.
     */
    private static void clearChase() {
        prevLookPos = lookPos = prevCamPos = camPos = null;
        lookOff = camOff = null;
        placeIdx = 0;
        TRAIL.clear();
    }

    private static Vec3 centre(Entity d) {
        return d.position().add(0.0, d.getBbHeight() / 2.0f, 0.0);
    }

    /** True while the chase camera is riding a drone. */
    public static boolean ridesDrone() {
        return hudDrone() != null && camPos != null;
    }

    /**
     * Advances the rig one tick: eases the camera toward the best placement behind the drone's centre and the look
     * point toward the aim. {@code snap} places both at once.
     */
    private static void steerChase(Level level, Vec3 c, Vec3 aim, Vec3 vel, boolean committed, boolean snap) {
        Vec3 to = aim.subtract(c);
        double dist = to.length();
        if (to.horizontalDistanceSqr() > 1.0e-4) {
            float want = (float) (Mth.atan2(-to.x, to.z) * Mth.RAD_TO_DEG);
            // Ease the heading toward the aim rather than turning at once.
            chaseYaw = snap ? want : chaseYaw + Mth.wrapDegrees(want - chaseYaw) * 0.15f;
        }
        // Example for rad: at speed 0.5 per tick, 1.6 * 1.075 = 1.72 blocks. At 1 block per tick
        // or more, it reaches the 1.84 cap.
        float yr = chaseYaw * Mth.DEG_TO_RAD;
        Vec3 back = new Vec3(Mth.sin(yr), 0.0, -Mth.cos(yr));
        // A faster drone pulls the camera up to 15% further back.
        double rad = CHASE_BACK * (1.0 + Math.min(0.15, vel.length() * 0.15));

        // The trail holds the last 24 centres, newest first, which placeCamera offers as a
        // candidate spot along the drone's path.
        TRAIL.addFirst(c);
        while (TRAIL.size() > 24) TRAIL.removeLast();
        Vec3 want = placeCamera(level, c, back, rad, CHASE_UP, TRAIL);
        // The offset is kept relative to the drone so the camera moves with it; only the offset is
        // eased, 30% per tick.
        Vec3 wantOff = want.subtract(c);
        camOff = snap || camOff == null ? wantOff
                : camOff.add(wantOff.subtract(camOff).scale(0.3));
        // If the eased camera cannot see the drone, take the placed spot directly.
        Vec3 next = c.add(camOff);
        if (!sees(level, c, next)) {
            next = want;
            camOff = wantOff;
        }
        prevCamPos = camPos;
        camPos = next;
        // Without a previous position, interpolation would start from stale or null values.
        if (snap || prevCamPos == null) prevCamPos = camPos;

        // The look point leads toward the aim horizontally, with only a small vertical bias.
        Vec3 flat = new Vec3(to.x, 0.0, to.z);
        // Example: with to = (0, 1, 1.73), dist is 2, and the vertical part 0.5 * 0.6 = 0.3 is
        // clamped to 0.25.
        double lead = committed ? 1.0 : 0.6;
        Vec3 want2 = (flat.lengthSqr() > 1.0e-4 ? flat.normalize().scale(lead) : Vec3.ZERO)
                .add(0.0, dist > 0.001 ? Mth.clamp(to.y / dist * lead, -0.25, 0.25) : 0.0, 0.0);
        if (!snap && lookOff != null) lookOff = lookOff.add(want2.subtract(lookOff).scale(0.35));
        else lookOff = want2;
        prevLookPos = lookPos;
        lookPos = c.add(lookOff);
        if (snap || prevLookPos == null) prevLookPos = lookPos;
        updateViewAngles();
        // Setting the previous angles to the new ones stops the frame from interpolating from the
        // old view.
        if (snap) { prevYaw = viewYaw; prevPitch = viewPitch; }
    }

    private static @Nullable Vec3 camOff, lookOff;

    /** Turns the rig's camera and look positions into view angles, keeping last tick's as the previous ones. */
    private static void updateViewAngles() {
        // Previous angles shift even when no new ones are computed, so interpolation settles
        // instead of repeating the last step.
        prevYaw = viewYaw;
        prevPitch = viewPitch;
        if (camPos == null || lookPos == null) return;
        Vec3 dir = lookPos.subtract(camPos);
        // A near-zero direction keeps last tick's angles.
        if (dir.lengthSqr() > 1.0e-5) {
            float yaw = (float) (Mth.atan2(-dir.x, dir.z) * Mth.RAD_TO_DEG);
            viewPitch = Mth.clamp(
                    (float) (-Mth.atan2(dir.y, dir.horizontalDistance()) * Mth.RAD_TO_DEG),
                    -30.0f, 89.0f);
            viewYaw = yaw;
        }
    }

    /**
     * Picks the camera spot around {@code c}: the first trail point far enough back (slot 99), then rings of azimuths
     * at several distances and heights, scored on how much of the wanted distance stays clear. Straight behind at full
     * distance wins at once when unobstructed.
     */
    private static Vec3 placeCamera(Level level, Vec3 c, Vec3 back, double rad, double up, @Nullable Collection<Vec3> trail) {
        // best is never null on return, because the first ring candidate always beats -1e9.
        Vec3 best = null;
        double bestScore = -1e9;
        int bestIdx = 0;
        if (trail != null) {
            for (Vec3 p : trail) {
                if (p.distanceTo(c) >= rad * 0.85) {
                    // The trail is newest first, so this picks the most recent point at least 0.85
                    // rad away.
                    Vec3 want = p.add(0.0, Math.min(up, 0.4), 0.0);
                    Vec3 got = clipCamera(level, c, want);
                    double len = got.distanceTo(c);
                    double frac = len / want.distanceTo(c);
                    best = got;
                    // The trail spot carries a fixed 0.12 penalty, and every ring candidate must
                    // beat its score.
                    bestScore = Math.min(1.0, frac) + Math.min(len, 1.2) * 0.3 - 0.12 + (placeIdx == 99 ? 0.06 : 0.0);
                    bestIdx = 99;
                    break;
                }
            }
        }
        // Distance and height pairs, the first being the plain chase spot.
        double[][] fannedHeights = {{rad, up}, {rad * 0.6, up * 2.2}, {rad * 0.85, up * 0.45}, {rad * 0.80, 0.05}};
        // Example idx: ring 2 at -70 degrees (i 4) is 2 * 9 + 4 = 22. Index 99 marks the trail.
        for (int t = 0; t < fannedHeights.length; t++)
            for (int i = 0; i < AROUND.length; i++) {
                double a = AROUND[i] * Mth.DEG_TO_RAD;
                Vec3 dir = new Vec3(back.x * Math.cos(a) - back.z * Math.sin(a), 0.0,
                        back.x * Math.sin(a) + back.z * Math.cos(a));
                Vec3 r = c.add(dir.scale(fannedHeights[t][0])).add(0.0, fannedHeights[t][1], 0.0);
                Vec3 got = clipCamera(level, c, r);
                double len = got.distanceTo(c);
                double frac = len / r.distanceTo(c);
                // This returns before the trail candidate is compared.
                if (t == 0 && i == 0 && frac > 0.999) { placeIdx = 0; return got; } // unobstructed astern
                int idx = t * AROUND.length + i;
                // Clearance wins; side angles and the other rings cost a little; last time's winner gets a bonus.
                double score = Math.min(1.0, frac) + Math.min(len, 1.2) * 0.3
                        - Math.abs(AROUND[i]) / 180.0 * 0.35
                        - (t == 0 ? 0.0 : 0.08 + t * 0.02)
                        + (idx == placeIdx ? 0.06 : 0.0);
                // Example score: ring 0 at 70 degrees, fully clear at length 1.6, gives 1 + 0.36 -
                // 0.136 = 1.22.
                if (score > bestScore) {
                    bestScore = score;
                    best = got;
                    bestIdx = idx;
                }
            }
        placeIdx = bestIdx;
        return best;
    }

    /**
     * Pulls {@code to} back toward {@code from} until the ray and eight probes around it clear the blocks, staying 0.15
     * off any hit and at least 0.05 from {@code from}.
     */
    private static Vec3 clipCamera(Level level, Vec3 from, Vec3 to) {
        Vec3 dir = to.subtract(from);
        double len = dir.length();
        // The distance is too short to trace.
        if (len < 0.001) return to;
        double best = len;
        // The centre ray, then the eight corners of a 0.2 cube around it.
        for (int i = -1; i < 8; i++) {
            // The bits of i pick each axis sign. i = 5 (binary 101) gives (+0.1, -0.1, +0.1).
            Vec3 off = i < 0 ? Vec3.ZERO : new Vec3(
                    ((i & 1) * 2 - 1) * 0.1, ((i >> 1) & 1) * 2 - 1 == 1 ? 0.1 : -0.1, ((i >> 2) & 1) * 2 - 1 == 1 ? 0.1 : -0.1);
            // Probes skip hits that start inside a block, so a corner poking into a wall does not
            // pull the camera in.
            double hit = rayHit(level, from.add(off), to.add(off), i >= 0);
            // Example: len 2.0 with a hit at 1.2 leaves best at 1.05.
            if (hit >= 0.0) best = Math.min(best, hit - 0.15);
        }
        // If every ray hits within 0.2, best falls below 0.05 and is raised to it, keeping the
        // camera off the centre.
        return from.add(dir.scale(Math.max(0.05, best) / len));
    }

    /** Distance from {@code a} to the first block the ray to {@code b} hits, or -1 when it is clear. */
    private static double rayHit(Level level, Vec3 a, Vec3 b, boolean skipInsideLast) {
        Double d = BlockGetter.traverseBlocks(a, b, level, (lvl, pos) -> {
            var cell = lvl.getBlockState(pos);
            // Leaves do not block the camera.
            if (cell.is(BlockTags.LEAVES)) return null;
            var shape = cell.getVisualShape(lvl, pos, CollisionContext.empty());
            if (shape.isEmpty()) return null;
            var hit = shape.clip(a, b, pos);
            // Optionally ignore hits that start inside a block.
            if (hit == null || skipInsideLast && hit.isInside()) return null;
            return Double.valueOf(hit.getLocation().distanceTo(a));
        }, lvl -> -1.0);
        // traverseBlocks stops at the first block returning a hit along the ray, and yields -1
        // when none does.
        return d;
    }

    private static boolean sees(Level level, Vec3 a, Vec3 b) {
        // This uses the centre ray only, and counts hits that start inside a block.
        return rayHit(level, a, b, false) < 0.0;
    }

    /** Hands the camera back to the player. */
    private static void dropCamera() {
        var mc = Minecraft.getInstance();
        if (mc.player != null && mc.getCameraEntity() != mc.player)
            mc.setCameraEntity(mc.player);
    }

    // --- leaving ---

    /** Leaves the feed: tells the server, then plays the ending static. */
    public static void leave() {
        if (phase == Phase.OFF || phase == Phase.ENDING) return;
        ClientNet.send(new SlaughterbotNet.FeedLeave());
        pending = null;
        endPending = false;
        // The jump that left the feed must not reach the player; swallowsJump clears this once
        // jump is released.
        swallowJump = true;
        dropCamera();
        setPhase(Phase.ENDING);
        startHiss();
    }

    /** Whether jump was down last tick, so only a fresh press leaves. */
    private static boolean jumpHeld;

    /** Set on leaving; stays set until jump is released. */
    private static boolean swallowJump;

    /** True while the jump that left the feed is still held, so it does not reach the player. */
    public static boolean swallowsJump(boolean jumpDown) {
        if (swallowJump && !jumpDown) swallowJump = false;
        return swallowJump;
    }

    // --- internals ---

    private static void setPhase(Phase p) {
        phase = p;
        phaseTicks = 0;
    }

    private static void end() {
        var mc = Minecraft.getInstance();
        dropCamera();
        stopHiss();
        // Restores the camera type saved when the feed opened.
        if (savedView != null) mc.options.setCameraType(savedView);
        savedView = null;
        if (mc.player != null && body != null) {
            // Putting the body back and zeroing motion keeps it from drifting from where it was
            // held.
            mc.player.snapTo(body);
            mc.player.setDeltaMovement(Vec3.ZERO);
        }
        body = null;
        droneId = targetId = -1;
        followed = null;
        clearChase();
        pending = null;
        endPending = false;
        // phaseTicks is left as is; setPhase resets it when a feed starts.
        phase = Phase.OFF;
    }

    /**
     * This resets state without touching the camera entity, camera type or player position.
     */
    public static void onDisconnect() {
        stopHiss();
        clearChase();
        followed = null;
        pending = null;
        endPending = false;
        phase = Phase.OFF;
        body = null;
        savedView = null;
    }

    // --- hiss: our own sound, started and stoppable ---

    private static void startHiss() {
        var mc = Minecraft.getInstance();
        // Only one hiss plays at a time.
        if (hiss != null && mc.getSoundManager().isActive(hiss)) return;
        // The sound loops with no attenuation, placed relative to the listener, so its volume
        // never depends on position.
        hiss = new SimpleSoundInstance(ModSounds.FEED_STATIC.location(), SoundSource.PLAYERS,
                0.32f, 1.0f, SoundInstance.createUnseededRandom(), true, 0,
                SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
        mc.getSoundManager().play(hiss);
    }

    private static void stopHiss() {
        if (hiss != null) {
            Minecraft.getInstance().getSoundManager().stop(hiss);
            hiss = null;
        }
    }

    /** The chase camera's base distance behind the drone. */
    public static double chaseDistance() {
        return CHASE_BACK;
    }
}
