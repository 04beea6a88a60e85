/*
 * Coordinates a squad of drones that share one owner: one leader and its wingmen, each wingman
 * flown to a slot position and given a target to shoot. The static MEMBERSHIP map links each drone
 * to at most one coordinator. form and changeLeader update that map and the roster. tick runs each
 * server tick: it drops wingmen that are gone or off wingman duty, refreshes the designated
 * target, and re-plans every ten ticks. It then gives each wingman a dock, landing or flight order
 * that mirrors the leader's status. Planning picks a tactic from the target's traits, builds
 * attack and formation slots, and hands each slot to the nearest unassigned wingman, lifted clear
 * of ground and blocks.
 */
package net.solvatro.drones.drone.swarm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.solvatro.drones.drone.AbstractDroneEntity;
import net.solvatro.drones.drone.DroneRegistry;
import net.solvatro.drones.drone.DroneStatus;
import net.solvatro.drones.drone.DroneTask;
import net.solvatro.drones.drone.ai.Navigator;
import net.solvatro.drones.drone.ai.TargetSelector;

import org.jetbrains.annotations.Nullable;

/**
 * A squad of drones under one leader, acting as one: combat formations, shared target, and a
 * tactic chosen by what they're facing.
 *
 * <p>If the leader docks or lands, the whole swarm settles with it and re-forms when it flies
 * again. Threat search and slot planning are done once for the swarm; wingmen just follow their
 * assigned slot positions.
 *
 * <p>Lifecycle: {@link #form} to create, {@link #changeLeader} on leader swap,
 * {@link #dissolve} to break up, and the per-tick {@link #tick}.
 */
public final class SwarmCoordinator {
    /** Max leader↔wingman distance for (re)joining. */
    public static final double JOIN_RANGE = 96.0;

    /**
     * Shared across every swarm in this process. form calls forget on each wingman before
     * registering it, so a drone listed here belongs to one coordinator at a time.
     */
    private static final Map<UUID, SwarmCoordinator> MEMBERSHIP = new HashMap<>();

    /**
     * Compared by UUID in findThreat, so mobs targeting the owner count as threats even when the
     * owner is not loaded.
     */
    private final UUID owner;
    private AbstractDroneEntity leader;
    /**
     * Insertion order makes plan's member list stable, and nearest keeps the first of equally
     * distant drones, so slot assignment is repeatable.
     */
    private final Map<UUID, AbstractDroneEntity> wingmen = new LinkedHashMap<>();
    /** Every drone assigned at formation, the leader included; a former leader may rejoin as a
     * wingman only if it is in here. */
    private final Set<UUID> members = new HashSet<>();
    /**
     * Absolute world positions, rebuilt on every plan; tick falls back to two blocks above the
     * leader for a wingman without an entry.
     */
    private final Map<UUID, Vec3> slots = new HashMap<>();
    /**
     * A wingman missing from this map is treated as ESCORT by tick.
     */
    private final Map<UUID, Role> roles = new HashMap<>();

    private @Nullable LivingEntity designated;
    /**
     * Reset to 80 on each refresh and counted down once per tick in updateDesignatedTarget.
     */
    private int designatedTicks;

    private Tactic tactic = Tactic.FORMATION;
    /**
     * Counts down once per tick; setting it to 0 makes the next tick re-plan.
     */
    private int planTimer;
    private Vec3 lastTargetPos;
    private double targetSpeed;
    /**
     * Starts true so the first consumeChanged call reports the new swarm.
     */
    private boolean changed = true;

    private enum Role { ENGAGE, ESCORT }

    public enum Tactic {
        FORMATION, LINE_ABREAST, PINCER, ENCIRCLE, VERTICAL_SPLIT, SPREAD, STANDOFF;

        /**
         * For example, PINCER gives "swarm.drones.tactic.pincer".
         */
        public String translationKey() {
            return "swarm.drones.tactic." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * check tests the reasons in a fixed order and returns the first one that fails, so only one
     * reason is reported at a time.
     */
    public enum JoinCheck {
        OK, LEADER, TOO_FAR, LOW_BATTERY, DOCKING, OFFLINE, OTHER_DIMENSION;

        public String translationKey() {
            return "screen.drones.swarm.reason." + name().toLowerCase(Locale.ROOT);
        }
    }

    private SwarmCoordinator(UUID owner, AbstractDroneEntity leader) {
        this.owner = owner;
        this.leader = leader;
    }

    /** Form a swarm from explicit membership picks. Null if nobody could join. */
    public static @Nullable SwarmCoordinator form(AbstractDroneEntity leader, Collection<UUID> picked) {
        UUID owner = leader.getOwnerUuid();
        // There is no swarm for an ownerless leader, or off the server side.
        if (owner == null || !(leader.level() instanceof ServerLevel world)) return null;
        SwarmCoordinator coordinator = new SwarmCoordinator(owner, leader);
        DroneRegistry registry = DroneRegistry.get(world.getServer());
        for (UUID id : picked) {
            DroneRegistry.Record r = registry.get(id);
            // Skips unknown records, drones of other owners, and ids repeated in picked.
            if (r == null || !owner.equals(r.owner) || coordinator.wingmen.containsKey(id)) continue;
            Entity e = world.getEntity(id);
            // Unloaded drones get no entity here and are skipped, as is any drone check rejects.
            if (!(e instanceof AbstractDroneEntity d) || check(leader, r, d) != JoinCheck.OK) continue;
            forget(d);
            coordinator.wingmen.put(d.getUUID(), d);
            MEMBERSHIP.put(d.getUUID(), coordinator);
            d.commandWingman();
        }
        // The leader is only registered and flagged once at least one wingman has joined, so a
        // failed form leaves the leader untouched.
        if (coordinator.wingmen.isEmpty()) return null;
        // Filled after the loop, so it holds only the drones that actually joined.
        coordinator.members.add(leader.getUUID());
        coordinator.members.addAll(coordinator.wingmen.keySet());
        MEMBERSHIP.put(leader.getUUID(), coordinator);
        leader.setSwarmLeaderFlag(true);
        // Slots exist right after forming; planTimer is still 0, so the first tick re-plans again.
        coordinator.plan();
        return coordinator;
    }

    /** Why a drone can or can't join {@code leader}'s swarm.
     * {@code d} may be null for an unloaded drone, in which case the registry position is used
     * for the range check and the drone is reported as offline. */
    public static JoinCheck check(AbstractDroneEntity leader, DroneRegistry.Record r, @Nullable AbstractDroneEntity d) {
        // The leader is tested first, so it reports LEADER even when other tests would fail.
        if (r.droneId.equals(leader.getUUID())) return JoinCheck.LEADER;
        if (!r.dimension.equals(leader.level().dimension())) return JoinCheck.OTHER_DIMENSION;
        Vec3 pos = d != null ? d.position() : r.pos;
        // Uses the live position when the drone is loaded; compares squared distances, so the
        // limit is 96² = 9216.
        if (pos.distanceToSqr(leader.position()) > JOIN_RANGE * JOIN_RANGE) return JoinCheck.TOO_FAR;
        if (d == null || !d.isAlive() || !d.isLinkable() || d.getTask() == DroneTask.PILOTED) return JoinCheck.OFFLINE;
        if (d.getTask() == DroneTask.RETURN_TO_DOCK) return JoinCheck.DOCKING;
        if (d.getChargeFraction() < 0.15f) return JoinCheck.LOW_BATTERY;
        // A docked drone needs more than 30% charge, while a flying one needs only 15%. At 0.25, a
        // docked drone gets LOW_BATTERY and a flying one gets OK.
        if (d.getStatus() == DroneStatus.DOCKED && d.getChargeFraction() <= 0.30f) return JoinCheck.LOW_BATTERY;
        return JoinCheck.OK;
    }

    private static boolean canJoin(AbstractDroneEntity leader, AbstractDroneEntity d) {
        // Returns false off the server or when the drone has no registry record.
        DroneRegistry.Record r = leader.level() instanceof ServerLevel w
                ? DroneRegistry.get(w.getServer()).get(d.getUUID()) : null;
        return r != null && check(leader, r, d) == JoinCheck.OK;
    }

    public boolean isMember(AbstractDroneEntity d) {
        // members is never pruned, so a drone that has dropped out still counts here.
        return d == leader || members.contains(d.getUUID()) || wingmen.containsKey(d.getUUID());
    }

    public boolean isLedBy(@Nullable AbstractDroneEntity d) { return d != null && d == leader; }

    /**
     * A read-only live view: it reflects later roster changes.
     */
    public Set<UUID> wingmenIds() { return Collections.unmodifiableSet(wingmen.keySet()); }

    /**
     * For a leader, only its MEMBERSHIP entry is removed; the leader field is unchanged.
     */
    public static void forget(AbstractDroneEntity drone) {
        SwarmCoordinator s = MEMBERSHIP.remove(drone.getUUID());
        if (s != null) {
            s.wingmen.remove(drone.getUUID());
            s.slots.remove(drone.getUUID());
            s.roles.remove(drone.getUUID());
            s.changed = true;
        }
    }

    /**
     * Counts the leader plus current wingmen.
     */
    public int size() { return wingmen.size() + 1; }

    public Tactic tactic() { return tactic; }

    /**
     * Reports true once after any roster, tactic or target change, then clears the flag.
     */
    public boolean consumeChanged() {
        boolean c = changed;
        changed = false;
        return c;
    }

    public void changeLeader(AbstractDroneEntity newLeader) {
        // Re-asserting the current leader only restores its registration and flag; the roster is
        // unchanged.
        if (newLeader == leader) {
            MEMBERSHIP.put(leader.getUUID(), this);
            leader.setSwarmLeaderFlag(true);
            changed = true;
            return;
        }
        AbstractDroneEntity old = leader;
        old.setSwarmLeaderFlag(false);
        // The new leader leaves the wingman roster. Its old slot and role entries remain until the
        // forced re-plan clears them.
        wingmen.remove(newLeader.getUUID());
        leader = newLeader;
        MEMBERSHIP.put(newLeader.getUUID(), this);
        newLeader.setSwarmLeaderFlag(true);
        // The old leader comes back as a wingman only if it was an original member, is alive and
        // passes check against the new leader. Otherwise it is unregistered.
        if (members.contains(old.getUUID()) && old.isAlive() && canJoin(newLeader, old)) {
            wingmen.put(old.getUUID(), old);
            MEMBERSHIP.put(old.getUUID(), this);
            old.commandWingman();
        } else {
            MEMBERSHIP.remove(old.getUUID());
        }
        changed = true;
        // Forces a re-plan on the next tick around the new leader.
        planTimer = 0;
    }

    public void dissolve() {
        for (AbstractDroneEntity d : wingmen.values()) {
            MEMBERSHIP.remove(d.getUUID());
            // Only drones still on wingman duty are told to hold; drones doing other tasks are
            // left as they are. members, slots and roles are not cleared.
            if (d.isAlive() && d.getTask() == DroneTask.WINGMAN) d.commandHold();
        }
        wingmen.clear();
        MEMBERSHIP.remove(leader.getUUID());
        leader.setSwarmLeaderFlag(false);
    }

    /** False once the leader is gone or no wingmen remain — the caller should drop the swarm. */
    public boolean tick() {
        if (!leader.isAlive() || leader.isRemoved()) return false;
        for (Iterator<AbstractDroneEntity> it = wingmen.values().iterator(); it.hasNext(); ) {
            AbstractDroneEntity d = it.next();
            // A drone doing a wing dock keeps its place even though its task is not WINGMAN.
            if (!d.isAlive() || d.isRemoved()
                    || (d.getTask() != DroneTask.WINGMAN && !d.isWingDocking())) {
                it.remove();
                MEMBERSHIP.remove(d.getUUID());
                slots.remove(d.getUUID());
                roles.remove(d.getUUID());
                changed = true;
            }
        }
        if (wingmen.isEmpty()) return false;

        updateDesignatedTarget();
        // Re-plans every 10 ticks, or on the very next tick after any reset of planTimer to 0.
        if (--planTimer <= 0) {
            planTimer = 10;
            plan();
        }

        // The threat scan runs only when no target is designated.
        LivingEntity defend = designated == null ? findThreat() : null;
        boolean docked = leader.getStatus() == DroneStatus.DOCKED;
        // DOCKED also counts as down, so it is checked first. Any other non-flying status sends
        // wingmen to land.
        boolean down = leader.getStatus() != DroneStatus.FLYING;
        for (AbstractDroneEntity d : wingmen.values()) {
            Vec3 slot = slots.getOrDefault(d.getUUID(), leader.position().add(0, 2, 0));
            if (docked) {
                d.assignWingDock(slot); // swarm docks as one: everyone follows the leader in
            } else if (down) {
                d.assignWingLanding(slot);
            } else {
                if (d.isWingDocking()) d.commandWingman(); // launch order cancels the dock
                Role role = roles.getOrDefault(d.getUUID(), Role.ESCORT);
                // Only engagers shoot a designated target; without one, everyone defends
                // against the nearest threat.
                LivingEntity shoot = designated != null ? (role == Role.ENGAGE ? designated : null) : defend;
                d.assignWing(slot, shoot, leader.getYRot());
            }
        }
        return true;
    }

    /** Holding the trigger on an entity, or the leader's auto-target lock, designates the
     * swarm's target for 80 ticks. */
    private void updateDesignatedTarget() {
        // Aiming at the same entity again only refreshes the countdown; a new entity marks a
        // change and forces a re-plan.
        if (leader.isTriggerHeld()) {
            LivingEntity aimed = crosshairEntity();
            if (aimed != null) {
                if (aimed != designated) {
                    changed = true;
                    planTimer = 0;
                }
                designated = aimed;
                designatedTicks = 80;
            }
        }
        // Runs after the trigger check, so an active auto-target lock overrides a crosshair pick
        // made in the same tick.
        LivingEntity lock = leader.getCurrentTarget();
        if (lock != null && leader.isAutoTargetEnabled()) {
            if (lock != designated) planTimer = 0; // tactic must re-plan around the new target
            designated = lock;
            designatedTicks = 80;
        }
        // The countdown is decremented on the same tick it is refreshed, 80 to 79. The target
        // clears 79 ticks after the last refresh, or at once if it dies or is removed.
        if (designated != null && (!designated.isAlive() || designated.isRemoved() || --designatedTicks <= 0)) {
            designated = null;
            planTimer = 0;
        }
    }

    private @Nullable LivingEntity crosshairEntity() {
        Vec3 eye = leader.getMuzzlePos();
        // The ray runs JOIN_RANGE (96) blocks from the muzzle along the leader's look direction.
        Vec3 end = eye.add(leader.getLookAngle().scale(JOIN_RANGE));
        // The leader's box is swept along the whole ray and padded by 1.5 blocks, so entities near
        // the line are found.
        AABB box = leader.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.5);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(leader, eye, end, box,
                e -> e instanceof LivingEntity le && le.isAlive()
                        && !(e instanceof AbstractDroneEntity) && !(e instanceof Player),
                JOIN_RANGE * JOIN_RANGE);
        // A hit counts only if TargetSelector.clear accepts the path from the muzzle to the hit
        // point.
        return hit != null && TargetSelector.clear(leader, eye, hit.getLocation()) ? (LivingEntity) hit.getEntity() : null;
    }

    /** Nearest mob targeting the leader, a wingman or the owner; one scan for the whole swarm. */
    private @Nullable LivingEntity findThreat() {
        // tick must only run on the server: this cast assumes it.
        ServerLevel world = (ServerLevel) leader.level();
        // Searches 24 blocks around the leader's box. A mob counts only when its current target is
        // the leader, a current wingman, or the owner.
        List<Mob> mobs = world.getEntitiesOfClass(Mob.class,
                leader.getBoundingBox().inflate(24), m -> {
                    LivingEntity t = m.getTarget();
                    return m.isAlive() && t != null
                            && (t == leader || wingmen.containsKey(t.getUUID()) || owner.equals(t.getUUID()));
                });
        // On equal distances, the first mob found wins.
        Mob best = null;
        double bd = Double.MAX_VALUE;
        for (Mob m : mobs) {
            double dd = m.distanceToSqr(leader);
            if (dd < bd) {
                bd = dd;
                best = m;
            }
        }
        return best;
    }

    // ---- tactics -----------------------------------------------------------------------------

    private void plan() {
        LivingEntity t = designated;
        if (t != null) {
            Vec3 p = t.position();
            if (lastTargetPos != null) {
                // Blocks moved since the last plan, divided by the 10-tick cadence, then blended
                // 60/40 with the previous estimate. Moving 3 blocks with a prior 0.1 gives 0.1·0.6
                // + 0.3·0.4 = 0.18.
                double spd = p.distanceTo(lastTargetPos) / 10.0; // per tick (10-tick plan cadence)
                targetSpeed = targetSpeed * 0.6 + spd * 0.4;
            }
            lastTargetPos = p;
        } else {
            lastTargetPos = null;
            targetSpeed = 0;
        }
        Tactic next = chooseTactic(t);
        if (next != tactic) {
            tactic = next;
            changed = true;
        }
        List<AbstractDroneEntity> members = new ArrayList<>(wingmen.values());
        int n = members.size();
        // One engager per 16 health, rounded up, at least 1 and at most n. A 20-health target with
        // five wingmen gets ceil(1.25) = 2 engagers and 3 escorts.
        int engagers = t == null ? 0 : Math.max(1, Math.min(n, (int) Math.ceil(t.getHealth() / 16f)));
        if (tactic == Tactic.ENCIRCLE || tactic == Tactic.VERTICAL_SPLIT) engagers = n; // everyone is needed
        List<Vec3> attackSlots = t == null ? List.of() : attackSlots(t, engagers);
        // Escort slots cover every wingman without an attack slot. With a target present, they use
        // the tighter escort layout.
        List<Vec3> escortSlots = formationSlots(n - attackSlots.size(), t != null);
        assign(members, attackSlots, escortSlots);
    }

    /**
     * Rules are tried in priority order: a creeper always means STANDOFF, and a ghast counts as a
     * flyer before it counts as ranged.
     */
    private Tactic chooseTactic(@Nullable LivingEntity t) {
        if (t == null) return Tactic.FORMATION;
        double dist = t.distanceTo(leader);
        // This is the bounding-box area (width × height); it must reach 3.5 for ENCIRCLE.
        double size = t.getBbWidth() * t.getBbHeight();
        boolean flying = isFlyer(t);
        boolean ranged = t instanceof RangedAttackMob || t instanceof Blaze
                || t instanceof Ghast;
        if (t instanceof Creeper) return Tactic.STANDOFF;
        if (flying) return Tactic.VERTICAL_SPLIT;
        if (size >= 3.5 || t.getMaxHealth() >= 60) return Tactic.ENCIRCLE;
        if (ranged) return Tactic.SPREAD;
        // A target faster than 0.22 blocks per tick, or more than 28 blocks from the leader, gets
        // LINE_ABREAST.
        if (targetSpeed > 0.22 || dist > 28) return Tactic.LINE_ABREAST;
        return Tactic.PINCER;
    }

    private static boolean isFlyer(LivingEntity t) {
        if (t instanceof Ghast
                || t instanceof Phantom
                || t instanceof Blaze
                || t instanceof Vex
                || t instanceof Bat) return true;
        // Other entities count as flying when airborne more than 2.5 blocks above
        // Navigator.groundY.
        return !t.onGround() && t.getY() - Navigator.groundY(t.level(), t.position()) > 2.5;
    }

    /** Absolute world positions for the {@code count} attack roles. */
    private List<Vec3> attackSlots(LivingEntity t, int count) {
        List<Vec3> out = new ArrayList<>();
        Vec3 tp = t.position();
        // Approach bearing: around the target from where the leader is now, so flanks are natural.
        double bearing = Math.atan2(leader.getZ() - tp.z, leader.getX() - tp.x);
        // Floored at 4 so radii stay sensible when the leader is on top of the target.
        double dist = Math.max(4, leader.distanceTo(t));
        double top = t.getBbHeight();
        switch (tactic) {
            case LINE_ABREAST -> {
                for (int i = 0; i < count; i++) {
                    double side = sideOffset(i) * 3.4;
                    // Drones pair up left and right at ±3.4. Each later pair sits 0.8 higher and 1
                    // block further back: i=2 gives right −3.4, up 1.4, forward −1.
                    out.add(leaderOffset(side, 0.6 + i / 2 * 0.8, -1.0 * (i / 2)));
                }
            }
            case PINCER -> {
                // The radius is 85% of the leader's distance, clamped to 7–14.
                double r = Mth.clamp(dist * 0.85, 7, 14);
                // Left, right, then rear flanks; with exactly four, the last one takes
                // overwatch above the target instead.
                double[] angles = {Math.toRadians(70), Math.toRadians(-70), Math.toRadians(125), Math.toRadians(-125), Math.PI};
                double[] heights = {3.0, 3.0, 4.5, 4.5, 9.0};
                for (int i = 0; i < count; i++) {
                    // With count 3 there are three flanks. With count 4, index 3 goes overhead.
                    // With count 5, indices 0–3 flank and index 4 goes overhead.
                    if (i == 4 || (count >= 4 && i == count - 1 && count < 5)) {
                        out.add(tp.add(0, top + 8, 0)); // overwatch above the target
                    } else {
                        out.add(around(tp, bearing + angles[i], r, top + heights[i]));
                    }
                }
            }
            case ENCIRCLE -> {
                // The radius is three times the target width, kept within 10–16.
                double r = Mth.clamp(Math.max(t.getBbWidth() * 3, 10), 10, 16);
                for (int i = 0; i < count; i++) {
                    // Splits the circle into count+1 steps and skips the leader's side. For count
                    // 3 the angles are bearing+90°, +180° and +270°. Heights alternate top+2.5 and
                    // top+5.5.
                    double a = bearing + (Math.PI * 2) * (i + 1) / (count + 1);
                    out.add(around(tp, a, r, top + 2.5 + (i % 2) * 3.0));
                }
            }
            case VERTICAL_SPLIT -> {
                // Flanks fanning out from the approach bearing at alternating altitudes, each
                // position clamped to stay above the ground.
                double r = Mth.clamp(dist * 0.7, 6, 12);
                for (int i = 0; i < count; i++) {
                    // i=0: −40°, h 5; i=1: +40°, h −3.5; i=2: −65°, h 7; i=3: +65°, h −4.5.
                    // Heights are relative to the target's mid-height.
                    double a = bearing + sideOffset(i) * Math.toRadians(40 + 25 * (i / 2));
                    double h = i % 2 == 0 ? 5.0 + i : -3.0 - i * 0.5; // alternating high and low
                    Vec3 p = around(tp, a, r, top * 0.5 + h);
                    double ground = Navigator.groundY(t.level(), p) + 1.5;
                    out.add(new Vec3(p.x, Math.max(p.y, ground), p.z));
                }
            }
            case SPREAD -> { // vs ranged: spread wide
                // The radius follows the leader's distance, clamped to 10–18. Angles widen by 35°
                // per pair from 70°, and each drone sits one block higher than the previous one.
                double r = Mth.clamp(dist, 10, 18);
                for (int i = 0; i < count; i++) {
                    double a = bearing + sideOffset(i) * Math.toRadians(70 + 35 * (i / 2));
                    out.add(around(tp, a, r, top + 6.0 + i));
                }
            }
            case STANDOFF -> { // vs creepers: hold at least 10 blocks out
                // Heights are 7+i above the target's feet, without adding its height.
                double r = Math.max(10, dist);
                for (int i = 0; i < count; i++) {
                    double a = bearing + sideOffset(i) * Math.toRadians(25 + 20 * (i / 2));
                    out.add(around(tp, a, r, 7 + i));
                }
            }
            default -> { // FORMATION
                for (int i = 0; i < count; i++) {
                    out.add(leaderOffset(sideOffset(i) * 3.5, 1.0, -2.5));
                }
            }
        }
        return out;
    }

    /** Cruise formation around the leader for wingmen not given an attack role (or when escorting). */
    private List<Vec3> formationSlots(int count, boolean escorting) {
        List<Vec3> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Drones fill ranks in pairs. Cruising with i=3: rank 2, right +6.8, up 1.2, forward
            // −5.2. Escorting keeps every rank 1 back and 1.8 up, with ±2.6·rank to the side.
            int rank = i / 2 + 1;
            double side = sideOffset(i) * (escorting ? 2.6 : 3.4) * rank;
            double back = escorting ? -1.0 : -2.6 * rank;
            double up = escorting ? 1.8 : 0.6 * rank;
            out.add(leaderOffset(side, up, back));
        }
        return out;
    }

    private void assign(List<AbstractDroneEntity> members, List<Vec3> attack, List<Vec3> escort) {
        List<AbstractDroneEntity> free = new ArrayList<>(members);
        // Cleared first, so drones that left the roster lose their entries.
        slots.clear();
        roles.clear();
        // Attack slots are filled first, in order, so engagers get first pick of the nearest
        // drones; escorts take whoever remains.
        for (Vec3 s : attack) {
            AbstractDroneEntity d = nearest(free, s);
            if (d == null) break;
            free.remove(d);
            slots.put(d.getUUID(), safe(s, d));
            roles.put(d.getUUID(), Role.ENGAGE);
        }
        for (Vec3 s : escort) {
            AbstractDroneEntity d = nearest(free, s);
            if (d == null) break;
            free.remove(d);
            slots.put(d.getUUID(), safe(s, d));
            roles.put(d.getUUID(), Role.ESCORT);
        }
    }

    private static @Nullable AbstractDroneEntity nearest(List<AbstractDroneEntity> list, Vec3 p) {
        AbstractDroneEntity best = null;
        double bd = Double.MAX_VALUE;
        for (AbstractDroneEntity d : list) {
            double dd = d.position().distanceToSqr(p);
            if (dd < bd) {
                bd = dd;
                best = d;
            }
        }
        return best;
    }

    /**
     * Raises the slot to at least 1.2 above ground. It then checks the drone's box at that height
     * and up to five more one-block lifts. If none is free, it returns the position six blocks up
     * without testing it.
     */
    private Vec3 safe(Vec3 slot, AbstractDroneEntity d) {
        ServerLevel world = (ServerLevel) leader.level();
        double ground = Navigator.groundY(world, slot) + 1.2;
        Vec3 s = new Vec3(slot.x, Math.max(slot.y, ground), slot.z);
        for (int i = 0; i < 6; i++) {
            AABB box = d.getBoundingBox().move(s.subtract(d.position()));
            if (world.noCollision(d, box)) return s;
            s = s.add(0, 1, 0);
        }
        return s;
    }

    private Vec3 leaderOffset(double right, double up, double forward) {
        float yaw = leader.getYRot() * Mth.DEG_TO_RAD;
        // Yaw 0 faces +Z: forward (0, 1) and right (−1, 0). A negative forward value places the
        // slot behind the leader.
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        double rx = -fz, rz = fx;
        return leader.position().add(fx * forward + rx * right, up, fz * forward + rz * right);
    }

    private static Vec3 around(Vec3 center, double angle, double radius, double up) {
        // The angle runs in the XZ plane from +X toward +Z, matching the atan2(z, x) bearing.
        return center.add(Math.cos(angle) * radius, up, Math.sin(angle) * radius);
    }

    private static int sideOffset(int i) {
        // Even indices go to the negative side (left in leaderOffset), odd ones to the positive
        // side.
        return i % 2 == 0 ? -1 : 1;
    }
}
