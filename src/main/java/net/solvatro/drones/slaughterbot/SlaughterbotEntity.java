package net.solvatro.drones.slaughterbot;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LinearInterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.solvatro.drones.registry.ModSounds;
import net.solvatro.drones.slaughterbot.mission.MicroNav;
import net.solvatro.drones.slaughterbot.mission.Mission;
import net.solvatro.drones.slaughterbot.mission.Missions;

import org.jetbrains.annotations.Nullable;

/**
 * One slaughterbot. The Mission drives it with explicit orders (a path to
 * follow, a target to fly into); the bot integrates its own flight.
 */
public class SlaughterbotEntity extends Entity {
    // -- synced state --
    public static final int STATE_FLY = 0;
    public static final int STATE_TERMINAL = 1;   // attack run
    public static final int STATE_ATTACHED = 2;   // clamped to a wall
    public static final int STATE_FALLING = 3;
    public static final int STATE_LIFT = 4;       // ascending out of the hangar

    private static final EntityDataAccessor<Byte> STATE =
        SynchedEntityData.defineId(SlaughterbotEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> TARGET =
        SynchedEntityData.defineId(SlaughterbotEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> FEATURED =
        SynchedEntityData.defineId(SlaughterbotEntity.class, EntityDataSerializers.BOOLEAN);

    /** Full battery charge; flight draws up to one unit per tick. */
    public static final float BATTERY = 6000.0f;
    public static final double CRUISE = 1.6;
    public static final double TERMINAL = 1.05;
    public static final double MANOEUVRE = 0.55;   // approach speed cap
    private static final double ACCEL = 0.14;

    // -- orders (a bot always has exactly one) --
    public enum Order {
        LIFT,    // climb out of the hangar
        HOLD,    // station-keep on `goal`
        ROUTE,   // follow `route`, arrive and hover at `goal`
        STRIKE,  // follow `route`, then fly into `target`
        BREACH,  // wall: follow `route` to the face, then attach to `breachBlock`
        DISRUPT, // follow `route` to `goal` (then `target`), detonate in place
        SELF_DESTRUCT,
        DEAD     // battery out or shot down: falls
    }

    @Nullable private UUID missionId;
    private int index;
    private float battery = BATTERY;

    private Order order = Order.HOLD;
    private Vec3 goal = Vec3.ZERO;
    private double goalSpeed = CRUISE;
    @Nullable private java.util.List<Vec3> route;
    private int routeIdx;
    @Nullable private LivingEntity target;
    @Nullable private BlockPos breachBlock;
    @Nullable private Direction breachFace;
    private int orderTicks;
    private int attachedTicks;
    private boolean breachRun;    // terminal drive into the wall
    private int breachRunTicks;   // how long it has been pushing; a stuck press times out
    @Nullable private Vec3 loiter;        // where to wait for strike clearance
    /**
     * -100 lets the first reroute check pass at once.
     */
    private int lastReroute = -100;
    /**
     * -1 means no fuse is armed.
     */
    private int fuse = -1;

    private Vec3 liftFrom = Vec3.ZERO;
    private float liftPitch;
    private float liftRoll;

    // Damage / obstacle handling
    private float health = 2.0f;
    private int stuckTicks;
    private int terminalFails;
    @Nullable private java.util.List<Vec3> detour;
    private int detourIdx;
    private int detourUntil;
    private int lastDetour = -100;

    // -- client-only visuals / sound --
    public float rotorSpeed;
    public float prevRotorSpeed;
    public float rotorAngle;
    public float prevRotorAngle;
    @Nullable public Object soundHandle;

    // Counters for tests: strike ticks and collisions during strikes.
    public static int testStrikeTicks;
    public static int testStrikeBumps;

    public SlaughterbotEntity(EntityType<? extends SlaughterbotEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(STATE, (byte) STATE_FLY);
        b.define(TARGET, -1);
        b.define(FEATURED, false);
    }

    public int getState() { return entityData.get(STATE); }
    private void setState(int s) { entityData.set(STATE, (byte) s); }
    public int getTargetId() { return entityData.get(TARGET); }
    public boolean isFeatured() { return entityData.get(FEATURED); }
    public void setFeatured(boolean v) { entityData.set(FEATURED, v); }
    public float getBattery() { return battery; }
    public float getBatteryFraction() { return battery / BATTERY; }
    public void setBattery(float battery) { this.battery = battery; }
    public int getIndex() { return index; }
    public Order getOrder() { return order; }
    @Nullable public LivingEntity getTarget() { return target; }
    @Nullable public BlockPos getBreachBlock() { return breachBlock; }
    public int getOrderTicks() { return orderTicks; }
    @Nullable public UUID getMissionId() { return missionId; }

    /** Unit vector along the hub's up axis, from yaw and tilt. */
    public Vec3 topDirection() {
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        float pitch = getXRot() * Mth.DEG_TO_RAD;
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        // Pitch 0 gives (0, 1, 0); pitch 90 lays the hub's top along the yaw heading.
        return new Vec3(0, Mth.cos(pitch), 0).add(fwd.scale(Mth.sin(pitch)));
    }

    /** Bring this bot online and send it climbing out of the hangar. */
    public void liftOff(Mission m, int index, BlockPos box, float fromPitch, float fromRoll) {
        this.missionId = m.id;
        this.index = index;
        this.order = Order.LIFT;
        this.liftFrom = position();
        this.liftPitch = fromPitch;
        this.liftRoll = fromRoll;
        // Station heights are staggered by index mod 4: indices 0 to 3 sit 0, 0.25, 0.5 and 0.75
        // above 1.6. Index 6 gets y + 2.1.
        this.goal = new Vec3(box.getX() + 0.5, box.getY() + 1.6 + (index % 4) * 0.25, box.getZ() + 0.5);
        this.orderTicks = 0;
        setState(STATE_LIFT);
    }

    /** Bring back a persisted bot. */
    public void rejoin(Mission m, int index, float battery) {
        this.missionId = m.id;
        this.index = index;
        this.battery = battery;
        hold(position(), CRUISE);
    }

    // -- order setters --

    public void hold(Vec3 at, double speed) {
        setOrder(Order.HOLD);
        this.goal = at;
        this.goalSpeed = speed;
    }

    public void followRoute(java.util.List<Vec3> points, double speed) {
        setOrder(Order.ROUTE);
        this.route = points;
        this.routeIdx = 0;
        this.goalSpeed = speed;
        // An empty route makes the current position the goal.
        this.goal = points.isEmpty() ? position() : points.get(points.size() - 1);
    }

    public void strike(LivingEntity t, java.util.List<Vec3> approach) {
        setOrder(Order.STRIKE);
        this.target = t;
        this.route = approach;
        this.routeIdx = 0;
        this.goalSpeed = MANOEUVRE;
        this.loiter = approach.isEmpty() ? position() : approach.get(approach.size() - 1);
        lastReroute = -100;
        entityData.set(TARGET, t.getId());
        terminalFails = 0;
    }

    public void breach(BlockPos block, Direction face, java.util.List<Vec3> approach) {
        this.attachedTicks = 0;
        setOrder(Order.BREACH);
        this.breachBlock = block;
        this.breachFace = face;
        this.route = approach;
        this.routeIdx = 0;
        this.goalSpeed = MANOEUVRE;
        this.breachRun = false;
        this.breachRunTicks = 0;
    }

    public void disrupt(Vec3 at, @Nullable LivingEntity near, java.util.List<Vec3> approach) {
        setOrder(Order.DISRUPT);
        this.goal = at;
        this.target = near;
        this.route = approach;
        this.routeIdx = 0;
        this.goalSpeed = MANOEUVRE;
    }

    public void selfDestruct(int delayTicks) {
        setOrder(Order.SELF_DESTRUCT);
        // A negative delay is treated as 0.
        this.fuse = Math.max(0, delayTicks);
    }

    private void setOrder(Order o) {
        this.order = o;
        this.orderTicks = 0;
        this.lastReroute = -100;
        this.stuckTicks = 0;
        if (o != Order.STRIKE) entityData.set(TARGET, -1);
        // FALLING is sticky. A new order never lifts a falling bot back into flight; otherwise the
        // state follows the order: STRIKE is TERMINAL, BREACH with attachedTicks above zero is
        // ATTACHED, and everything else is FLY.
        if (getState() != STATE_FALLING) {
            setState(o == Order.STRIKE ? STATE_TERMINAL
                : (o == Order.BREACH && attachedTicks > 0) ? STATE_ATTACHED : STATE_FLY);
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            clientTick();
            return;
        }
        ServerLevel level = (ServerLevel) level();
        Mission mission = this.missionId != null ? Missions.get(this.missionId) : null;
        if (mission == null && order != Order.DEAD && order != Order.SELF_DESTRUCT) {
            // The order check matters: selfDestruct re-arms the fuse, so calling it every tick
            // would keep pushing the blast back. A bot with no mission goes off 5 to 24 ticks
            // later.
            selfDestruct(5 + random.nextInt(20)); // mission is gone
        }
        // The clock runs before dispatch, so handlers see at least 1.
        orderTicks++;

        // Falling bypasses the orders, fly and drainBattery entirely.
        if (order == Order.DEAD || getState() == STATE_FALLING) {
            tickFalling(level);
            return;
        }

        Vec3 desired = switch (order) {
            case LIFT -> tickLift();
            case HOLD -> tickHold(level);
            case ROUTE -> tickRoute(level);
            case STRIKE -> tickStrike(level, mission);
            case BREACH -> tickBreach(level, mission);
            case DISRUPT -> tickDisrupt(level, mission);
            case SELF_DESTRUCT -> tickSelfDestruct(level, mission);
            default -> Vec3.ZERO;
        };
        if (isRemoved()) return; // exploded this tick

        if (getState() == STATE_ATTACHED) {
            setDeltaMovement(Vec3.ZERO); // clamped to the wall
        } else {
            fly(desired, mission);
        }
        drainBattery();
    }

    private void clientTick() {
        prevRotorSpeed = rotorSpeed;
        prevRotorAngle = rotorAngle;
        float want = getState() == STATE_FALLING ? 0
            : getState() == STATE_ATTACHED ? 0.55f : 1f;
        // Rotor speed eases 15% per tick toward 0 when falling, 0.55 when attached and 1 in
        // flight.
        rotorSpeed += (want - rotorSpeed) * 0.15f;
        rotorAngle += rotorSpeed * 97.0f;
        InterpolationHandler interp = getInterpolation();
        if (interp != null && interp.hasActiveInterpolation()) {
            interp.interpolate();
        } else {
            // Without an active interpolation, the client extrapolates from the synced velocity.
            setPos(position().add(getDeltaMovement()));
        }
        if (Slaughterbots.clientHooks != null) Slaughterbots.clientHooks.tickDrone(this);
    }

    // ------------------------------------------------------------- orders --

    /** LIFT: level the pitch, climb to station. Returns the desired velocity. */
    private Vec3 tickLift() {
        // Ease off the hangar's pitch (~10 ticks), climbing straight up at first.
        float t = Math.min(1f, orderTicks / 10f);
        // Smoothstep: out goes 0 to 1 over 10 ticks, 0.5 at tick 5, easing the pitch from
        // liftPitch to level.
        float out = t * t * (3f - 2f * t);
        setXRot(Mth.clamp(liftPitch * (1f - out), -89f, 89f));
        if (orderTicks < 6) {
            // For the first 6 ticks the climb is straight up at 0.06 to 0.16 per tick.
            return new Vec3(0, 0.06 + orderTicks * 0.02, 0);
        }
        Vec3 v = seek(goal, 0.45, 0.6);
        // Lift ends on arrival, after 60 ticks, or when stuck. The bot holds at the station only
        // if it actually got there.
        if (position().distanceTo(goal) < 0.35 || orderTicks > 60 || stuckTicks > 12) {
            hold(position().distanceTo(goal) < 0.35 ? goal : position(), CRUISE);
        }
        return v;
    }

    private Vec3 tickHold(ServerLevel level) {
        // First follow any detour MicroNav found around an obstacle blocking
        // the way to the station.
        if (detour != null) {
            if (detourIdx >= detour.size() || tickCount >= detourUntil) {
                detour = null; // expired or covered: go straight again
            } else {
                Vec3 p = detour.get(detourIdx);
                if (position().distanceTo(p) < 0.6) detourIdx++;
                if (detourIdx < detour.size()) return seek(detour.get(detourIdx), 0.55, 0.3);
                detour = null;
            }
        }
        // Detours need more than 12 stuck ticks, a 30-tick gap since the last one, and over a
        // block still to go, so crowding at the station itself never triggers one.
        if (stuckTicks > 12 && tickCount - lastDetour > 30 && position().distanceTo(goal) > 1.0) {
            lastDetour = tickCount;
            Vec3 centre = position().add(0, getBbHeight() / 2, 0);
            java.util.List<Vec3> d = MicroNav.escape(level, centre);
            if (!d.isEmpty()) {
                detour = d;
                detourIdx = 0;
                detourUntil = tickCount + 100; // then straight from wherever it lands
                stuckTicks = 0;
                return seek(d.get(0), 0.55, 0.3);
            }
        }
        return seek(goal, goalSpeed, 1.2);
    }

    public boolean isStuck() { return stuckTicks > 30; }

    private Vec3 tickRoute(ServerLevel level) {
        Vec3 v = alongRoute(level, 0.6, goalSpeed);
        return v != null ? v : seek(goal, goalSpeed, 0.8);
    }

    /**
     * Fly the current route one step.
     * Returns null when the route is done -- the caller takes `goal`.
     */
    @Nullable
    private Vec3 alongRoute(ServerLevel level, double reach, double speed) {
        if (route == null || routeIdx >= route.size()) return null;
        Vec3 wp = route.get(routeIdx);
        // Line-of-sight checks start from the body centre, not the feet.
        Vec3 centre = position().add(0, getBbHeight() / 2, 0);
        double d = position().distanceTo(wp);
        Vec3 after = routeIdx + 1 < route.size() ? route.get(routeIdx + 1) : null;
        // Finish the waypoint only when its follow-on is in view.
        boolean arrived = d < reach
            && (d < 0.25 || after == null || MicroNav.clear(level, centre, after));
        // Or the next point is nearer and visible: that waypoint is
        // already served, and flying back to it would orbit it.
        boolean short_ = !arrived && after != null && (orderTicks + getId()) % 10 == 0
            && position().distanceTo(after) < wp.distanceTo(after)
            && MicroNav.clear(level, centre, after);
        if (arrived || short_) {
            routeIdx++;
            if (routeIdx >= route.size()) return null;
            wp = route.get(routeIdx);
        }
        // stuck partway down the route: re-plan from here to its end
        if (stuckTicks > 8 && orderTicks - lastReroute > 15) {
            lastReroute = orderTicks;
            Vec3 end = route.get(route.size() - 1);
            MicroNav.Result r = MicroNav.plan(level, position(), end);
            if (r.reached() && !r.path().isEmpty()) {
                route = new java.util.ArrayList<>(r.path());
                // The planned path's final point is replaced with the exact route end. When the
                // plan fails, the old route is kept.
                route.set(route.size() - 1, end);
                routeIdx = 0;
                stuckTicks = 0;
                wp = route.get(0);
            }
        }
        // Ease into waypoints that turn: brake to a speed the turn can actually
        // carry instead of barrelling in at cruise and swinging wide.
        Vec3 next = routeIdx + 1 < route.size() ? route.get(routeIdx + 1) : null;
        return next == null ? seek(wp, speed, 0.3) : seekCorner(wp, next, speed);
    }

    /**
     * Fly toward `wp`, slowing only as much as the turn onto `next` needs.
     */
    private Vec3 seekCorner(Vec3 wp, Vec3 next, double speed) {
        Vec3 d = wp.subtract(position());
        double len = d.length();
        if (len < 1e-4) return Vec3.ZERO;
        Vec3 out = next.subtract(wp);
        double ol = out.length();
        double fly = speed;
        if (ol > 1e-4) {
            double cos = d.dot(out) / (len * ol); // 1 = straight run
            // On a straight run fly the full speed; only bends are slowed.
            fly = speed * (cos > 0.97 ? 1.0
                : Mth.clamp(0.85 * (cos + 1) / 2, 0.15, 1.0));
        }
        // Braking curve v = sqrt(fly² + 2·0.14·(len − 0.3))·0.95, capped at speed. With speed 0.55
        // and a right-angle turn (cos 0), fly = 0.55·0.425 ≈ 0.234. At len 1.3 that gives about
        // 0.55; at len 0.3 it drops to about 0.22.
        double v = Math.min(speed, Math.sqrt(fly * fly + 2 * 0.14 * Math.max(0, len - 0.3)) * 0.95);
        return d.scale(v / len);
    }

    /** Distance still to fly: the rest of the route, plus the way to the target's eyes. */
    public double flightLeft() {
        Vec3 at = position();
        double d = 0;
        if (route != null) {
            for (int i = routeIdx; i < route.size(); i++) {
                d += at.distanceTo(route.get(i));
                at = route.get(i);
            }
        }
        if (target != null) d += at.distanceTo(target.getEyePosition());
        return d;
    }

    private Vec3 tickStrike(ServerLevel level, @Nullable Mission mission) {
        // hard 20s cutoff: break off
        if (mission != null && orderTicks > 400 && target != null) {
            mission.onStrikeLost(this);
            return Vec3.ZERO;
        }
        // This also covers a target that has changed dimension.
        if (target == null || !target.isAlive() || target.isRemoved()
                || target.level() != level()) {
            if (mission != null) mission.onStrikeLost(this);
            else selfDestruct(4);
            return Vec3.ZERO;
        }

        // Not cleared to strike yet: finish the approach, then wait at the
        // loiter point with the nose on the target. The order clock is capped
        // so waiting does not run into the cutoff.
        if (mission != null && !mission.mayStrike(this)) {
            orderTicks = Math.min(orderTicks, 160);
            Vec3 p = alongRoute(level, 0.7, MANOEUVRE);
            if (p != null) {
                aimAlong();
                return p;
            }
            Vec3 station = loiter != null ? loiter : position();
            aimAt(target.getEyePosition());
            stuckTicks = 0; // holding station at a gate is not being stuck
            return seek(station, MANOEUVRE, 0.6);
        }

        Vec3 p = alongRoute(level, 0.7, MANOEUVRE);
        if (p != null) { // still making the approach
            aimAlong();
            return p;
        }

        Vec3 aim = strikePoint(target);
        // Lines of sight start from the body centre.
        Vec3 torso = position().add(0, getBbHeight() / 2, 0);
        // lead the target by its horizontal velocity over the flight time
        Vec3 tv = target.getDeltaMovement();
        // The lead time is the flight time in ticks at TERMINAL speed, capped at 10. From 6 blocks
        // out that is about 5.7 ticks, so a target moving 0.2 per tick along x is met about 1.14
        // ahead.
        double lead = Math.min(10, aim.distanceTo(torso) / TERMINAL);
        Vec3 met = aim.add(tv.x * lead, 0, tv.z * lead);
        // something between the bot and the face: re-plan around it
        // (15-tick cooldown) and fly that route.
        if (!MicroNav.clear(level, torso, aim)) {
            if (orderTicks - lastReroute > 15) {
                lastReroute = orderTicks;
                MicroNav.Result r = MicroNav.plan(level, torso, target.getEyePosition());
                if (r.reached() && !r.path().isEmpty()) {
                    route = new java.util.ArrayList<>(r.path());
                    // Once this route runs out, alongRoute returns null and the terminal code
                    // below takes over toward the strike point. A one-point plan becomes empty
                    // here and hands over at once.
                    route.remove(route.size() - 1); // drop the end point at the eyes
                    routeIdx = 0;
                }
            }
            Vec3 around = alongRoute(level, 0.5, MANOEUVRE);
            if (around != null) {
                aimAt(aim);
                return around;
            }
            // no way around: fly the line and let stuckTicks find out
        }

        // Pressed against terrain for 0.5s: plan to the target's eyes and fly
        // the fresh route.
        if (stuckTicks > 10 && orderTicks - lastReroute > 15) {
            lastReroute = orderTicks;
            MicroNav.Result r = MicroNav.plan(level, torso, target.getEyePosition());
            // This needs more than one point, so at least one is left after the removal for
            // route.get(0).
            if (r.reached() && r.path().size() > 1) {
                route = new java.util.ArrayList<>(r.path());
                route.remove(route.size() - 1);
                routeIdx = 0;
                stuckTicks = 0;
                aimAt(aim); // strike at the face the moment the way opens
                return seek(route.get(0), MANOEUVRE, 0.3);
            }
            // no route and stuck: after two failures give the strike up.
            if (++terminalFails >= 2) {
                if (mission != null) mission.onStrikeLost(this);
                else selfDestruct(4);
                return Vec3.ZERO;
            }
        }

        Vec3 to = met.subtract(position());
        double d = to.length();
        aimAt(met);
        // Contact is either the torso within 0.36 of the strike point, or overlapping (inflated)
        // boxes with the torso within 0.75 of the eyes.
        if (torso.distanceTo(aim) < 0.36
                || (getBoundingBox().inflate(0.12).intersects(target.getBoundingBox().inflate(0.02))
                    && torso.distanceTo(target.getEyePosition()) < 0.75)) {
            // Contact: detonate at the face point.
            if (mission != null) mission.onImpact(this, target, aim);
            else Blasts.kill(level, this, target, aim, null);
            return Vec3.ZERO;
        }
        // Far out: line up in front of the target's face first, when both legs
        // are clear; otherwise fly straight at it.
        if (d > 4.5) {
            Vec3 face = faceDir(target);
            // The guide point sits 3 blocks out in front of the face, so the final leg comes in
            // head-on.
            Vec3 guide = met.add(face.scale(3));
            if (MicroNav.clear(level, torso, guide) && MicroNav.clear(level, guide, met)) {
                return seek(guide, TERMINAL, 0.6);
            }
            return to.normalize().scale(TERMINAL);
        }
        // ramp: slow down as it closes in
        return to.normalize().scale(Math.min(TERMINAL, 0.35 + d * 0.3));
    }

    private Vec3 tickBreach(ServerLevel level, @Nullable Mission mission) {
        if (breachBlock == null || breachFace == null) {
            selfDestruct(2);
            return Vec3.ZERO;
        }
        // A block that no longer collides counts as opened. This returns zero every tick until the
        // mission gives a new order.
        if (level.getBlockState(breachBlock).getCollisionShape(level, breachBlock).isEmpty()) {
            if (mission != null) mission.onBreachOpened(this, breachBlock);
            return Vec3.ZERO;
        }
        // wall is the centre of the breach face; attachTo sits 0.075 further out along the normal.
        Vec3 wall = Vec3.atCenterOf(breachBlock).add(Vec3.atLowerCornerOf(breachFace.getUnitVec3i()).scale(0.5));
        Vec3 attachTo = wall.add(Vec3.atLowerCornerOf(breachFace.getUnitVec3i()).scale(0.075));

        if (getState() == STATE_ATTACHED) {
            // sit against the wall on the breach block, then blow
            attachedTicks++;
            // Entity position is the bottom of the box, so the centre is pinned on attachTo by
            // lowering it half a height.
            setPos(attachTo.x, attachTo.y - getBbHeight() / 2, attachTo.z);
            if (attachedTicks >= 14) {
                if (mission != null) mission.onBreachBlown(this, breachBlock);
                Blasts.breach(level, this, breachBlock, wall);
            }
            return Vec3.ZERO;
        }
        // approach point in front of the face
        Vec3 out = Vec3.atLowerCornerOf(breachFace.getUnitVec3i());
        Vec3 node = wall.add(out.scale(1.2));
        // where to wait when not cleared: 3.2 out from the face, a little up
        Vec3 standOff = wall.add(out.scale(3.2)).add(0, 0.4, 0);
        Vec3 centre = position().add(0, getBbHeight() / 2, 0); // body centre
        // distance in front of the face, and sideways offset from its centre
        double pg = centre.subtract(wall).dot(out);
        double lat = centre.subtract(wall).subtract(out.scale(pg)).length();
        if (!breachRun) {
            boolean go = mission == null || mission.mayBreach(this);
            boolean front = pg > 0.05 && pg < 3.6 && lat < 1.6;
            // Only start the run from close in front of the face.
            if (go && front && pg < 1.6 && lat < 0.6) {
                breachRun = true;
                breachRunTicks = 0; // the timeout clocks the terminal drive
            } else if (!go && front) {
                // not cleared but in front: hold 0.9-3.2 out from the face
                pg = Mth.clamp(pg, 0.9, 3.2);
                // This moves only along the face normal, to the clamped distance, and keeps the
                // sideways offset. For example, at pg 0.5 the point is pushed 0.4 further out, to
                // 0.9.
                Vec3 to = centre.add(out.scale(pg - Vec3.atLowerCornerOf(breachFace.getUnitVec3i()).dot(centre.subtract(wall))));
                return waitToBreach(to, wall);
            } else {
                // finish the approach route first
                Vec3 p = alongRoute(level, 0.7, MANOEUVRE);
                if (p != null) {
                    aimAlong();
                    return p;
                }
                if (!go) return waitToBreach(standOff, wall);
                // The bot gets 200 order ticks to reach the node; after that the run starts from
                // wherever it is.
                if (centre.distanceTo(node) > 0.5 && orderTicks < 200) {
                    return seek(node.subtract(0, getBbHeight() / 2, 0), MANOEUVRE, 0.4);
                }
                breachRun = true;
                breachRunTicks = 0;
            }
        }
        // terminal drive into the face
        breachRunTicks++;
        aimAt(wall);
        // contact, a jam against the wall or arrival ends the run; the tick
        // limits bound a press that gets none of them
        double gap = centre.subtract(wall).dot(out);
        double lateral = centre.subtract(wall).subtract(out.scale(gap)).length();
        boolean done = gap < getBbWidth() / 2 + 0.12 && lateral < 0.6;
        boolean wallJam = (horizontalCollision || verticalCollision) && gap < 0.7;
        // The press ends after 30 run ticks or once orderTicks passes 260. waitToBreach caps the
        // clock at 100, so waiting never uses up that budget.
        if (!done && !wallJam && centre.distanceTo(attachTo) >= 0.15 && breachRunTicks <= 30 && orderTicks <= 260) {
            Vec3 d = attachTo.subtract(centre);
            double len = d.length();
            if (len < 1e-4) return Vec3.ZERO;
            // Closing speed is 0.6 of the remaining distance, kept between 0.14 and 0.3. At 0.4
            // away that is 0.24.
            return d.scale(Math.min(0.3, Math.max(0.14, len * 0.6)) / len);
        }
        // Starting at 1 means the ATTACHED branch counts on from here to the blast at 14.
        attachedTicks = 1;
        setState(STATE_ATTACHED);
        level.playSound(null, getX(), getY(), getZ(),
            net.solvatro.drones.registry.ModSounds.SLAUGHTERBOT_ATTACH,
            net.minecraft.sounds.SoundSource.HOSTILE, 0.7f, 1.0f);
        return Vec3.ZERO;
    }

    /** Hold at `to` until cleared to breach, nose on the wall. */
    private Vec3 waitToBreach(Vec3 to, Vec3 wall) {
        aimAt(wall);
        orderTicks = Math.min(orderTicks, 100); // waiting does not run the order's clock out
        return seek(to.subtract(0, getBbHeight() / 2, 0), MANOEUVRE, 0.6);
    }

    private Vec3 tickDisrupt(ServerLevel level, @Nullable Mission mission) {
        Vec3 p = alongRoute(level, 0.7, MANOEUVRE);
        if (p != null) { // still flying the approach
            aimAlong();
            return p;
        }
        // While the target lives, goal is an offset from its eyes; otherwise goal is a fixed world
        // point.
        Vec3 at = (target != null && target.isAlive()) ? target.getEyePosition().add(goal) : goal;
        if (target != null && target.isAlive()) aimAt(target.getEyePosition());
        if (position().distanceTo(at) < 0.6 || orderTicks > 160) {
            // arrived or out of time: go off here
            Blasts.disrupt(level, this, position().add(0, getBbHeight() / 2, 0), mission);
            return Vec3.ZERO;
        }
        return seek(at, TERMINAL, 0.5);
    }

    private Vec3 tickSelfDestruct(ServerLevel level, @Nullable Mission mission) {
        // The fuse is decremented before it is tested. A delay of 4 blows on the 4th tick, and a
        // delay of 0 blows on the first.
        fuse--;
        if (fuse <= 0) {
            Blasts.selfDestruct(level, this, mission);
            return Vec3.ZERO;
        }
        return getDeltaMovement().scale(0.6); // bleed speed, then pop
    }

    private void tickFalling(ServerLevel level) {
        setState(STATE_FALLING);
        // engines gone: gravity and drag all the way down
        Vec3 v = getDeltaMovement();
        // Gravity 0.06 per tick with 2% vertical and 8% horizontal drag.
        v = new Vec3(v.x * 0.92, (v.y - 0.06) * 0.98, v.z * 0.92);
        move(MoverType.SELF, v);
        setDeltaMovement(v);
        setXRot(Mth.clamp(getXRot() + 9.0f, -89.0f, 89.0f)); // nosing over
        if (onGround() || isInWater()) {
            // attachedTicks counts ticks at rest; the bot self-destructs after 30.
            attachedTicks++; // reused as a timer on the ground
            if (attachedTicks > 30) Blasts.selfDestruct(level, this,
                    missionId != null ? Missions.get(missionId) : null);
        }
    }

    // ------------------------------------------------------------- flight --

    /** Proportional controller with a braking term (v = sqrt(2·a·d)). */
    private Vec3 seek(Vec3 to, double maxSpeed, double brakeRange) {
        Vec3 d = to.subtract(position());
        double len = d.length();
        if (len < 1e-4) return Vec3.ZERO;
        // v = sqrt(2·ACCEL·(len − 0.05))·0.9 + 0.02. At len 1.05 that is about 0.50. The +0.02
        // keeps a creep right up to the point, and inside brakeRange the speed is further capped
        // at half the remaining distance.
        double v = Math.min(maxSpeed, Math.sqrt(2 * ACCEL * Math.max(0, len - 0.05)) * 0.9 + 0.02);
        if (len < brakeRange) v = Math.min(v, len * 0.5);
        return d.scale(v / len);
    }

    private void fly(Vec3 desired, @Nullable Mission mission) {
        Vec3 v = getDeltaMovement();
        // Precise runs (strike, breach, lift) ignore swarm separation so they are not pushed off
        // their line.
        if (mission != null && order != Order.STRIKE && order != Order.BREACH && getState() != STATE_LIFT) {
            desired = desired.add(mission.separation(this));
        }
        Vec3 dv = desired.subtract(v);
        // strikes steer harder than other orders
        double max = order == Order.STRIKE ? 1.6 * ACCEL : ACCEL;
        if (dv.length() > max) dv = dv.normalize().scale(max);
        v = v.add(dv);

        // Break fragile blocks in the flight path on active runs.
        if ((order == Order.STRIKE || order == Order.DISRUPT || order == Order.ROUTE || order == Order.BREACH)
                && v.lengthSqr() > 1e-4 && level() instanceof ServerLevel sl) {
            // Blocks in next tick's swept box are destroyed without drops.
            net.minecraft.world.phys.AABB next = getBoundingBox().move(v).inflate(0.03);
            for (BlockPos bp : BlockPos.betweenClosed(
                    BlockPos.containing(next.minX, next.minY, next.minZ),
                    BlockPos.containing(next.maxX, next.maxY, next.maxZ))) {
                if (MicroNav.fragile(sl.getBlockState(bp))) {
                    sl.destroyBlock(bp.immutable(), false, this);
                }
            }
        }

        Vec3 before = position();
        move(MoverType.SELF, v);
        Vec3 moved = position().subtract(before);
        // Counters for tests: ticks spent striking and collisions during them.
        if (order == Order.STRIKE) {
            testStrikeTicks++;
            if (horizontalCollision || verticalCollision) testStrikeBumps++;
        }
        // Stuck ticks count only while pushing above 0.06 per tick and getting under 35% of it.
        // They decay by 2 otherwise, so brief scrapes never build up to a reroute.
        if ((horizontalCollision || verticalCollision) && v.length() > 0.06
                && moved.length() < v.length() * 0.35) {
            stuckTicks++; // pressed into geometry
        } else {
            stuckTicks = Math.max(0, stuckTicks - 2);
        }
        // keep sliding along whatever we brushed
        if (horizontalCollision || verticalCollision) {
            // Each axis the move blocked takes the distance actually moved, and the free axes keep
            // the commanded velocity. Speed into the wall is dropped while sliding along it
            // survives.
            v = new Vec3(
                Math.abs(moved.x - v.x) > 1e-4 ? moved.x : v.x,
                Math.abs(moved.y - v.y) > 1e-4 ? moved.y : v.y,
                Math.abs(moved.z - v.z) > 1e-4 ? moved.z : v.z);
        }
        setDeltaMovement(v);
        // leaf particles while flying through leaves
        if (tickCount % 3 == 0) {
            BlockPos at = BlockPos.containing(position().add(0, getBbHeight() / 2, 0));
            net.minecraft.world.level.block.state.BlockState s = level().getBlockState(at);
            if (s.is(net.minecraft.tags.BlockTags.LEAVES) && level() instanceof ServerLevel sl) {
                sl.sendParticles(
                    new net.minecraft.core.particles.BlockParticleOption(
                        net.minecraft.core.particles.ParticleTypes.BLOCK, s),
                    getX(), getY() + 0.05, getZ(), 2, 0.12, 0.08, 0.12, 0.02);
            }
        }

        if (order != Order.STRIKE && order != Order.BREACH && order != Order.DISRUPT && order != Order.LIFT) {
            // the remaining orders point the nose along the flight path
            aimAlong();
        }
    }

    private void aimAlong() {
        Vec3 v = getDeltaMovement();
        double h = v.horizontalDistance();
        if (h > 0.02) {
            setYRot((float) (Mth.atan2(-v.x, v.z) * Mth.RAD_TO_DEG));
        }
        // Nose-down tilt scales with horizontal speed up to 48° at CRUISE, so 0.8 gives 24°,
        // reached 30% per tick.
        float pitch = (float) Math.min(48, h / CRUISE * 48);
        setXRot(getXRot() + (pitch - getXRot()) * 0.3f);
    }

    /** Swivel the nose toward a point. */
    private void aimAt(Vec3 p) {
        Vec3 c = position().add(0, getBbHeight() / 2, 0);
        Vec3 d = p.subtract(c);
        double h = d.horizontalDistance();
        if (h > 1e-3) setYRot((float) (Mth.atan2(-d.x, d.z) * Mth.RAD_TO_DEG));
        // atan2(h, y) measures tilt from straight up, as topDirection expects: 0 for a point
        // overhead, 90 for one level with the hub. The clamp to 89 keeps the hub from tipping past
        // horizontal toward points below it.
        float pitch = (float) (Mth.atan2(h, d.y) * Mth.RAD_TO_DEG);
        pitch = Mth.clamp(pitch, 0, 89);
        setXRot(getXRot() + (pitch - getXRot()) * 0.45f);
    }

    private void drainBattery() {
        // draw scales with speed: hover sips, full draw at cruise,
        // attached sips gently
        double speed = getDeltaMovement().length();
        // Draw runs from 0.72 at a hover to 1.0 at CRUISE and above. At speed 0.8 the ratio is
        // 0.5, so the draw is 0.72 + 0.28·0.25 = 0.79. At full draw BATTERY lasts 6000 ticks.
        float draw = (float) (0.72 + 0.28 * Math.min(1.0, (speed / CRUISE) * (speed / CRUISE)));
        if (getState() == STATE_ATTACHED) draw = 0.3f;
        battery -= draw;
        if (battery <= 0) {
            battery = 0;
            order = Order.DEAD;
            attachedTicks = 0;
            setState(STATE_FALLING);
            Mission m = missionId != null ? Missions.get(missionId) : null;
            if (m != null) m.onBatteryDead(this);
        }
    }

    // ------------------------------------------------------------ geometry --

    /** Aim point on the target's face: just in front of the eyes. */
    public static Vec3 strikePoint(LivingEntity t) {
        Vec3 eye = t.getEyePosition();
        // A 0.6-wide target gives a depth of 0.3 + 0.02 = 0.32.
        double depth = Math.min(0.32, t.getBbWidth() * 0.5) + 0.02;
        return eye.add(faceDir(t).scale(depth));
    }

    /** Horizontal unit vector out the target's face, from its head yaw. */
    public static Vec3 faceDir(LivingEntity t) {
        float yaw = t.getYHeadRot() * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
    }

    // ----------------------------------------------------------- entity misc --

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // A hit that leaves health above zero still returns true.
        if (isRemoved() || isInvulnerableToBase(source)) return false;
        health -= amount;
        if (health <= 0) {
            // 60% of kills blow up on the spot; the rest fall and report through onBatteryDead.
            if (random.nextFloat() < 0.6f) {
                Blasts.selfDestruct(level, this, missionId != null ? Missions.get(missionId) : null);
            } else {
                order = Order.DEAD; // disabled: falls
                setState(STATE_FALLING);
                Mission m = missionId != null ? Missions.get(missionId) : null;
                if (m != null) m.onBatteryDead(this);
            }
        }
        return true;
    }

    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean canBeHitByProjectile() { return true; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean shouldRenderAtSqrDistance(double distance) { return distance < 160.0 * 160.0; }
    @Override protected InterpolationHandler createInterpolationHandler() {
        // Clients interpolate over 2 steps; the server does none.
        return level().isClientSide() ? LinearInterpolationHandler.create(this, 2) : InterpolationHandler.NO_OP;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput nbt) {
        // Only mission, battery and index are persisted; orders, routes and targets are not.
        missionId = nbt.read("Mission", UUIDUtil.CODEC).orElse(null);
        battery = nbt.getFloatOr("Battery", BATTERY); // missing: full battery
        index = nbt.getIntOr("Index", 0);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput nbt) {
        if (missionId != null) nbt.store("Mission", UUIDUtil.CODEC, missionId);
        nbt.putFloat("Battery", battery);
        nbt.putInt("Index", index);
    }
}
