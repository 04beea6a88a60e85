package net.solvatro.drones.slaughterbot.mission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.solvatro.drones.DronesMod;
import net.solvatro.drones.drone.AbstractDroneEntity;
import net.solvatro.drones.drone.DroneChunkLoading;
import net.solvatro.drones.drone.link.DroneLink;
import net.solvatro.drones.network.DronesNetworking;
import net.solvatro.drones.registry.ModEntities;
import net.solvatro.drones.registry.ModItems;
import net.solvatro.drones.slaughterbot.Blasts;
import net.solvatro.drones.slaughterbot.SlaughterbotBoxBlock;
import net.solvatro.drones.slaughterbot.SlaughterbotBoxBlockEntity;
import net.solvatro.drones.slaughterbot.SlaughterbotEntity;
import net.solvatro.drones.slaughterbot.SlaughterbotNet;

import org.jetbrains.annotations.Nullable;

/**
 * One running swarm-to-target operation, run on the server.
 *
 * <p>The order of things:
 * <ol>
 *   <li><b>Launch</b> - the box lets its units out and they form up in a grid above it.</li>
 *   <li><b>Transit</b> - they climb to cruise altitude and head for the objective behind an
 *       invisible lead point. Once the swarm is out of the owner's view the lead may go
 *       <i>virtual</i>: the rest of the journey is computed, not ticked.</li>
 *   <li><b>Arrive / hunt</b> - near the target every eligible entity in scope is given a drone,
 *       priorities decide who goes first, and blocked routes are breached.</li>
 *   <li><b>Home</b> - what is left flies back and lands in the box, or is spent where it stands.</li>
 * </ol>
 */
public final class Mission {

    /** Cap on strike clips shown on the feed. */
    private static final int MAX_FEATURED = 1000;
    /** Cap on breach clips shown on the feed. */
    private static final int MAX_BREACH_CLIPS = 1000;
    /** Pause before the next clip after a clip was cut short. */
    private static final int CLIP_GAP = 16;
    /** No clip runs longer than this many ticks. */
    private static final int CLIP_LONGEST = 280;
    /** Cap on clips of every kind in one mission. */
    private static final int MAX_CLIPS = 2000;
    /** Pause before the next clip after a clip ended on its own. */
    private static final int AFTERMATH_GAP = 56;
    /** Clip target id sent for a breach clip. */
    public static final int FEED_BREACH = -2;

    /**
     * Horizontal distance from the owner beyond which the swarm is out of view: the server's view
     * distance plus one chunk.
     */
    private double offMapDistance() {
        // With a view distance of 10 chunks this is 10 × 16 + 16 = 176 blocks. It is read from the
        // server each time, so a changed view distance takes effect at once.
        return level.getServer().getPlayerList().getViewDistance() * 16.0 + 16.0;
    }
    /** Close enough (horizontally) to hand off to the hunt. */
    private static final double ARRIVE_DIST = 56.0;
    /** Within this distance of the destination, virtual transit keeps the chunks around the lead loaded. */
    private static final double PRELOAD_DIST = 220.0;

    /** Less than this left to fly is not worth going virtual for. */
    private static final double VIRTUAL_MIN_REMAINING = 160.0; // must exceed ARRIVE_DIST

    /** What the swarm is sent against. */
    public enum Mode {
        /** A structure's bounding box. */
        STRUCTURE,
        /** A player, travelled to and followed. */
        PLAYER,
        /** Open ground around a point. */
        RADIUS
    }

    /** Where in its run this mission is. */
    public enum Phase {
        LAUNCH,
        TRANSIT,
        VIRTUAL,
        ARRIVE,
        HUNT,
        /** Landing back into the box. */
        HOMING,
        /** Over; remove this mission. */
        DONE
    }

    /** Stable identity, so several active operations can be told apart. */
    public final UUID id = UUID.randomUUID();
    public final UUID owner;
    /** Kept for display. */
    public final String ownerName;
    public final ServerLevel level;
    public final Mode mode;

    /** In player mode: also attack every non-player around the target player. */
    public final boolean all;
    // ================================================================ definition of the target

    public final int groups;
    @Nullable
    public final BoundingBox structure;
    /** Display name of what is being swarmed. */
    public final String targetLabel;
    /** A specific player to swarm. */
    @Nullable
    public final UUID targetPlayer;
    /** How far around the target point the swarm may look. */
    public final int radius;
    // ================================================================ flight state

    /** The box that launched the swarm. */
    public final BlockPos boxPos;
    /**
     * These are the live entities. The list is empty while VIRTUAL, when the arrays below hold the
     * swarm.
     */
    final List<SlaughterbotEntity> drones = new ArrayList<>();
    /** Units the box is going to launch. */
    private int expected;
    private int launchedTotal;

    Phase phase = Phase.LAUNCH;
    private long phaseStart;
    private long now;

    /** Invisible point the swarm steers by. Real drones hang on it; virtual ones live exactly here. */
    private Vec3 lead;
    /** The lead point's own velocity. */
    private Vec3 leadVel = Vec3.ZERO;
    /** Distance to the destination when the last stall check started; -1 = not measuring. */
    private double stallRef = -1;
    private long stallAt;
    /** The best distance-to-go seen so far, and when it was set. */
    private double bestRemaining = -1;
    private long bestAt;
    /** When the virtual swarm started waiting at the hand-back point; -1 = not waiting. */
    private long handbackSince = -1;
    /**
     * Parallel to virtualIndex: entry i of each is the same unit. Both are filled only while
     * VIRTUAL.
     */
    private float[] virtualBattery = new float[0];
    private int[] virtualIndex = new int[0];
    /** Virtual travel speed (blocks/tick). */
    private double virtualSpeed = 1.6;
    /** Set once the lead has reached cruise altitude. */
    private boolean climbed;
    /** Returning to the box instead of fighting on. */
    boolean homeward;
    /** The owner aborted during launch; turn for home once the units have formed up. */
    private boolean aborted;
    private int landed;
    private int setDown;
    private long lastLanding;
    // ================================================================ the hunt

    private final Map<Integer, LivingEntity> targets = new HashMap<>();
    /**
     * Strikers per target entity id. A count of 0 reads as unassigned.
     */
    private final Map<Integer, Integer> killerCount = new HashMap<>();
    /** Disruptors still on their way to each target; strikers wait for them for a short while. */
    private final Map<Integer, Integer> disruptorsPending = new HashMap<>();
    /**
     * Tick of the first disruptor sent to each target.
     */
    private final Map<Integer, Long> disruptorsSent = new HashMap<>();
    /**
     * Breach sites as BlockPos.asLong keys: one breacher per site.
     */
    private final Set<Long> breachesUnderway = new HashSet<>();
    /**
     * Tick at which each target was found unreachable.
     */
    private final Map<Integer, Long> unreachable = new HashMap<>();
    private final Map<Integer, Integer> strikeFails = new HashMap<>();
    private final Set<Integer> givenUp = new HashSet<>();
    /** Targets the owner chose to skip on the feed. */
    private final Set<Integer> skipped = new HashSet<>();
    /** Drones the owner recalled on the feed: they hold position and are never tasked again. */
    private final Set<Integer> recalled = new HashSet<>();
    /** Kill count at the last progress check, and when it last moved (-1 until the hunt starts). */
    private int progressKills;
    private long progressAt = -1;
    /** The first breach is announced to the owner; later ones are not. */
    private boolean breachAnnounced;
    /** Drones waiting near a breach for their target, keyed by target id. */
    private final Map<Integer, SlaughterbotEntity> waiting = new HashMap<>();
    /** How many targets one planning pass may route to. */
    private int planBudget;
    /** The disruptor split is made once, on the first planning pass with targets. */
    private boolean splitDone;
    /** The part of the split kept back as reserve. */
    private int reserveWanted;
    private int kills;
    /**
     * Far in the past, so the first hunt tick plans at once.
     */
    private long lastPlan = -100L;
    /**
     * Set by goHome. It stops the hunt and blocks skip and recall.
     */
    private boolean finishing;

    // ================================================================ the feed

    /** The owner is watching this run's feed; {@code feedLeft} is the owner walking off it. */
    private boolean feed;
    /** The owner left the feed mid-run. */
    private boolean feedLeft;
    /** The last clip sent, kept for when the owner comes back to the feed. */
    private int lastClipTarget;
    private int lastClipNumber;

    /** Strike clips that ended with an impact. */
    private int featuredDone;
    /** Clips spent on breaches. */
    private int breachClips;

    @Nullable
    private SlaughterbotEntity featured;
    /** No clip before this tick. */
    private long featureReadyAt;
    private long featuredSince;
    private long lastClipEnd = -1000;
    private long nextClipAt = -1000;
    /** Clips put on screen so far, every kind counted. */
    private int clipsShown;
    /** Drones that have already had a clip. */
    private final Set<Integer> shownDrones = new HashSet<>();
    /** When the feed first had nothing to show; -1 while it has something. */
    private long nothingToShowSince = -1;
    @Nullable
    private Entity anchor;
    /**
     * The holding point under a roof for the current destination: found once per destination by
     * an air-pocket search and reused every tick.
     */
    @Nullable
    private Vec3 underRoofHold;
    @Nullable
    private Vec3 underRoofHoldFor;
    /** Set once an air pocket has been found for the hold. */
    private boolean underRoofHoldFound;
    /** Until this tick a removed anchor is kept instead of switching to the nearest drone. */
    private long holdAnchorUntil = -1;

    // ================================================================ what it was sent for

    @Nullable
    public final Vec3 areaAt;
    @Nullable
    public final BoundingBox areaBox;

    // ================================================================ lifecycle

    Mission(ServerPlayer owner, Mode mode, int groups, @Nullable BoundingBox structure,
            @Nullable Vec3 areaAt,
            String targetLabel, @Nullable UUID targetPlayer, int radius, SlaughterbotBoxBlockEntity box) {
        // In player mode groups is stored as 0. The argument then only decides all: any non-zero
        // value turns it on.
        this.groups = mode == Mode.PLAYER ? 0 : groups;
        this.areaAt = mode == Mode.RADIUS ? areaAt : null;
        this.areaBox = this.areaAt == null ? null
                : areaBox(owner.level(), Mth.floor(this.areaAt.x), Mth.floor(this.areaAt.z), radius);
        this.owner = owner.getUUID();
        this.ownerName = owner.getGameProfile().name();
        this.level = owner.level();
        this.mode = mode;
        this.all = mode == Mode.PLAYER && groups != 0;
        this.structure = structure;
        this.targetLabel = targetLabel;
        this.targetPlayer = targetPlayer;
        this.radius = radius;
        this.boxPos = box.getBlockPos();
        /* The lead point starts above the mouth of the box; the launch rebuilds it from the
           formed-up cloud's centroid. */
        this.lead = box.mouth().add(0, 3.2, 0);
        this.now = level.getGameTime();
        this.phaseStart = now;
    }

    void begin(SlaughterbotBoxBlockEntity box) {
        expected = box.beginLaunch(this);
    }

    public boolean isOver() {
        return phase == Phase.DONE;
    }

    public Phase phase() {
        return phase;
    }

    public int droneCount() {
        // During launch, units the box has not yet released also count. While virtual, the count
        // is the array length, which includes units already at zero battery.
        return phase == Phase.VIRTUAL ? virtualBattery.length : drones.size() + Math.max(0, expected - launchedTotal);
    }

    public int kills() {
        return kills;
    }

    public Vec3 leadPoint() {
        return lead;
    }

    @Nullable
    public ServerPlayer ownerPlayer() {
        return level.getServer().getPlayerList().getPlayer(owner);
    }

    /** The owner, but only when in the given level. */
    @Nullable
    public LivingEntity ownerEntity(ServerLevel world) {
        ServerPlayer p = ownerPlayer();
        return p != null && p.level() == world ? p : null;
    }

    /** A fresh unit leaving the box, with a full battery. */
    public void addDrone(SlaughterbotEntity d) {
        drones.add(d);
        launchedTotal++;
        // 6000 is a full battery. needToGetHome measures against the same scale.
        d.setBattery(SlaughterbotEntity.BATTERY);
    }

    // ================================================================ tick

    void tick() {
        now = level.getGameTime();
        // Removed entities are dropped before keepLoaded runs, so their chunks stop being kept.
        drones.removeIf(Entity::isRemoved);
        keepLoaded();
        switch (phase) {
            case LAUNCH -> tickLaunch();
            case TRANSIT -> tickTransit();
            case VIRTUAL -> tickVirtual();
            case ARRIVE -> tickArrive();
            case HUNT -> tickHunt();
            case HOMING -> tickHoming();
            default -> {
                /* DONE: nothing to tick */
            }
        }
        tickFeed();
        watchHeadway();
        /* A flying mission with no drones left is over. */
        if (phase != Phase.LAUNCH && phase != Phase.VIRTUAL && phase != Phase.DONE && drones.isEmpty()) {
            // LAUNCH is excluded because units may still be coming out of the box. VIRTUAL is
            // excluded because the drone list is empty by design while the swarm is off the map.
            end(null);
        }
    }

    private void setPhase(Phase p) {
        if (p != phase) {
            // The destination is read before the phase changes and is used only for the log line.
            Vec3 dest = phase == Phase.DONE ? null : destination();
            DronesMod.LOGGER.info("Swarm to {}: {} -> {}{}, {} units, lead at {} {} {}{}",
                    targetLabel, phase, p, homeward ? " (homeward)" : "", droneCount(),
                    lead == null ? "?" : (int) lead.x, lead == null ? "?" : (int) lead.y,
                    lead == null ? "?" : (int) lead.z,
                    dest != null && lead != null ? ", " + Math.round(horizontal(lead, dest)) + " m to go" : "");
        }
        // The timers reset even when p equals the current phase, so setPhase(TRANSIT) from TRANSIT
        // restarts inPhase() and the stall check.
        phase = p;
        phaseStart = now;
        stallRef = -1;
        handbackSince = -1;
    }

    /**
     * While flying out, a swarm that has not come 8 blocks closer to its destination for a
     * minute turns for home.
     */
    private void watchHeadway() {
        if (homeward || finishing || phase != Phase.TRANSIT && phase != Phase.VIRTUAL) {
            return;
        }
        Vec3 dest = destination();
        if (dest == null || lead == null) {
            return;
        }
        double rem = horizontal(lead, dest);
        // Only an improvement of more than 8 blocks resets the clock, so drifting back and forth
        // does not count as headway.
        if (bestRemaining < 0 || rem < bestRemaining - 8) {
            bestRemaining = rem;
            bestAt = now;
        } else if (now - bestAt > 1200) {
            // Reached after 1200 ticks (a minute at 20 ticks a second) in which the best distance
            // did not improve by 8 blocks.
            DronesMod.LOGGER.warn("Swarm to {}: no headway for a minute in {} ({} m to go) - turning for home",
                    targetLabel, phase, Math.round(rem));
            goHome(Component.translatable("message.drones.swarm.no_way", targetLabel));
        }
    }

    private long inPhase() {
        return now - phaseStart;
    }

    // ---------------------------------------------------------------- launch

    /** Units move to their grid slots above the box; the swarm leaves once all have launched and formed. */
    private void tickLaunch() {
        int i = 0;
        // Any unit that is not yet holding, or is more than 0.45 from its slot, clears this.
        boolean allFormed = true;
        for (SlaughterbotEntity d : drones) {
            Vec3 slot = gridSlot(d.getIndex());
            if (d.getOrder() == SlaughterbotEntity.Order.HOLD) {
                // A unit within 0.05 of its slot is not re-ordered every tick.
                if (d.position().distanceTo(slot) > 0.05) {
                    d.hold(slot, 0.5);
                }
                allFormed &= d.position().distanceTo(slot) < 0.45;
            } else {
                allFormed = false;
            }
            i++;
        }
        // expected > 0 keeps a box that launched nothing from counting as launched. That case ends
        // through the 40-tick check below.
        boolean launched = launchedTotal >= expected && expected > 0;
        /* The box launched nothing: say so instead of waiting forever. */
        if (expected == 0 && inPhase() > 40) {
            end(Component.translatable("message.drones.swarm.no_units"));
            return;
        }
        /* Move out once everyone is formed up, or after a while regardless. */
        if (launched && (allFormed || inPhase() > expected * 2L + 120)) {
            // The formation wait times out after expected × 2 + 120 ticks, e.g. 32 units wait at
            // most 184 ticks. The lead then restarts at the cloud's centre, replacing the point
            // set above the box mouth.
            lead = centroid();
            // An abort during launch takes effect only here, after forming, so the launched units
            // turn for home together.
            if (aborted) {
                goHome(Component.translatable("message.drones.swarm.aborted", targetLabel));
                return;
            }
            // A radius mission whose point lies within radius + 40 blocks of the formed swarm
            // skips transit. Without a point the area is around the owner, and the swarm arrives
            // at once.
            if (mode == Mode.RADIUS && (areaAt == null || horizontal(lead, areaAt) < radius + 40)) {
                arrive();
            } else if (destination() == null) {
                goHome(Component.translatable("message.drones.swarm.target_lost"));
            } else {
                setPhase(Phase.TRANSIT);
                notifyOwner(Component.translatable("message.drones.swarm.away", drones.size(), targetLabel,
                        distanceText(lead.distanceTo(destination()))));
            }
        }
    }

    /**
     * Where drone {@code index} keeps station above the box: eight across, oriented by the box's
     * facing, with alternate rows slightly raised.
     */
    private Vec3 gridSlot(int index) {
        BlockPos b = boxPos;
        // Eight slots across, 0.55 apart: col 0..7 gives along from -1.925 to +1.925. Rows are
        // centred on row 1.5, so index 13 (col 5, row 1) sits 0.825 along and -0.275 across,
        // before the facing rotation.
        int col = index % 8, row = index / 8;
        double along = (col - 3.5) * 0.55;
        double across = (row - 1.5) * 0.55;
        // If the block has no FACING property, the grid is laid out as for SOUTH.
        Direction facing = level.getBlockState(b).hasProperty(SlaughterbotBoxBlock.FACING)
                ? level.getBlockState(b).getValue(SlaughterbotBoxBlock.FACING) : Direction.SOUTH;
        double a = Math.toRadians(facing.toYRot());
        double c = Math.cos(a), s = Math.sin(a);
        double x = b.getX() + 0.5 + c * along - s * across;
        double z = b.getZ() + 0.5 + s * along + c * across;
        double y = b.getY() + 3.0 + (row % 2) * 0.12;
        // A slot inside a solid block drops to 1.5 above the ground found below it, and keeps the
        // alternate-row lift of 0.12.
        if (!MicroNav.passable(level, BlockPos.containing(x, y, z))) {
            y = MicroNav.ground(level, Mth.floor(x), Mth.floor(z), y) + 1.5 + (row % 2) * 0.12;
        }
        return new Vec3(x, y, z);
    }

    // ---------------------------------------------------------------- transit

    private void tickTransit() {
        Vec3 dest = destination();
        if (dest == null) {
            goHome(Component.translatable("message.drones.swarm.target_lost"));
            return;
        }
        double alt = cruiseAltitude(lead);
        /* Under a roof there is no climb to cruise altitude. */
        if (MicroNav.roofed(level)) {
            climbed = true;
        }
        // The lead rises vertically until it is within 2 blocks of cruise altitude. From then on
        // climbed stays true, and altitude changes happen during the forward flight.
        if (!climbed && lead.y < alt - 2.0) {
            steerLead(lead, alt); // straight up first
        } else {
            climbed = true;
            steerLead(dest, alt);
        }
        holdCloud();
        double remaining = horizontal(lead, dest);
        boolean roofed = MicroNav.roofed(level);
        // Under a roof the hand-off is at 20 blocks, or on the way out within 8 of the holding
        // point; in the open it is at ARRIVE_DIST. When homeward, the destination is the box, so
        // reaching it starts homing instead of the hunt.
        if (roofed ? remaining < 20 || !homeward && lead.distanceTo(holdingPoint(dest)) < 8 : remaining < ARRIVE_DIST) {
            if (homeward) {
                setPhase(Phase.HOMING);
            } else {
                arrive();
            }
            return;
        }
        if (roofed) {
            /* Under a roof the whole swarm goes virtual as soon as it has gathered. */
            if (climbed && (cloudCentre().distanceTo(lead) < 10 || inPhase() > 100)) {
                // Under a roof every drone goes virtual, stragglers included, because all is true.
                goVirtual(dest, true);
            }
            return;
        }
        /* Go virtual once the swarm is out of the owner's view and there is enough left to skip. */
        ServerPlayer o = ownerPlayer();
        double fromOwner = o != null && o.level() == level ? horizontal(lead, o.position()) : Double.MAX_VALUE;
        double away = offMapDistance();
        // Both the lead and the cloud centre must be out of view: the lead beyond the off-map
        // distance, and the cloud beyond it less 12 blocks. An absent owner counts as infinitely
        // far.
        if (fromOwner > away && remaining > VIRTUAL_MIN_REMAINING && climbed
                && (cloudCentre().distanceTo(lead) < 10 || inPhase() > 200)
                && (o == null || o.level() != level || horizontal(cloudCentre(), o.position()) > away - 12)) {
            goVirtual(dest, false);
            return;
        }
        /* No progress for a few seconds: the land below is likely not running, so finish the
           flight virtually. */
        if (climbed) {
            // A stall is less than 24 blocks of progress in 60 ticks. It is only acted on with
            // more than VIRTUAL_MIN_REMAINING to go and the cloud more than 48 blocks from the
            // owner.
            if (stallRef < 0 || remaining < stallRef - 24) {
                stallRef = remaining;
                stallAt = now;
            } else if (now - stallAt > 60 && remaining > VIRTUAL_MIN_REMAINING
                    && (o == null || o.level() != level || horizontal(cloudCentre(), o.position()) > 48)) {
                DronesMod.LOGGER.info("Swarm to {}: stalled {} m from the launcher (land not running there) - off the map early",
                        targetLabel, Math.round(fromOwner));
                // Stalled drones may lag far behind the lead, so all of them are taken along
                // rather than left to self-destruct.
                goVirtual(dest, true);
            }
        }
    }

    /**
     * Takes the swarm out of the world and carries on with its batteries and indices only. Unless
     * {@code all}, drones more than 16 blocks from the lead are left behind and self-destruct.
     */
    private void goVirtual(Vec3 dest, boolean all) {
        // Sorting by index keeps virtualBattery and virtualIndex in a stable order and staggers
        // the stragglers' detonations by index.
        drones.sort(Comparator.comparingInt(SlaughterbotEntity::getIndex));
        List<SlaughterbotEntity> going = new ArrayList<>();
        int left = 0;
        for (SlaughterbotEntity d : drones) {
            if (all || d.position().distanceTo(lead) < 16) {
                going.add(d);
            } else {
                // Stragglers detonate 40, 60, 80, ... ticks from now, 20 ticks apart.
                d.selfDestruct(40 + 20 * left++);
            }
        }
        this.virtualBattery = new float[going.size()];
        this.virtualIndex = new int[going.size()];
        for (int i = 0; i < going.size(); i++) {
            virtualBattery[i] = going.get(i).getBattery();
            virtualIndex[i] = going.get(i).getIndex();
            // The entities are discarded. From here until rematerialise, a unit exists only as its
            // battery and index in the two arrays.
            going.get(i).discard();
        }
        drones.clear();
        /* Pace the skipped flight so it lasts between 40 and 160 ticks, never slower than cruise. */
        double ahead = Math.max(0, horizontal(lead, dest) - ARRIVE_DIST);
        // Worked pace: with 1056 blocks to go, ahead = 1000, and 1000 / 1.6 × 0.3 = 187.5 is
        // clamped to 160 ticks, giving 6.25 blocks a tick. With ahead = 50 the result is 9.4,
        // clamped to 40 ticks, giving 1.25, which is raised to 1.6.
        double shown = Mth.clamp(ahead / 1.6 * 0.3, 40, 160);
        this.virtualSpeed = Math.max(1.6, ahead / shown);
        setPhase(Phase.VIRTUAL);
    }

    private void tickVirtual() {
        Vec3 dest = destination();
        if (dest == null) {
            goHome(Component.translatable("message.drones.swarm.target_lost"));
            return;
        }
        Vec3 d = new Vec3(dest.x - lead.x, 0, dest.z - lead.z);
        double len = d.length();
        boolean roofed = MicroNav.roofed(level);
        // Under a roof the virtual flight runs up to the destination; otherwise it stops 60 blocks short.
        double step = Math.min(virtualSpeed, Math.max(0, len - (roofed ? 1 : 60)));
        if (len > 0.001) {
            lead = lead.add(d.scale(step / len));
        }
        // The lead's velocity is set to cruise speed (1.6) toward the destination, not to the
        // faster virtual pace. Rematerialised drones inherit it, and the preload point 30 ticks
        // ahead is projected with it.
        leadVel = len > 0.001 ? d.scale(1.6 / len) : Vec3.ZERO;
        /* Battery is drawn per distance crossed, with a floor per tick. */
        float draw = (float) Math.max(0.72, step / 1.6);
        int alive = 0;
        for (int i = 0; i < virtualBattery.length; i++) {
            virtualBattery[i] -= draw;
            if (virtualBattery[i] > 0) {
                alive++;
            }
        }
        if (alive == 0) {
            end(virtualBattery.length == 0
                    ? Component.translatable("message.drones.swarm.lost")
                    : Component.translatable("message.drones.swarm.flat", distanceText(len)));
            return;
        }
        /* Near the destination, load the chunks at and ahead of the lead. */
        if (len < PRELOAD_DIST) {
            // Two chunks are kept: the lead's own, and the one 30 ticks ahead at cruise speed, 48
            // blocks on.
            ChunkPos at = ChunkPos.containing(BlockPos.containing(lead.x, lead.y, lead.z));
            Vec3 ahead = lead.add(leadVel.scale(30));
            DroneChunkLoading.keep(level, at);
            DroneChunkLoading.keep(level, ChunkPos.containing(BlockPos.containing(ahead.x, ahead.y, ahead.z)));
        }
        // A homeward swarm comes back into the world as soon as it is in the owner's view again.
        ServerPlayer o = ownerPlayer();
        boolean inView = !roofed && homeward && o != null && o.level() == level
                && horizontal(lead, o.position()) < offMapDistance() - 8;
        // The swarm hands back when the remaining distance falls below 64 blocks (2 under a roof).
        // A homeward swarm also hands back as soon as the owner could see it again.
        if (len - step < (roofed ? 2 : 64) || inView) {
            // Under a roof the hand-back point is an air pocket. handBackUnderRoof gives null
            // until one is known for the destination.
            Vec3 back = roofed ? handBackUnderRoof() : lead;
            /* Under a roof, wait up to 400 ticks for an air pocket to hand back at. */
            if (roofed && back == null && (handbackSince < 0 || now - handbackSince < 400)) {
                DroneChunkLoading.keepRunning(level, ChunkPos.containing(BlockPos.containing(lead.x, lead.y, lead.z)));
                if ( handbackSince < 0) {
                    handbackSince = now;
                }
                return;
            }
            if (back == null) {
                back = lead;
            }
            ChunkPos at = ChunkPos.containing(BlockPos.containing(back.x, back.y, back.z));
            DroneChunkLoading.keepRunning(level, at);
            if (handbackSince < 0) {
                handbackSince = now;
            }
            long waited = now - handbackSince;
            /* If the hand-back chunk is still not running after 100 ticks, load it fully; after
               400 ticks come back regardless. */
            if (waited == 100) {
                // waited grows by one each tick, so this forced full load happens exactly once,
                // 100 ticks into the wait.
                DronesMod.LOGGER.info("Swarm to {}: the land at the hand-back point is slow - loading it now", targetLabel);
                level.getChunk(at.x(), at.z(), ChunkStatus.FULL, true);
            }
            // After 400 ticks (20 seconds) the swarm comes back even though the chunk's entities
            // are not yet ticking.
            if (level.areEntitiesActuallyLoadedAndTicking(at) || waited > 400) {
                if (waited > 400) {
                    DronesMod.LOGGER.warn("Swarm to {}: the land at the hand-back point is still not running after 20 s - back into the world anyway", targetLabel);
                }
                rematerialise();
            }
        }
    }

    /**
     * A point under the roof to bring the swarm back at: an air pocket near home when homeward,
     * otherwise the holding point if an air pocket was found for it. {@code null} if none.
     */
    @Nullable
    private Vec3 handBackUnderRoof() {
        if (homeward) {
            // Homeward under a roof, the hand-back is any air pocket within 16 blocks of a point 3
            // above the box mouth.
            return MicroNav.airPocket(level, home().add(0, 3, 0), 16);
        }
        Vec3 dest = destination();
        if (dest == null) {
            return null;
        }
        Vec3 hold = holdingPoint(dest);
        // holdingPoint returns the cached underRoofHold object itself only when an air pocket was
        // found. Its fallback is a new Vec3, so this reference comparison tells a found pocket
        // from the fallback.
        return hold == underRoofHold && underRoofHoldFound ? hold : null;
    }

    /**
     * Puts the virtual swarm back into the world at the lead point: under a roof at the hand-back
     * point, or 4 blocks above the ground if there is none; in the open at least 8 blocks above
     * the terrain. Drones with a flat battery are not spawned.
     */
    private void rematerialise() {
        if (MicroNav.roofed(level)) {
            Vec3 back = handBackUnderRoof();
            lead = back != null ? back
                    : new Vec3(lead.x, MicroNav.ground(level, Mth.floor(lead.x), Mth.floor(lead.z), lead.y) + 4, lead.z);
        } else {
            // In the open the swarm reappears at least 8 blocks above the highest motion-blocking
            // block, and never lower than the lead already was.
            double y = Math.max(lead.y, level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(lead.x), Mth.floor(lead.z)) + 8);
            lead = new Vec3(lead.x, y, lead.z);
        }
        for (int i = 0; i < virtualBattery.length; i++) {
            // Units that went flat during the virtual flight are not spawned, and they drop out of
            // the swarm here.
            if (virtualBattery[i] <= 0) {
                continue;
            }
            Vec3 at = lead.add(cloudOffset(virtualIndex[i]));
            SlaughterbotEntity d = new SlaughterbotEntity(ModEntities.SLAUGHTERBOT, level);
            d.snapTo(at.x, at.y, at.z, 0, 20);
            // Spawned drones already move at leadVel, so the cloud carries on without restarting
            // from rest.
            d.setDeltaMovement(leadVel);
            d.rejoin(this, virtualIndex[i], virtualBattery[i]);
            level.addFreshEntity(d);
            drones.add(d);
        }
        virtualBattery = new float[0];
        virtualIndex = new int[0];
        // The swarm is already at altitude, so the next transit does not begin with a vertical
        // climb.
        climbed = true;
        setPhase(Phase.TRANSIT);
    }

    private void arrive() {
        setPhase(Phase.ARRIVE);
        startFeed();
    }

    private void tickArrive() {
        Vec3 dest = destination();
        if (dest == null) {
            goHome(Component.translatable("message.drones.swarm.target_lost"));
            return;
        }
        Vec3 hold = holdingPoint(dest);
        steerLead(hold, hold.y);
        holdCloud();
        // The hunt starts within 3 blocks of the holding point, or after 90 ticks regardless.
        if (lead.distanceTo(hold) < 3 || inPhase() > 90) {
            setPhase(Phase.HUNT);
            notifyOwner(Component.translatable("message.drones.swarm.arrived", targetLabel));
        }
    }

    // ================================================================ the hunt

    private void tickHunt() {
        if (finishing) {
            return;
        }
        /* No new kill for 900 ticks ends the hunt, unless a clip is on the feed. */
        if (progressAt >= 0 && kills == progressKills) {
            // 900 ticks is 45 seconds. A clip on the feed keeps the hunt going until the clip
            // ends.
            if (now - progressAt > 900 && (featured == null || !feed)) {
                finish();
                return;
            }
        } else {
            // The first hunt tick (progressAt is -1) and every new kill restart the 900-tick
            // clock.
            progressKills = kills;
            progressAt = now;
        }
        // Once every remaining unit has been recalled there is nothing left to wait for.
        if (!recalled.isEmpty() && drones.stream().allMatch(d -> recalled.contains(d.getId()))) {
            finish();
            return;
        }
        // Planning runs every 10 ticks. Callbacks set lastPlan back to force an earlier pass.
        if (now - lastPlan >= 10) {
            lastPlan = now;
            plan();
        }
    }

    /** Assigns idle drones to targets. Re-derived from the world each time. */
    private void plan() {
        // 6 routed targets per pass, with a pass every 10 ticks, allows up to 12 new routes a
        // second.
        planBudget = 6; // targets that may be routed this pass
        /* Drop waiters that are gone or no longer following their route. */
        waiting.values().removeIf(w -> w.isRemoved() || w.getOrder() != SlaughterbotEntity.Order.ROUTE);
        List<LivingEntity> found = findTargets();
        // Forget unreachable marks on entities no longer found.
        Set<Integer> present = new HashSet<>();
        for (LivingEntity t : found) {
            present.add(t.getId());
        }
        unreachable.keySet().removeIf(id -> !present.contains(id));
        // A target marked unreachable is skipped for 200 ticks. The -1000 default lies before any
        // game time, so unmarked targets are never filtered out.
        found.removeIf(target -> unreachable.getOrDefault(target.getId(), -1_000L) > now - 200
                || givenUp.contains(target.getId()) || skipped.contains(target.getId()));
        targets.clear();
        for (LivingEntity t : found) {
            targets.put(t.getId(), t);
        }
        // Counts for targets no longer present are dropped. A count that fell to 0 stays in the
        // map and reads as unassigned.
        killerCount.keySet().removeIf(id -> !targets.containsKey(id));
        List<SlaughterbotEntity> idle = new ArrayList<>();
        List<SlaughterbotEntity> standingBy = new ArrayList<>();
        for (SlaughterbotEntity d : drones) {
            // Only holding or route-following units are free. Strikers, breachers, disruptors and
            // self-destructing units are left alone. Waiters follow a route, so they land in idle
            // too.
            if (d.getOrder() == SlaughterbotEntity.Order.HOLD || d.getOrder() == SlaughterbotEntity.Order.ROUTE) {
                (recalled.contains(d.getId()) ? standingBy : idle).add(d);
            }
        }
        /* Recalled units hold position in the cloud and are never tasked. */
        for (SlaughterbotEntity d : standingBy) {
            d.hold(lead.add(cloudOffset(d.getIndex())), 0.55);
        }
        /* Nothing to attack: keep the cloud together and wait a while, longer over a structure
           before the first split, then finish once nothing is busy. */
        if (found.isEmpty()) {
            boolean busy = !breachesUnderway.isEmpty();
            for (SlaughterbotEntity d : drones) {
                SlaughterbotEntity.Order o = d.getOrder();
                busy |= o == SlaughterbotEntity.Order.STRIKE || o == SlaughterbotEntity.Order.BREACH || o == SlaughterbotEntity.Order.DISRUPT;
            }
            if (!busy && inPhase() > (structure != null && !splitDone ? 300 : 30)) {
                finish();
            } else {
                holdCloud();
            }
            return;
        }
        /* Targets by rank, then by distance from the area centre (or the lead). */
        Vec3 centre = mode == Mode.RADIUS ? areaCentre() : null;
        Vec3 from = centre != null ? centre : lead;
        // rank gives the target player -1, so that player sorts ahead of every other rank.
        found.sort(Comparator.comparingInt(this::rank).thenComparingDouble(t -> t.distanceToSqr(from)));
        int unassigned = 0;
        for (LivingEntity t : found) {
            if (killerCount.getOrDefault(t.getId(), 0) == 0) {
                unassigned++;
            }
        }
        /* Made once: half of the idle units beyond one per unassigned target become disruptors,
           the rest are kept as reserve. */
        if (!splitDone) {
            splitDone = true;
            // Worked split: 20 idle units and 6 unassigned targets leave 14 spare, so 7 become
            // disruptors and 7 are kept back. With 5 idle units and 6 targets nothing is spare and
            // no disruptors go.
            int spare = Math.max(0, idle.size() - unassigned);
            int disruptors = spare / 2;
            reserveWanted = spare - disruptors;
            sendDisruptors(idle, found, disruptors);
        }
        for (LivingEntity t : found) {
            if (idle.isEmpty()) {
                break;
            }
            if (killerCount.getOrDefault(t.getId(), 0) > 0) {
                continue;
            }
            // Already assigned targets are skipped before this check, so they never use up the
            // budget.
            if (planBudget-- <= 0) {
                break; // the rest waits for the next pass
            }
            /* A unit already waiting for this target takes it if it is idle. */
            SlaughterbotEntity w0 = waiting.get(t.getId());
            // A waiter that is still idle takes the target it waits for. Otherwise the idle unit
            // nearest the target's eyes goes.
            SlaughterbotEntity d = w0 != null && idle.contains(w0) ? w0 : nearest(idle, t.getEyePosition());
            MicroNav.Result r = MicroNav.plan(level, d.position(), t.getEyePosition());
            if (r.reached()) {
                idle.remove(d);
                waiting.remove(t.getId());
                d.strike(t, trimToApproach(r.path()));
                killerCount.merge(t.getId(), 1, Integer::sum);
                // If the featured drone takes a strike, the clip is sent again with the target and
                // the next strike number.
                if (d == featured) {
                    sendClip(d, t.getId(), featuredDone + 1);
                }
            } else if (r.breach() != null) {
                /* One breacher per site, and none within 8 blocks of another breach. */
                long key = r.breach().asLong();
                boolean nearOther = false;
                for (long k : breachesUnderway) {
                    // distSqr below 64 means within 8 blocks of another breach site.
                    nearOther |= k != key && BlockPos.of(k).distSqr(r.breach()) < 64;
                }
                if (!breachesUnderway.contains(key) && !nearOther) {
                    idle.remove(d);
                    breachesUnderway.add(key);
                    d.breach(r.breach(), r.face(), r.breachApproach());
                    if (!breachAnnounced) {
                        breachAnnounced = true;
                        notifyOwner(Component.translatable("message.drones.swarm.breaching"));
                    }
                }
                /* Send one more idle unit to wait near the breach for this target. */
                if (!waiting.containsKey(t.getId()) && !idle.isEmpty() && !r.breachApproach().isEmpty()) {
                    SlaughterbotEntity w = nearest(idle, t.getEyePosition());
                    idle.remove(w);
                    /* The last waypoint is pushed out from the breach face and up a little, so the
                       waiter does not sit in the opening. */
                    List<Vec3> wait = new ArrayList<>(r.breachApproach());
                    if (!wait.isEmpty()) {
                        Vec3 last = wait.get(wait.size() - 1);
                        // A breach face pointing east moves the waiter's last waypoint 2.2 blocks
                        // east and 0.6 up.
                        Vec3 out = r.face() != null ? Vec3.atLowerCornerOf(r.face().getUnitVec3i()).scale(2.2) : Vec3.ZERO;
                        wait.set(wait.size() - 1, last.add(out).add(0, 0.6, 0));
                    }
                    w.followRoute(wait, 0.55);
                    waiting.put(t.getId(), w);
                } else if (waiting.containsKey(t.getId())) {
                    // The existing waiter is taken out of this pass's idle list, so it is not
                    // handed a cloud slot below.
                    idle.remove(waiting.get(t.getId()));
                }
            } else {
                // The target is neither reachable nor breachable, so it is marked and skipped for
                // 200 ticks.
                unreachable.put(t.getId(), now);
            }
        }
        /* Ease the lead toward the holding point, then give the idle units their slots. */
        Vec3 dest = destination();
        if (dest != null) {
            Vec3 hold = holdingPoint(dest);
            // Each pass the lead covers a tenth of the gap to the holding point, e.g. 20 blocks
            // off becomes 18 after one pass.
            lead = lead.add(hold.subtract(lead).scale(0.1));
        }
        int k = 0;
        for (SlaughterbotEntity d : idle) {
            // Idle units already on a route keep it. Only holding units are moved to their cloud
            // place.
            if (d.getOrder() == SlaughterbotEntity.Order.HOLD) {
                d.hold(lead.add(cloudOffset(d.getIndex())), 0.55);
            }
            k++;
        }
    }

    /**
     * Sends {@code count} idle units as disruptors, round-robin over the first targets (up to
     * eight) that have a route, each to a random spot close around its target.
     */
    private void sendDisruptors(List<SlaughterbotEntity> idle, List<LivingEntity> found, int count) {
        if (count <= 0 || found.isEmpty()) {
            return;
        }
        Map<Integer, List<Vec3>> routes = new HashMap<>();
        for (LivingEntity t : found) {
            if (routes.size() >= 8) {
                break;
            }
            // nearest needs a non-empty list. count > 0 implies idle held more units than there
            // were unassigned targets, so the list is never empty here.
            SlaughterbotEntity d = nearest(idle, t.getEyePosition());
            MicroNav.Result r = MicroNav.plan(level, d.position(), t.getEyePosition());
            if (r.reached()) {
                routes.put(t.getId(), trimToApproach(r.path()));
            }
        }
        List<LivingEntity> open = new ArrayList<>();
        for (LivingEntity t : found) {
            if (routes.containsKey(t.getId())) {
                open.add(t);
            }
        }
        if (open.isEmpty()) {
            return;
        }
        int ti = 0;
        // Round-robin over the routed targets: 5 disruptors over 2 targets go 3 and 2.
        for (int sent = 0; sent < count && !idle.isEmpty(); sent++) {
            LivingEntity t = open.get(ti++ % open.size());
            SlaughterbotEntity d = nearest(idle, t.getEyePosition());
            MicroNav.Result r = new MicroNav.Result(routes.get(t.getId()), true, null, null, Collections.emptyList(), 0);
            idle.remove(d);
            /* A random point 1.4-2.5 blocks around the target, slightly raised. */
            double a = level.getRandom().nextDouble() * Math.PI * 2;
            double dist = 1.4 + level.getRandom().nextDouble() * 1.1;
            Vec3 off = new Vec3(Math.cos(a) * dist, 0.3 + level.getRandom().nextDouble() * 0.6, Math.sin(a) * dist);
            d.disrupt(off, t, r.path());
            // pending counts disruptors still on their way. The sent time keeps the first dispatch
            // only, so strikers wait at most 60 ticks from it however many follow.
            disruptorsPending.merge(t.getId(), 1, Integer::sum);
            disruptorsSent.putIfAbsent(t.getId(), now);
        }
    }

    /** The path without its last node. */
    private static List<Vec3> trimToApproach(List<Vec3> path) {
        List<Vec3> out = new ArrayList<>(path);
        if (!out.isEmpty()) {
            out.remove(out.size() - 1);
        }
        return out;
    }
    // ================================================================ end of operation

    /** Ends the hunt and turns for home, telling the owner how it went. */
    private void finish() {
        if (finishing) {
            return;
        }
        // Kills give a count. No kills, nothing given up and nothing targeted gives the reason
        // from whyNobody. Otherwise the targets were there but could not be reached.
        goHome(kills > 0 ? Component.translatable("message.drones.swarm.done", kills)
                : givenUp.isEmpty() && targets.isEmpty() ? whyNobody()
                : Component.translatable("message.drones.swarm.could_not_reach", targetLabel));
    }

    /**
     * Recalls the swarm. Units without the battery to make it home self-destruct where they are.
     * Only the first call has an effect.
     */
    void goHome(Component why) {
        if (homeward) {
            return;
        }
        finishing = true;
        homeward = true;
        stopFeed();
        Vec3 h = home();
        int going = 0, lost = 0;
        if (phase == Phase.VIRTUAL) {
            // Virtual units that cannot reach home are lost right here.
            for (int i = 0; i < virtualBattery.length; i++) {
                // A unit 800 blocks from home needs 800 / 1.6 × 1.1 + 500 = 1050 battery.
                if (virtualBattery[i] > 0 && virtualBattery[i] < needToGetHome(lead, h)) {
                    virtualBattery[i] = 0;
                    lost++;
                } else if (virtualBattery[i] > 0) {
                    going++;
                }
            }
            double ahead = horizontal(lead, h);
            /* Paced like the virtual flight out. */
            this.virtualSpeed = Math.max(1.6, ahead / Mth.clamp(ahead / 1.6 * 0.3, 40, 160));
        } else {
            for (SlaughterbotEntity d : new ArrayList<>(drones)) {
                SlaughterbotEntity.Order o = d.getOrder();
                if (o == SlaughterbotEntity.Order.SELF_DESTRUCT || o == SlaughterbotEntity.Order.DEAD) {
                    continue;
                }
                if (d.getBattery() < needToGetHome(d.position(), h)) {
                    // Not enough charge to get back: detonate, staggered.
                    d.selfDestruct(10 + lost * 4);
                    drones.remove(d);
                    lost++;
                    continue;
                }
                d.hold(lead.add(cloudOffset(d.getIndex())), 0.55);
                going++;
            }
            // climbed is cleared so the homeward transit climbs to cruise altitude before heading
            // for the box.
            climbed = false;
            lead = drones.isEmpty() ? lead : centroid();
            leadVel = Vec3.ZERO;
            // setPhase from TRANSIT to TRANSIT still resets the phase timer and the stall check.
            setPhase(Phase.TRANSIT); // climb, cruise home, then land
        }
        Component back = lost > 0
                ? Component.translatable("message.drones.swarm.returning_lost", going, lost)
                : Component.translatable("message.drones.swarm.returning", going);
        notifyOwner(why.copy().append(" ").append(back));
    }

    /**
     * The owner skips the target of the drone on the feed: it is never attacked again, the
     * featured drone is sent to the nearest reachable other target if there is one, and other
     * strikers on it go back to the cloud. False if there is no target to skip.
     */
    boolean skipFeatured() {
        SlaughterbotEntity d = featured;
        if (d == null || homeward || finishing || phase != Phase.HUNT || d.isRemoved()) {
            return false;
        }
        // The target is the strike's, or the one the drone is waiting for at a breach.
        LivingEntity t = d.getOrder() == SlaughterbotEntity.Order.STRIKE ? d.getTarget() : null;
        if (t == null) {
            for (var e : waiting.entrySet()) {
                if (e.getValue() == d) {
                    t = targets.get(e.getKey());
                }
            }
        }
        if (t == null) {
            return false;
        }
        int skippedId = t.getId();
        skipped.add(skippedId);
        targets.remove(skippedId);
        killerCount.remove(skippedId);
        waiting.remove(skippedId);
        DronesMod.LOGGER.info("Swarm to {}: the owner skipped {}", targetLabel, t.getType().getDescriptionId());
        for (SlaughterbotEntity other : drones) {
            // Other strikers on the skipped target go back to the cloud. The target's count was
            // already removed above, so the next plan does not reassign it.
            if (other != d && other.getOrder() == SlaughterbotEntity.Order.STRIKE && other.getTarget() == t) {
                other.hold(lead.add(cloudOffset(other.getIndex())), 0.55);
            }
        }
        /* The next target by rank and distance from the drone; at most four route attempts. */
        List<LivingEntity> next = findTargets();
        next.removeIf(c -> skipped.contains(c.getId()) || givenUp.contains(c.getId())
                || unreachable.getOrDefault(c.getId(), -1_000L) > now - 200
                || killerCount.getOrDefault(c.getId(), 0) > 0);
        // Candidates are ordered by distance from the featured drone, not from the area centre,
        // because it is the drone that is re-routed.
        next.sort(Comparator.comparingInt(this::rank).thenComparingDouble(c -> c.distanceToSqr(d)));
        int tries = 4;
        for (LivingEntity n : next) {
            if (tries-- <= 0) {
                break;
            }
            MicroNav.Result r = MicroNav.plan(level, d.position(), n.getEyePosition());
            if (r.reached()) {
                targets.put(n.getId(), n);
                d.strike(n, trimToApproach(r.path()));
                killerCount.merge(n.getId(), 1, Integer::sum);
                // Restarting featuredSince gives the new target a full CLIP_LONGEST.
                featuredSince = now;
                sendClip(d, n.getId(), featuredDone + 1);
                return true;
            }
        }
        // Nothing reachable: the drone rejoins the cloud and the clip ends.
        d.hold(lead.add(cloudOffset(d.getIndex())), 0.55);
        // true ends the clip as cut short: the client is told, and the next clip follows after
        // CLIP_GAP.
        clipOver(d, true);
        return true;
    }

    /**
     * The owner recalls the drone on the feed: it drops its job, holds in the cloud and is not
     * tasked again. False if there is nothing to recall.
     */
    boolean recallFeatured() {
        SlaughterbotEntity d = featured;
        if (d == null || homeward || finishing || d.isRemoved()) {
            return false;
        }
        recalled.add(d.getId());
        if (d.getOrder() == SlaughterbotEntity.Order.STRIKE && d.getTarget() != null) {
            // A count that would fall to 0 is removed rather than kept at 0.
            killerCount.computeIfPresent(d.getTarget().getId(), (k, v) -> v > 1 ? v - 1 : null);
        } else if (d.getOrder() == SlaughterbotEntity.Order.BREACH && d.getBreachBlock() != null) {
            breachesUnderway.remove(d.getBreachBlock().asLong());
        }
        waiting.values().removeIf(w -> w == d);
        DronesMod.LOGGER.info("Swarm to {}: the owner recalled drone {} ({})", targetLabel, d.getIndex(), d.getOrder());
        d.hold(lead.add(cloudOffset(d.getIndex())), 0.55);
        clipOver(d, true);
        return true;
    }

    public boolean isHomeward() {
        return homeward;
    }

    public boolean isSkipped(int entityId) {
        return skipped.contains(entityId);
    }

    public boolean isRecalled(int entityId) {
        return recalled.contains(entityId);
    }

    /** The feed is running and the owner is watching it. */
    boolean feedShown() {
        return feed && !feedLeft && phase != Phase.DONE;
    }

    /** May still be aborted: not already homeward, aborted or over. */
    boolean abortable() {
        return !homeward && !aborted && phase != Phase.DONE;
    }

    /**
     * Aborts the mission. During launch the rest of the launch is cancelled and the launched units
     * turn for home once formed; later the swarm turns for home. False if it can no longer be aborted.
     */
    boolean abort() {
        if (!abortable()) {
            return false;
        }
        DronesMod.LOGGER.info("Swarm to {}: aborted by its owner in {}", targetLabel, phase);
        Component why = Component.translatable("message.drones.swarm.aborted", targetLabel);
        if (phase == Phase.LAUNCH) {
            aborted = true;
            if (launchedTotal < expected) {
                if (level.getBlockEntity(boxPos) instanceof SlaughterbotBoxBlockEntity b) {
                    b.cancelLaunch();
                }
                // expected drops to what has flown, so tickLaunch sees the launch as complete once
                // those units have formed.
                expected = launchedTotal;
            }
            // If nothing has left the box, the mission ends at once, with nothing to bring home.
            if (launchedTotal == 0) {
                end(why); // nothing has flown
            }
            return true;
        }
        goHome(why);
        return true;
    }

    /** How much battery a unit needs to fly from {@code from} to {@code home}, with margin. */
    private static double needToGetHome(Vec3 from, Vec3 home) {
        return horizontal(from, home) / 1.6 * 1.1 + 500;
    }

    // ---------------------------------------------------------------- homing

    private void tickHoming() {
        Vec3 mouth = home();
        SlaughterbotBoxBlockEntity box = level.getBlockEntity(boxPos) instanceof SlaughterbotBoxBlockEntity b ? b : null;
        /* The lead hovers above the mouth, clear of the ground and below any ceiling. */
        int mx = Mth.floor(mouth.x), mz = Mth.floor(mouth.z);
        // The lead hovers 4 above the mouth, at least 3 above the ground there, and 2 below any
        // ceiling. The ceiling cap wins if the two conflict.
        steerLead(mouth, Math.min(Math.max(mouth.y + 4, MicroNav.ground(level, mx, mz, mouth.y + 4) + 3),
                MicroNav.ceiling(level, mx, mz, mouth.y) - 2));
        holdCloud();
        /* At most one drone is sent down into the mouth every 4 ticks. */
        if (now - lastLanding >= 4) {
            // At most one holding drone is sent down per 4 ticks, so landings do not crowd the
            // mouth.
            for (SlaughterbotEntity d : drones) {
                if (d.getOrder() == SlaughterbotEntity.Order.HOLD) {
                    Vec3 over = mouth.add(0, 0.7, 0);
                    MicroNav.Result r = MicroNav.plan(level, d.position(), over);
                    // Without a route, the drone aims for 1.5 above the landing point and then
                    // drops onto it.
                    List<Vec3> path = r.reached() ? new ArrayList<>(r.path())
                            : new ArrayList<>(List.of(over.add(0, 1.5, 0)));
                    path.add(over);
                    // 0.44 blocks a tick on the way down.
                    d.followRoute(path, 0.4 * 1.1);
                    lastLanding = now;
                    break;
                }
            }
        }
        for (SlaughterbotEntity d : new ArrayList<>(drones)) {
            Vec3 p = d.position();
            // A drone is in the mouth when it is within 0.45 horizontally and 1 vertically of the
            // point 0.7 above the mouth.
            boolean there = Math.hypot(p.x - mouth.x, p.z - mouth.z) < 0.45 && Math.abs(p.y - (mouth.y + 0.7)) < 1.0;
            // 1800 ticks is 90 seconds in HOMING.
            boolean late = inPhase() > 1800; // give up on units stuck somewhere
            // This reads as (there and following its route) or late. Once late, every remaining
            // drone is taken in, wherever it is.
            if (there && d.getOrder() == SlaughterbotEntity.Order.ROUTE || late) {
                if (box != null && box.landBack()) {
                    landed++;
                } else if (late) {
                    /* No room in the box, or too late: dropped as an item where it is. */
                    ItemEntity item = new ItemEntity(level, p.x, p.y + 0.3, p.z, new ItemStack(ModItems.SLAUGHTERBOT));
                    item.setDeltaMovement(Vec3.ZERO);
                    level.addFreshEntity(item);
                    setDown++;
                } else {
                    ItemEntity item = new ItemEntity(level, mouth.x, mouth.y + 0.3, mouth.z,
                            new ItemStack(ModItems.SLAUGHTERBOT));
                    item.setDeltaMovement(Vec3.ZERO);
                    level.addFreshEntity(item);
                    setDown++;
                }
                drones.remove(d);
                d.discard();
            }
        }
        if (drones.isEmpty()) {
            notifyOwner(box == null
                    ? Component.translatable("message.drones.swarm.home_lost", setDown)
                    : setDown > 0
                    ? Component.translatable("message.drones.swarm.home_full", landed, setDown)
                    : Component.translatable("message.drones.swarm.home", landed));
            setPhase(Phase.DONE);
        }
    }

    // ================================================================ drone callbacks

    /**
     * Whether {@code d} may strike now: not while disruptors sent to its target in the last 60
     * ticks are still on their way, and, while the feed runs, only once it is or has been on
     * screen (or the clip caps are reached).
     */
    public boolean mayStrike(SlaughterbotEntity d) {
        LivingEntity t = d.getTarget();
        if (t != null) {
            Integer pending = disruptorsPending.get(t.getId());
            Long sentAt = disruptorsSent.get(t.getId());
            // A striker waits only while disruptors for its target are still counted pending and
            // the first of them left less than 60 ticks ago.
            if (pending != null && pending > 0 && sentAt != null && now - sentAt < 60) {
                return false; // wait for the disruptors
            }
        }
        // With the feed on, a unit strikes only while featured or after its clip, so no strike
        // happens off screen. Reaching either cap lifts the rule.
        return !feed || featuredDone >= MAX_FEATURED || clipsShown >= MAX_CLIPS || featured == d
                || shownDrones.contains(d.getId());
    }

    // ================================================================ the show

    /** The owner returns to a feed they left while the swarm is at the target. */
    boolean watchFeed() {
        ServerPlayer o = ownerPlayer();
        if (feedClosedOnTarget() && o != null && o.level() == level && !DroneLink.isPiloting(o)) {
            feedLeft = false;
            DronesNetworking.send(o, new SlaughterbotNet.FeedStart(targetLabel));
            if (featured != null && !featured.isRemoved()) {
                anchor = featured;
                sendClip(featured, lastClipTarget, lastClipNumber);
            }
            o.level().getChunkSource().move(o);
            DronesMod.LOGGER.info("Swarm to {}: the owner is back on the feed", targetLabel);
            return true;
        }
        return false;
    }

    /** The owner left the feed while the swarm is still at the target. */
    boolean feedClosedOnTarget() {
        return feedLeft && feed && !homeward && (phase == Phase.ARRIVE || phase == Phase.HUNT);
    }

    /** The owner walks off the feed; the mission carries on. */
    void leaveFeed() {
        if (!feed || feedLeft) {
            return;
        }
        feedLeft = true;
        ServerPlayer o = ownerPlayer();
        if (o != null) {
            DronesNetworking.send(o, new SlaughterbotNet.FeedEnd());
            o.level().getChunkSource().move(o);
        }
        DronesMod.LOGGER.info("Swarm to {}: the owner left the feed", targetLabel);
        notifyOwner(Component.translatable("message.drones.swarm.feed_left"));
    }

    /** Tells the owner's client which drone and target the current clip is about. */
    private void sendClip(SlaughterbotEntity d, int targetId, int number) {
        lastClipTarget = targetId;
        lastClipNumber = number;
        ServerPlayer o = ownerPlayer();
        if (o != null && !feedLeft) {
            DronesNetworking.send(o, new SlaughterbotNet.FeedClip(d.getId(), targetId, number));
            o.level().getChunkSource().move(o);
        }
    }

    /** A drone hit its target: the blast, the kill count and the bookkeeping. */
    public void onImpact(SlaughterbotEntity d, LivingEntity target, Vec3 at) {
        if (d == featured) {
            // featuredDone counts featured strikes that ended in an impact. The next clip number
            // is featuredDone + 1.
            featuredDone++;
            clipOver(d, false);
        }
        Blasts.kill(level, d, target, at, this);
        drones.remove(d);
        // A kill counts only if the blast actually killed the target.
        if (!target.isAlive()) {
            kills++;
        }
        // The count may reach 0 and stay in the map, where it reads as unassigned.
        killerCount.computeIfPresent(target.getId(), (k, v) -> v - 1);
        // lastPlan far in the past forces a planning pass on the next hunt tick.
        lastPlan = -100L;
    }

    /**
     * A strike ended without contact. The drone rejoins the cloud; a target that survives two
     * failed strikes is given up on.
     */
    public void onStrikeLost(SlaughterbotEntity d) {
        clipOver(d, true);
        LivingEntity t = d.getTarget();
        if (t != null) {
            killerCount.computeIfPresent(t.getId(), (k, v) -> v - 1);
            // The target survived and this is its second failed strike, so it is never attacked
            // again in this mission.
            if (t.isAlive() && strikeFails.merge(t.getId(), 1, Integer::sum) >= 2) {
                givenUp.add(t.getId());
            }
        }
        d.hold(lead.add(cloudOffset(d.getIndex())), 0.55);
        lastPlan = -100L;
    }

    /** A breach is open; the breacher holds where it is and the next pass replans. */
    public void onBreachOpened(SlaughterbotEntity d, BlockPos block) {
        breachesUnderway.remove(block.asLong());
        d.hold(d.position(), 0.55);
        lastPlan = -100L;
    }

    /** The breacher blew itself up on the block; replan shortly. */
    public void onBreachBlown(SlaughterbotEntity d, BlockPos block) {
        breachesUnderway.remove(block.asLong());
        drones.remove(d);
        clipOver(d, false);
        // The next planning pass runs 4 ticks from now, since plans need 10 ticks since lastPlan.
        lastPlan = now - 6L;
    }

    public void onBatteryDead(SlaughterbotEntity d) {
        drones.remove(d);
        clipOver(d, true);
    }

    public void onDroneGone(SlaughterbotEntity d) {
        drones.remove(d);
        if (d.getOrder() == SlaughterbotEntity.Order.DISRUPT && d.getTarget() != null) {
            // Only disruptors lower the pending count. A target whose disruptors all vanish
            // releases its strikers without waiting the full 60 ticks.
            disruptorsPending.computeIfPresent(d.getTarget().getId(), (k, v) -> v - 1);
        }
        clipOver(d, true);
    }

    // ================================================================ target selection

    /** Every eligible living thing inside the operation's scope. */
    private List<LivingEntity> findTargets() {
        List<LivingEntity> out = new ArrayList<>();
        AABB zone = zone();
        if (zone == null) {
            return out;
        }
        ServerPlayer target = mode == Mode.PLAYER ? targetPlayerEntity() : null;
        ServerPlayer launcher = ownerPlayer();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, zone)) {
            if (!eligible(level, e, box(), owner)) {
                continue;
            }
            if (mode == Mode.PLAYER) {
                // In player mode the target player is always taken. Non-players nearby are taken
                // only when all is set. Group and fair-game checks do not apply.
                if (e == target) {
                    out.add(e);
                } else if (all && !(e instanceof Player)) {
                    out.add(e);
                }
                continue;
            }
            if ((groups & TargetGroups.of(e)) == 0) {
                continue;
            }
            if (e instanceof Player p && !fairGame(p, launcher)) {
                continue;
            }
            if (mode == Mode.RADIUS) {
                Vec3 c = areaCentre();
                if (c == null || horizontal(e.position(), c) > radius) {
                    continue;
                }
            }
            out.add(e);
        }
        /* The target player always comes first. */
        if (mode == Mode.PLAYER && target != null && !out.contains(target) && target.isAlive()
                && (structure == null || insideStructure(target))) {
            // The target player goes to the head of the list even when the zone scan skipped it,
            // provided it is alive and, with a structure, inside it.
            out.add(0, target);
        }
        return out;
    }

    private boolean insideStructure(LivingEntity e) {
        return inside(structure, e);
    }

    /** Inside the box, with a little slack around it. */
    private static boolean inside(@Nullable BoundingBox b, LivingEntity e) {
        // BoundingBox maxima are the last block, whose far face is at max + 1. So +2 allows one
        // block beyond the face, and -1 one block before the min side. Vertically the slack is 2
        // below and 1 above the top face.
        return b != null
                && e.getX() >= b.minX() - 1 && e.getX() <= b.maxX() + 2
                && e.getZ() >= b.minZ() - 1 && e.getZ() <= b.maxZ() + 2
                && e.getY() >= b.minY() - 2 && e.getY() <= b.maxY() + 2;
    }

    /** The one eligibility rule, shared by the hunt and the census. */
    static boolean eligible(ServerLevel level, LivingEntity e, @Nullable BoundingBox structure, UUID owner) {
        // The owner and every drone are never eligible, whatever the mode.
        if (!e.isAlive() || e.isSpectator()
                || e instanceof ArmorStand || e instanceof AbstractDroneEntity || e.getUUID().equals(owner)) {
            return false;
        }
        if (!worthADrone(e)) {
            return false;
        }
        /* The owner's own pets are spared. */
        if (e instanceof TamableAnimal t
                && t.getOwnerReference() != null && owner.equals(t.getOwnerReference().getUUID())) {
            return false;
        }
        // With a structure, an entity counts only inside it and with its eyes not underground.
        return structure == null
                || inside(structure, e) && !MicroNav.underground(level, BlockPos.containing(e.getEyePosition()));
    }

    /** Small or water creatures not worth a drone. */
    private static final Set<EntityType<?>> NOT_WORTH_A_DRONE = Set.of(
            EntityTypes.COD, EntityTypes.SALMON, EntityTypes.PUFFERFISH, EntityTypes.TROPICAL_FISH,
            EntityTypes.SQUID, EntityTypes.GLOW_SQUID, EntityTypes.DOLPHIN, EntityTypes.TADPOLE,
            EntityTypes.AXOLOTL, EntityTypes.NAUTILUS, EntityTypes.ZOMBIE_NAUTILUS,
            EntityTypes.BEE, EntityTypes.BAT, EntityTypes.PARROT, EntityTypes.ALLAY,
            EntityTypes.VEX, EntityTypes.SILVERFISH, EntityTypes.ENDERMITE);

    /**
     * Like NOT_WORTH_A_DRONE, these types are never eligible.
     */
    private static final Set<EntityType<?>> SPARED = Set.of(
            EntityTypes.CAT, EntityTypes.WOLF, EntityTypes.ARMADILLO,
            EntityTypes.HORSE, EntityTypes.DONKEY, EntityTypes.MULE);

    /** Villagers and illager-like mobs, ranked with players. */
    private static final Set<EntityType<?>> PEOPLE = Set.of(
            EntityTypes.VILLAGER, EntityTypes.WANDERING_TRADER, EntityTypes.PILLAGER,
            EntityTypes.VINDICATOR, EntityTypes.EVOKER, EntityTypes.ILLUSIONER,
            EntityTypes.WITCH, EntityTypes.RAVAGER, EntityTypes.PIGLIN, EntityTypes.PIGLIN_BRUTE);

    /**
     * Lower = attacked first.
     *   0  iron golems
     *   1  players and {@link #PEOPLE}
     *   2  other hostiles ({@link Enemy})
     *   3  adults at least 0.8 blocks tall
     *   4  everything else (small or young)
     */
    public static int priority(LivingEntity e) {
        EntityType<?> t = e.getType();
        if (t == EntityTypes.IRON_GOLEM) {
            return 0;
        }
        if (e instanceof Player || PEOPLE.contains(t)) {
            return 1;
        }
        if (e instanceof Enemy) {
            return 2;
        }
        // Anything shorter than 0.8 blocks, or a baby of any height, ranks last.
        return e.getBbHeight() < 0.8f || e.isBaby() ? 4 : 3;
    }

    public static boolean worthADrone(LivingEntity e) {
        return !NOT_WORTH_A_DRONE.contains(e.getType()) && !SPARED.contains(e.getType());
    }

    /** {@link #priority}, with the target player of a player mission ahead of everything. */
    private int rank(LivingEntity t) {
        // -1 sorts the mission's target player ahead of rank 0.
        return mode == Mode.PLAYER && t instanceof ServerPlayer p && p.getUUID().equals(targetPlayer)
                ? -1 : priority(t);
    }

    static AABB zoneOf(BoundingBox s) {
        // The zone reaches one block higher than inside() accepts, so entities standing on the top
        // face are still scanned.
        return new AABB(s.minX() - 1, s.minY() - 2, s.minZ() - 1, s.maxX() + 2, s.maxY() + 3, s.maxZ() + 2);
    }

    /** Counts the eligible entities in a zone by target group. */
    public static int[] census(ServerLevel level, @Nullable BoundingBox structure, AABB zone, UUID owner,
            @Nullable Vec3 centre, double radius) {
        int[] n = new int[TargetGroups.COUNT];
        Player launcher = level.getPlayerByUUID(owner);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, zone)) {
            if (!eligible(level, e, structure, owner)) {
                continue;
            }
            if (centre != null && horizontal(e.position(), centre) > radius) {
                continue;
            }
            // When the owner is offline or not a server player, alliance with the owner is not
            // checked.
            if (e instanceof Player p && !fairGame(p, launcher instanceof ServerPlayer sp ? sp : null)) {
                continue;
            }
            n[TargetGroups.index(TargetGroups.of(e))]++;
        }
        return n;
    }

    @Nullable
    public AABB zone() {
        if (box() != null) {
            return zoneOf(box());
        }
        if (mode == Mode.PLAYER) {
            ServerPlayer t = targetPlayerEntity();
            // Around the target player: wider when everyone around them is attacked too.
            return t == null ? null : t.getBoundingBox().inflate(all ? 16.0 : 2);
        }
        ServerPlayer o = ownerPlayer();
        // Reached only in radius mode without a point: the zone is a box of the given radius
        // around the owner.
        return o == null ? null : o.getBoundingBox().inflate(radius);
    }

    @Nullable
    private ServerPlayer targetPlayerEntity() {
        if (targetPlayer == null) {
            return null;
        }
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(targetPlayer);
        // The target player must be alive and in this level. Otherwise the player is treated as
        // gone.
        return p != null && p.level() == level && p.isAlive() ? p : null;
    }

    // ---------------------------------------------------------------- geometry

    /** Current destination in world space, or null when there is no longer a target to fly to. */
    @Nullable
    public Vec3 destination() {
        if (homeward) {
            return home();
        }
        if (structure != null) {
            // BoundingBox bounds are inclusive block coordinates, so the +1 finds the true centre:
            // minX 10 and maxX 19 give 15.0. maxY + 1 is the top face.
            return new Vec3((structure.minX() + structure.maxX() + 1) / 2.0, structure.maxY() + 1,
                    (structure.minZ() + structure.maxZ() + 1) / 2.0);
        }
        if (mode == Mode.PLAYER) {
            ServerPlayer t = targetPlayerEntity();
            return t == null ? null : t.position();
        }
        return areaCentre();
    }

    /**
     * The area's centre: the given point, put on the ground when its chunk is loaded; without a
     * point, the owner's position.
     */
    @Nullable
    private Vec3 areaCentre() {
        if (areaAt != null) {
            int x = Mth.floor(areaAt.x), z = Mth.floor(areaAt.z);
            // x >> 4 is the chunk coordinate, also for negative x, because x is floored first.
            // Over an unloaded chunk the given height is used unchanged.
            return level.hasChunk(x >> 4, z >> 4)
                    ? new Vec3(areaAt.x, MicroNav.ground(level, x, z, areaAt.y), areaAt.z)
                    : areaAt;
        }
        ServerPlayer o = ownerPlayer();
        return o != null && o.level() == level ? o.position() : null;
    }

    /** The structure, or the area around the given point. */
    @Nullable
    BoundingBox box() {
        return structure != null ? structure : areaBox;
    }

    public static BoundingBox areaBox(ServerLevel level, int x, int z, int radius) {
        // The area box spans the full build height, so anything in the column counts.
        return new BoundingBox(x - radius, level.getMinY(), z - radius, x + radius,
                level.getMaxY() - 1, z + radius);
    }

    /** Players that may be attacked: not spectators, creative, invulnerable or allied to the launcher. */
    static boolean fairGame(Player p, @Nullable ServerPlayer launcher) {
        return !p.isSpectator() && !p.isCreative()
                && !p.getAbilities().invulnerable && (launcher == null || !p.isAlliedTo(launcher));
    }

    private Vec3 home() {
        if (level.getBlockEntity(boxPos) instanceof SlaughterbotBoxBlockEntity box) {
            return box.mouth();
        }
        // Without the box entity, home is the centre of its block.
        return Vec3.atCenterOf(boxPos);
    }

    /**
     * Where the cloud circles at the target. Under a roof: an air pocket near the target, found
     * once per destination and reused. In the open: above a structure, or beside the target
     * point, clear of the terrain.
     */
    private Vec3 holdingPoint(Vec3 dest) {
        if (MicroNav.roofed(level)) {
            // The air-pocket search runs again only when the destination has moved more than 16
            // blocks from the one it was found for.
            if (underRoofHold == null || underRoofHoldFor == null || underRoofHoldFor.distanceTo(dest) > 16) {
                // Over a structure the search starts at the lower of 3 above its top and 8 above
                // its middle: with minY 40 and maxY 80, that is min(83, 68) = 68.
                Vec3 near = structure != null
                        ? new Vec3(dest.x, Math.min(structure.maxY() + 3, (structure.minY() + structure.maxY()) / 2.0 + 8), dest.z)
                        : dest.add(0, 4, 0);
                Vec3 p = MicroNav.airPocket(level, near, 40);
                if (p == null) {
                    // Nothing is cached here, so the search runs again on the next call.
                    return near; // no air pocket found
                }
                underRoofHold = p;
                underRoofHoldFound = true;
                underRoofHoldFor = dest;
            }
            return underRoofHold;
        }
        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(dest.x), Mth.floor(dest.z));
        if (structure != null) {
            int top = Math.max(ground, structure.maxY());
            // The hold is 6 above the higher of the ground and the structure top, and never closer
            // than 2 below the build limit.
            return new Vec3(dest.x, Math.min(top + 6, level.getMaxY() - 2), dest.z);
        }
        Vec3 from = lead.subtract(dest);
        Vec3 h = new Vec3(from.x, 0, from.z);
        // When the lead is straight above the destination, the hold is placed on the +x side.
        if (h.lengthSqr() < 1) {
            h = new Vec3(1, 0, 0);
        }
        // The hold sits on the lead's side of the target: 9 blocks out, or 3 in radius mode.
        Vec3 p = dest.add(h.normalize().scale(mode == Mode.RADIUS ? 3 : 9));
        int g = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(p.x), Mth.floor(p.z));
        // The hold stays at least 5 above the ground there and 4 above the destination.
        return new Vec3(p.x, Math.max(g + 5, dest.y + 4), p.z);
    }

    // ---------------------------------------------------------------- steering

    /**
     * Flies the lead point toward {@code to} at the given altitude, with limited acceleration,
     * slowing on approach.
     */
    private void steerLead(Vec3 to, double altitude) {
        Vec3 goal = new Vec3(to.x, altitude, to.z);
        Vec3 d = goal.subtract(lead);
        double len = d.length();
        /* Arrive steering: capped speed far out, sqrt(0.12 * distance) close in. */
        double want = Math.min(1.6 * 0.92, Math.sqrt(0.12 * len));
        Vec3 desired = len > 0.001 ? d.scale(want / len) : Vec3.ZERO;
        Vec3 dv = desired.subtract(leadVel);
        if (dv.length() > 0.06) {
            // Velocity changes by at most 0.06 a tick, so going from rest to the cap takes about
            // 25 ticks.
            dv = dv.normalize().scale(0.06);
        }
        leadVel = leadVel.add(dv);
        // Slow down when the drones have fallen behind the lead.
        Vec3 c = cloudCentre();
        if (c.distanceTo(lead) > 6) {
            // The speed is cut by 40% on every tick the cloud lags more than 6 blocks behind.
            leadVel = leadVel.scale(0.6);
        }
        lead = lead.add(leadVel);
    }

    /** Horizontal distance, ignoring height. */
    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * The altitude that clears the loaded terrain under and ahead of the lead point by 9 blocks.
     * Over unloaded terrain it never goes lower than the current height.
     */
    private double cruiseAltitude(Vec3 at) {
        if (MicroNav.roofed(level)) {
            return cruiseUnderRoof(at);
        }
        double h = 0;
        boolean unseen = false;
        // Heights are sampled at the lead and at 12, 24 and 36 ticks ahead at the current
        // velocity, each on a 3×3 grid 4 blocks apart: 36 columns in all.
        for (int k = 0; k <= 3; k++) {
            Vec3 p = at.add(leadVel.scale(k * 12));
            for (int dx = -4; dx <= 4; dx += 4) {
                for (int dz = -4; dz <= 4; dz += 4) {
                    int x = Mth.floor(p.x) + dx, z = Mth.floor(p.z) + dz;
                    if (!level.hasChunk(x >> 4, z >> 4)) {
                        unseen = true;
                        continue;
                    }
                    h = Math.max(h, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z));
                }
            }
        }
        // If any sample chunk is unloaded, the swarm never descends below its current height.
        return unseen ? Math.max(h + 9, at.y) : h + 9;
    }

    /**
     * The cruise altitude under a roof: from samples under and ahead of the lead, 6 blocks above
     * the highest floor, or midway between floor and ceiling where the gap is too low, and
     * always at least 4 blocks below the roof.
     */
    private double cruiseUnderRoof(Vec3 at) {
        double h = -Double.MAX_VALUE;
        double cap = Double.MAX_VALUE;
        for (int k = 0; k <= 3; k++) {
            Vec3 p = at.add(leadVel.scale(k * 12));
            for (int dx = -4; dx <= 4; dx += 4) {
                for (int dz = -4; dz <= 4; dz += 4) {
                    int x = Mth.floor(p.x) + dx, z = Mth.floor(p.z) + dz;
                    if (!level.hasChunk(x >> 4, z >> 4)) {
                        continue;
                    }
                    int g = MicroNav.ground(level, x, z, at.y);
                    int top = MicroNav.ceiling(level, x, z, Math.max(at.y, g));
                    if (g >= MicroNav.roofTop(level) - 2 || top - g < 4) {
                        continue; // up at the roof, or too low a gap
                    }
                    h = Math.max(h, g);
                    cap = Math.min(cap, top - 3);
                }
            }
        }
        // No usable sample: keep the current height.
        if (h == -Double.MAX_VALUE) {
            return at.y;
        }
        double want = h + 6;
        // Floor 60 with cap 70 gives 66. Floor 60 with cap 63 gives max(61.5, 61.5) = 61.5, midway
        // in the gap.
        double alt = cap < want ? Math.max(h + 1.5, (h + cap) / 2) : want;
        return Math.min(alt, MicroNav.roofTop(level) - 4);
    }

    /** Keeps every holding drone at its place in the cloud around the lead. */
    private void holdCloud() {
        for (SlaughterbotEntity d : drones) {
            SlaughterbotEntity.Order o = d.getOrder();
            if (o != SlaughterbotEntity.Order.HOLD && o != SlaughterbotEntity.Order.LIFT) {
                continue;
            }
            d.hold(lead.add(cloudOffset(d.getIndex())), 1.85);
        }
    }

    /** Drone {@code i}'s place on a spiral around the lead point (32 places). */
    private static Vec3 cloudOffset(int i) {
        double n = 32.0;
        // y runs from +0.96875 (i = 0) down to -0.96875 (i = 31), and r keeps each point on the
        // unit sphere. The step of 2.39996323 radians, the golden angle, spreads successive places
        // around the lead. The sphere is stretched to 2.3 blocks across and 1 block up and down.
        double y = 1.0 - (i + 0.5) / n * 2.0;
        double r = Math.sqrt(1.0 - y * y);
        double th = i * 2.39996323;
        return new Vec3(Math.cos(th) * r * 2.3, y * 1.0, Math.sin(th) * r * 2.3);
    }

    /** A push away from other drones closer than 0.6 blocks, capped at 0.2. */
    public Vec3 separation(SlaughterbotEntity self) {
        Vec3 push = Vec3.ZERO;
        for (SlaughterbotEntity o : drones) {
            if (o == self) {
                continue;
            }
            Vec3 d = self.position().subtract(o.position());
            double l2 = d.lengthSqr();
            // 0.36 is 0.6 squared. The push grows as 0.05 / distance: 0.1 at 0.5 apart. Drones at
            // the same point give no direction and are skipped.
            if (l2 < 0.36 && l2 > 1.0E-6) {
                push = push.add(d.scale(0.05 / l2)); // strongest at contact
            }
        }
        // The sum over all neighbours is capped at 0.2 in length.
        return push.length() > 0.2 ? push.normalize().scale(0.2) : push;
    }

    /** The centre of the drones that are not stuck; the whole cloud's centroid if all are. */
    private Vec3 cloudCentre() {
        Vec3 s = Vec3.ZERO;
        int n = 0;
        for (SlaughterbotEntity d : drones) {
            if (!d.isStuck()) {
                s = s.add(d.position());
                n++;
            }
        }
        return n == 0 ? centroid() : s.scale(1.0 / n);
    }

    private Vec3 centroid() {
        if (drones.isEmpty()) {
            return lead;
        }
        Vec3 s = Vec3.ZERO;
        for (SlaughterbotEntity d : drones) {
            s = s.add(d.position());
        }
        return s.scale(1.0 / drones.size());
    }

    private static SlaughterbotEntity nearest(List<SlaughterbotEntity> list, Vec3 p) {
        // The list must not be empty: its first entry is read before the loop.
        SlaughterbotEntity best = list.get(0);
        double bd = Double.MAX_VALUE;
        for (SlaughterbotEntity d : list) {
            double dd = d.distanceToSqr(p);
            if (dd < bd) {
                bd = dd;
                best = d;
            }
        }
        return best;
    }

    /**
     * Keeps the drones' chunks and the chunk ahead of the lead running; once a second also keeps
     * the target box, and the launcher's chunk during launch and homing.
     */
    private void keepLoaded() {
        Set<Long> done = new HashSet<>();
        for (SlaughterbotEntity d : drones) {
            ChunkPos c = d.chunkPosition();
            if (done.add(c.pack())) {
                DroneChunkLoading.keepRunning(level, c);
            }
        }
        if (phase == Phase.TRANSIT && lead != null && !drones.isEmpty()) {
            Vec3 ahead = lead.add(leadVel.scale(16));
            ChunkPos c = ChunkPos.containing(BlockPos.containing(ahead.x, ahead.y, ahead.z));
            if (done.add(c.pack())) {
                DroneChunkLoading.keepRunning(level, c);
            }
        }
        // Below this line, work runs once a second at 20 ticks a second.
        if (now % 20 != 0) {
            return;
        }
        if (box() != null && !homeward) {
            Missions.keepBox(level, box());
        }
        if (phase == Phase.LAUNCH || phase == Phase.HOMING) {
            DroneChunkLoading.keep(level, ChunkPos.containing(boxPos));
        }
    }

    // ================================================================ the clip ladder

    private void startFeed() {
        ServerPlayer o = ownerPlayer();
        if (feedLeft || o == null || o.level() != level || DroneLink.isPiloting(o)) {
            return;
        }
        feed = true;
        // The first clip comes no sooner than 50 ticks after the feed starts.
        featureReadyAt = now + 50;
        anchor = drones.isEmpty() ? null : drones.get(0);
        DronesNetworking.send(o, new SlaughterbotNet.FeedStart(targetLabel));
        o.level().getChunkSource().move(o);
    }

    /** Per-tick upkeep of the feed: ends overlong clips, picks the next one, and decides when the feed is over. */
    private void tickFeed() {
        if (!feed) {
            return;
        }
        ServerPlayer o = ownerPlayer();
        if (o == null || o.level() != level || !o.isAlive()) {
            stopFeed();
            return;
        }
        // CLIP_LONGEST is 280 ticks, or 14 seconds.
        if (featured != null && (featured.isRemoved() || now - featuredSince > CLIP_LONGEST)) {
            clipOver(featured, true);
        }
        if (featured == null) {
            pickNextClip();
        }
        DroneChunkLoading.keep(level, o.chunkPosition());
        Entity want = featured != null ? featured : anchor;
        /* Without a live anchor, follow the drone nearest the old anchor (or the lead). */
        if (want == null || want.isRemoved() && now >= holdAnchorUntil) {
            // After a clip ends on its own, a removed anchor is kept until holdAnchorUntil. After
            // that, the drone nearest the old anchor takes over.
            want = drones.isEmpty() ? null : nearest(drones, anchor != null ? anchor.position() : lead);
        }
        if (want != anchor) {
            anchor = want;
            if (anchor != null && !feedLeft) {
                o.level().getChunkSource().move(o);
            }
        }
        boolean shownAll = (featuredDone >= MAX_FEATURED || clipsShown >= MAX_CLIPS)
                && featured == null && now >= nextClipAt;
        /* Nothing to show for a while (longer while unshown strikes are underway) during the hunt. */
        boolean nothingMore = featured == null && nothingToShowSince >= 0
                && now - nothingToShowSince > (strikesUnderway() ? 60 : 10)
                && (phase == Phase.HUNT && inPhase() > 60 || phase == Phase.DONE);
        // The feed stops when the caps are reached, when there has been nothing to show for long
        // enough, when the mission is over, when no anchor is left, or after 7200 ticks (6
        // minutes) of hunt with nothing featured.
        if (shownAll || nothingMore || phase == Phase.DONE || anchor == null
                || phase == Phase.HUNT && inPhase() > 7200 && featured == null) {
            stopFeed();
        }
    }

    /**
     * Picks the next drone to feature: first a breacher not yet shown, then the unshown striker
     * with the best rank and least flight left, then an unshown waiter.
     */
    private void pickNextClip() {
        if (now < featureReadyAt || now < nextClipAt || clipsShown >= MAX_CLIPS) {
            return;
        }
        SlaughterbotEntity pick = null;
        boolean breach = false;
        {
            if (breachClips < MAX_BREACH_CLIPS) {
                for (SlaughterbotEntity d : drones) {
                    if (d.getOrder() == SlaughterbotEntity.Order.BREACH && d.getState() != SlaughterbotEntity.STATE_FALLING
                            && !shownDrones.contains(d.getId())) {
                        pick = d;
                        breach = true;
                        break;
                    }
                }
            }
        }
        int waitingFor = -1; // target id of a picked waiter
        {
            if (pick == null && featuredDone < MAX_FEATURED) {
                double best = Double.MAX_VALUE;
                for (SlaughterbotEntity d : drones) {
                    LivingEntity t = d.getTarget();
                    if (d.getOrder() != SlaughterbotEntity.Order.STRIKE || t == null || !t.isAlive()
                            || shownDrones.contains(d.getId())) {
                        continue;
                    }
                    double left = d.flightLeft();
                    // Rank dominates; flight left breaks ties.
                    double dd = (rank(t) + 1) * 1_000_000.0 + Math.min(left * left, 999_999.0);
                    if (dd < best) {
                        best = dd;
                        pick = d;
                    }
                }
                if (pick == null) {
                    for (var e : waiting.entrySet()) {
                        SlaughterbotEntity w = e.getValue();
                        if (!w.isRemoved() && w.getOrder() == SlaughterbotEntity.Order.ROUTE
                                && !shownDrones.contains(w.getId())) {
                            pick = w;
                            waitingFor = e.getKey();
                            break;
                        }
                    }
                }
            }
        }
        if (pick == null) {
            if (nothingToShowSince < 0) {
                nothingToShowSince = now;
            }
            return;
        }
        nothingToShowSince = -1;
        featured = pick;
        featuredSince = now;
        clipsShown++;
        shownDrones.add(pick.getId());
        if (breach) {
            breachClips++;
        }
        pick.setFeatured(true);
        anchor = pick;
        LivingEntity t = pick.getTarget();
        // A breach clip sends FEED_BREACH and number 0. A strike clip sends its target. A waiter's
        // clip sends the target it waits for.
        sendClip(pick, breach ? FEED_BREACH : t != null ? t.getId() : waitingFor,
                breach ? 0 : featuredDone + 1);
    }

    /** Ends the clip of {@code d} and schedules the next one. */
    private void clipOver(SlaughterbotEntity d, boolean linkLost) {
        if (d != featured) {
            return;
        }
        featured = null;
        lastClipEnd = now;
        // A clip cut short is followed after 16 ticks. One that ended on its own is followed after
        // 56.
        nextClipAt = now + (linkLost ? CLIP_GAP : AFTERMATH_GAP);
        // After a clip that ended on its own, the feed stays on its drone until the next clip.
        holdAnchorUntil = linkLost ? -1 : nextClipAt;
        d.setFeatured(false);
        /* A clip cut short is ended on the client explicitly. */
        if (linkLost && !feedLeft) {
            ServerPlayer o = ownerPlayer();
            if (o != null) {
                // The ids -1, -1 end the clip on the client, with the current impact count as the
                // number.
                DronesNetworking.send(o, new SlaughterbotNet.FeedClip(-1, -1, featuredDone));
            }
        }
    }

    /** Whether any strike, breach or waiter not yet shown is underway. */
    private boolean strikesUnderway() {
        for (SlaughterbotEntity d : drones) {
            SlaughterbotEntity.Order o = d.getOrder();
            if ((o == SlaughterbotEntity.Order.STRIKE || o == SlaughterbotEntity.Order.BREACH)
                    && !shownDrones.contains(d.getId())) {
                return true;
            }
        }
        for (SlaughterbotEntity w : waiting.values()) {
            if (!w.isRemoved() && !shownDrones.contains(w.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether {@code d} may breach now: while the feed runs, only once it is or has been on
     * screen (or the clip caps are reached).
     */
    public boolean mayBreach(SlaughterbotEntity d) {
        return !feed || breachClips >= MAX_BREACH_CLIPS || clipsShown >= MAX_CLIPS || featured == d
                || shownDrones.contains(d.getId());
    }

    /** Why the swarm found nobody to attack. */
    private Component whyNobody() {
        if (!unreachable.isEmpty()) {
            return Component.translatable("message.drones.swarm.out_of_reach", targetLabel);
        }
        AABB z = zone();
        if (z != null && mode != Mode.PLAYER) {
            int[] c = census(level, box(), z, owner, mode == Mode.RADIUS ? areaCentre() : null, radius);
            int others = TargetGroups.chosen(c, 0b01111) - TargetGroups.chosen(c, groups);
            if (others > 0) {
                return Component.translatable("message.drones.swarm.none_hostile", targetLabel, others);
            }
        }
        return Component.translatable("message.drones.swarm.nobody", targetLabel);
    }

    private void stopFeed() {
        if (!feed) {
            return;
        }
        feed = false;
        anchor = null;
        ServerPlayer o = ownerPlayer();
        if (o != null && !feedLeft) {
            DronesNetworking.send(o, new SlaughterbotNet.FeedEnd());
            o.level().getChunkSource().move(o);
        }
    }

    /** The entity the feed is centred on, while the owner watches. */
    @Nullable
    public Entity feedAnchor() {
        return feed && !feedLeft ? anchor : null;
    }

    // ================================================================ bookkeeping

    void notifyOwner(Component msg) {
        ServerPlayer o = ownerPlayer();
        if (o != null) {
            o.sendSystemMessage(Component.translatable("message.drones.swarm.prefix")
                    .withStyle(ChatFormatting.DARK_RED)
                    .append(Component.literal(" "))
                    .append(msg.copy().withStyle(ChatFormatting.GRAY)));
        }
    }

    static String distanceText(double blocks) {
        // 1234 blocks shows as "1.2 km". 999.6 rounds to "1000 m".
        return blocks >= 1000 ? String.format("%.1f km", blocks / 1000) : Math.round(blocks) + " m";
    }

    /** Ends the mission: cancels an unfinished launch, stops the feed and blows up what is still flying. */
    void end(@Nullable Component why) {
        if (phase == Phase.DONE) {
            return;
        }
        /* Cancel a launch that never finished. */
        if (phase == Phase.LAUNCH && level.getBlockEntity(boxPos) instanceof SlaughterbotBoxBlockEntity b) {
            b.cancelLaunch();
        }
        stopFeed();
        // DONE is set before the detonations, so later calls to end return at once.
        setPhase(Phase.DONE);
        for (SlaughterbotEntity d : drones) {
            // Each drone detonates at a random delay of 3 to 12 ticks.
            d.selfDestruct(3 + level.getRandom().nextInt(10));
        }
        if (why != null) {
            notifyOwner(why);
        }
    }
}
