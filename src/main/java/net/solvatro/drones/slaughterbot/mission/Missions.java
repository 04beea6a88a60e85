package net.solvatro.drones.slaughterbot.mission;

import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.solvatro.drones.network.DronesNetworking;
import net.solvatro.drones.slaughterbot.SlaughterbotBoxBlockEntity;
import net.solvatro.drones.slaughterbot.SlaughterbotNet;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks every active {@link Mission} and the players' pending target
 * selections. All state is server-only and cleared when the server stops.
 */
public final class Missions {
    /** Boxes within this many blocks of the player can launch. */
    public static final double BOX_RANGE = 192.0;

    /** A selection expires after this many ticks. */
    private static final int SELECTION_TICKS = 2400; // two minutes

    /**
     * Insertion order means missions tick in launch order, and the "first mission" lookups below
     * (feeds, feedAct) pick the earliest launched.
     */
    private static final Map<UUID, Mission> ACTIVE = new java.util.LinkedHashMap<>();
    /** The target each player has selected, cleared on launch, on disconnect or when it expires. */
    private static final Map<UUID, Selection> SELECTIONS = new java.util.HashMap<>();

    /** A selected target not yet launched at. */
    private record Selection(net.minecraft.server.level.ServerLevel level, BoundingBox box, long until, boolean structure) {}

    private Missions() {
    }

    public static @Nullable Mission get(UUID id) {
        return ACTIVE.get(id);
    }

    public static void tick(MinecraftServer server) {
        // Iterates a copy so finished missions can be removed from ACTIVE inside the loop without
        // a ConcurrentModificationException.
        for (Mission m : new java.util.ArrayList<>(ACTIVE.values())) {
            m.tick();
            if (m.isOver()) ACTIVE.remove(m.id);
        }
        if (!SELECTIONS.isEmpty()) {
            // Each selection expires by its own level's game time, so one that ran past until is
            // gone before the keepalive and spawn passes below.
            SELECTIONS.entrySet().removeIf(e -> e.getValue().level.getGameTime() > e.getValue().until);
            // Keep selected areas loaded before any strike begins.
            if (server.getTickCount() % 20 == 0)
                for (Selection s : SELECTIONS.values()) keepBox(s.level, s.box);
        }
        // Top up hostiles in targeted structures, offset from the chunk keepalive.
        if (server.getTickCount() % 20 == 7) {
            // Homeward missions no longer get monsters topped up.
            for (Mission m : ACTIVE.values())
                if (m.structure != null && !m.homeward) spawnIn(m.level, m.structure, m.owner);
            // Only structure selections are topped up, counted against the selecting player as
            // owner; map-point areas are not.
            for (var e : SELECTIONS.entrySet())
                if (e.getValue().structure) spawnIn(e.getValue().level, e.getValue().box, e.getKey());
        }
        StructureScanner.tick(server);
    }

    /** Releases everything when the server stops. */
    public static void onServerStopped() {
        ACTIVE.clear();
        SELECTIONS.clear();
        StructureScanner.clear();
    }

    public static void onDisconnect(ServerPlayer player) {
        SELECTIONS.remove(player.getUUID());
        StructureScanner.forget(player);
    }

    static void keepBox(net.minecraft.server.level.ServerLevel level, BoundingBox b) {
        // The >> 4 shift rounds down for negative coordinates too, e.g. -1 gives chunk -1. The box
        // is padded by one chunk on each side.
        int cx0 = (b.minX() >> 4) - 1, cx1 = (b.maxX() >> 4) + 1;
        int cz0 = (b.minZ() >> 4) - 1, cz1 = (b.maxZ() >> 4) + 1;
        // Clamp large areas rather than force-loading half the map.
        if ((cx1 - cx0) * (cz1 - cz0) > 324) {
            // Oversized areas shrink to an 18 by 18 chunk window, mx - 9 to mx + 8, centred on the
            // box's middle chunk.
            int mx = (cx0 + cx1) / 2, mz = (cz0 + cz1) / 2;
            cx0 = mx - 9; cx1 = mx + 8; cz0 = mz - 9; cz1 = mz + 8;
        }
        for (int x = cx0; x <= cx1; x++)
            for (int z = cz0; z <= cz1; z++)
                net.solvatro.drones.drone.DroneChunkLoading.keep(level, new net.minecraft.world.level.ChunkPos(x, z));
    }

    /**
     * Running counters that only ever increase; nothing here resets them, not even
     * onServerStopped.
     */
    public static int spawnPasses, spawnTries, spawnMade;

    /**
     * Tries to spawn monsters inside a targeted box until the owner's hostile
     * count there reaches a cap based on the box's size.
     */
    private static void spawnIn(net.minecraft.server.level.ServerLevel level, BoundingBox b, UUID owner) {
        spawnPasses++;
        // The pass is counted even when difficulty or the game rule forbids spawning.
        if (level.getDifficulty() == Difficulty.PEACEFUL
                || !level.getGameRules().get(GameRules.SPAWN_MOBS)) return;

        int cx0 = b.minX() >> 4, cx1 = b.maxX() >> 4, cz0 = b.minZ() >> 4, cz1 = b.maxZ() >> 4;
        // Inclusive chunk count. A 3 by 3 chunk box gives 9 chunks, cap max(4, 9 / 2) = 4; a 10 by
        // 10 box gives 50, clamped to 24.
        int chunks = (cx1 - cx0 + 1) * (cz1 - cz0 + 1);
        // The cap scales with the box's chunk count.
        int cap = net.minecraft.util.Mth.clamp(chunks / 2, 4, 24);

        int[] now = Mission.census(level, b, Mission.zoneOf(b), owner, null, 0);
        // Nothing spawns once the owner's hostile count in the box has reached the cap.
        if (TargetGroups.hostile(now) >= cap) return;
        // At most 12 tries per pass, but only 2 for a single-chunk box.
        int tries = Math.min(12, chunks * 2);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int i = 0; i < tries; i++) {
            // The span is inclusive, so x and z fall anywhere from min to max.
            int x = b.minX() + level.getRandom().nextInt(b.getXSpan());
            int z = b.minZ() + level.getRandom().nextInt(b.getZSpan());
            LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
            // Unloaded chunks are skipped; this never loads a chunk just to spawn in it.
            if (chunk == null) continue;

            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (MicroNav.roofed(level)) {
                // Under a roof, pick a random height within the box and find ground there.
                y = MicroNav.ground(level, x, z, b.minY() + level.getRandom().nextInt(Math.max(1, b.getYSpan())));
            } else if (level.getRandom().nextInt(3) == 0) {
                // Sometimes spawn below the surface: go down through solid blocks,
                // then down to the floor of the air gap beneath them.
                int yy = y - 2;
                while (yy > b.minY() && !level.getBlockState(p.set(x, yy, z)).isAir()) yy--;
                while (yy > b.minY() && level.getBlockState(p.set(x, yy - 1, z)).isAir()) yy--;
                // If the walk reached the box floor, the surface height is kept. This branch runs
                // on about one try in three.
                if (yy > b.minY()) y = yy;
            }

            spawnTries++;
            // The filter accepts every type; the callback only counts spawned mobs.
            NaturalSpawner.spawnCategoryForPosition(
                    MobCategory.MONSTER, level, chunk, new BlockPos(x, y, z),
                    (type, w, pos, c) -> true,
                    (mob, c) -> spawnMade++);
        }
    }

    /** Selects a scanned structure as the pending target, or clears the selection if the key is unknown. */
    public static void select(ServerPlayer player, long key) {
        StructureScanner.Entry e = StructureScanner.find(player, key);
        // An unknown key drops any existing selection.
        if (e == null) { SELECTIONS.remove(player.getUUID()); return; }
        SELECTIONS.put(player.getUUID(),
                new Selection(player.level(), e.box(), player.level().getGameTime() + SELECTION_TICKS, true));
        keepBox(player.level(), e.box()); // before any swarm has committed to it
    }

    /** Selects an area around a map point as the pending target. */
    private static void selectArea(ServerPlayer player, BoundingBox area) {
        // The previous selection is read before being replaced so the two boxes can be compared.
        Selection old = SELECTIONS.get(player.getUUID());
        SELECTIONS.put(player.getUUID(),
                new Selection(player.level(), area, player.level().getGameTime() + SELECTION_TICKS, false));
        // Only load chunks again when the area changed.
        if (old == null || !old.box.equals(area)) keepBox(player.level(), area);
    }

    public static void cancelSelection(ServerPlayer player) {
        SELECTIONS.remove(player.getUUID());
    }

    /**
     * The player's nearest owned, non-empty loaded box within range that
     * isn't already launching.
     */
    public static @Nullable SlaughterbotBoxBlockEntity nearestBox(ServerPlayer player) {
        SlaughterbotBoxBlockEntity best = null;
        // Seeding with the squared range makes the comparison strict: a box exactly at BOX_RANGE
        // is never chosen.
        double bd = BOX_RANGE * BOX_RANGE;
        for (var be : SlaughterbotBoxBlockEntity.loaded()) {
            if (be.isRemoved() || be.getLevel() != player.level()) continue;
            if (be.getCountShown() <= 0 || be.isLaunching()) continue;
            if (!be.isOwner(player.getUUID())) continue;
            double d = player.distanceToSqr(Vec3.atCenterOf(be.getBlockPos()));
            if (d < bd) { bd = d; best = be; }
        }
        return best;
    }

    /** How many owned, loaded units are in range, and in how many boxes: {units, boxes}. */
    public static int[] unitsReady(ServerPlayer player) {
        int units = 0, boxes = 0;
        for (var be : SlaughterbotBoxBlockEntity.loaded()) {
            if (be.isRemoved() || be.getLevel() != player.level()) continue;
            // Unlike nearestBox, empty boxes are not skipped, so they still add to the box count.
            if (!be.isOwner(player.getUUID()) || be.isLaunching()) continue;
            if (player.distanceToSqr(Vec3.atCenterOf(be.getBlockPos())) >= BOX_RANGE * BOX_RANGE) continue;
            units += be.getCountShown(); boxes++;
        }
        return new int[]{units, boxes};
    }

    /**
     * What the tablet shows before committing, computed on the server.
     */
    public record Plan(boolean ok, Component message, int units,
                       double distance, int etaTicks, int range,
                       @Nullable BoundingBox structure, String label,
                       @Nullable UUID targetPlayer, int[] census,
                       @Nullable Vec3 areaAt) {}

    public static Plan plan(ServerPlayer player, int mode, long key, String name, int radius) {
        return plan(player, mode, key, name, radius, 0, 0);
    }

    public static Plan plan(ServerPlayer player, int mode, long key, String name, int radius, int x, int z) {
        SlaughterbotBoxBlockEntity box = nearestBox(player);
        if (box == null) return fail("message.drones.tablet.no_units");
        // Units come from the nearest box alone, not from all boxes in range.
        int units = net.solvatro.drones.slaughterbot.BoxPile.launchSize(box.getCountShown());

        Vec3 from = Vec3.atCenterOf(box.getBlockPos());
        BoundingBox structure = null, area = null;
        UUID target = null;
        String label;
        Vec3 to;

        // Mode 0 is a structure, 1 a player, 3 a map point; any other mode counts around the
        // caller.
        if (mode == 0) {
            var e = StructureScanner.find(player, key);
            if (e == null) return fail("message.drones.tablet.no_structure");
            structure = e.box();
            label = e.label();
            // Aims at the top centre of the structure.
            to = new Vec3((structure.minX() + structure.maxX()) / 2.0, structure.maxY(),
                    (structure.minZ() + structure.maxZ()) / 2.0);
        } else if (mode == 1) {
            // Exact-name lookup first, then a case-insensitive scan where the last match wins.
            ServerPlayer t = player.level().getServer().getPlayerList().getPlayerByName(name.trim());
            if (t == null) for (var other : player.level().getServer().getPlayerList().getPlayers())
                if (other.getGameProfile().name().equalsIgnoreCase(name.trim())) t = other;
            if (t == null) return fail("message.drones.tablet.no_player");
            if (t == player) return fail("message.drones.tablet.self");
            if (t.level() != player.level()) return fail("message.drones.tablet.other_dimension");
            target = t.getUUID();
            label = t.getGameProfile().name();
            to = t.position();
        } else if (mode == 3) {
            // A map point: target the area around it.
            var lvl = player.level();
            if (!lvl.getWorldBorder().isWithinBounds(x + 0.5, z + 0.5))
                return fail("message.drones.tablet.outside_world");
            area = Mission.areaBox(lvl, x, z, radius);
            // Planning a map point already replaces the player's selection and loads its chunks,
            // even if the launch never happens.
            selectArea(player, area);
            label = name.isBlank()
                    ? Component.translatable("message.drones.tablet.point_label", x, z).getString()
                    : name.trim();
            // Ground is only read from a loaded chunk; otherwise the player's own height is used.
            double y = lvl.hasChunk(x >> 4, z >> 4) ? MicroNav.ground(lvl, x, z, player.getY()) : player.getY();
            to = new Vec3(x + 0.5, y, z + 0.5);
        } else {
            label = Component.translatable("message.drones.tablet.radius_label", radius).getString();
            to = player.position();
        }

        // Horizontal distance only; height difference is ignored.
        double dist = Math.sqrt((to.x - from.x) * (to.x - from.x) + (to.z - from.z) * (to.z - from.z));
        // For example 160 blocks gives 160 / 1.6 + 60 = 160 ticks.
        int eta = (int) (dist / 1.6) + 60;
        // Range 0 below three quarters of the budget, 1 below the budget, 2 beyond it.
        int budget = 30 * 20 * 7;
        // The budget is 4200 ticks, so range 0 means an eta under 3150 ticks, about 4944 blocks.
        int range = eta < budget * 3 / 4 ? 0 : eta < budget ? 1 : 2;

        // Player mode keeps an empty census.
        int[] census = new int[0];
        if (structure != null)
            census = Mission.census(player.level(), structure, Mission.zoneOf(structure), player.getUUID(), null, 0);
        else if (mode == 2)
            // Radius mode counts around the caller.
            census = Mission.census(player.level(), null, player.getBoundingBox().inflate(radius),
                    player.getUUID(), player.position(), radius);
        else if (area != null)
            // A map point is counted within its own area.
            census = Mission.census(player.level(), area, Mission.zoneOf(area),
                    player.getUUID(), to, radius);

        return new Plan(true, Component.empty(), units, dist, eta, range, structure, label,
                target, census, mode == 3 ? to : null);
    }

    private static Plan fail(String key) {
        return new Plan(false, Component.translatable(key), 0, 0, 0, 0, null, "", null, new int[0], null);
    }

    /** Launches against all target groups or the default ones; the result is sent to the tablet. */
    public static void launch(ServerPlayer player, int mode, boolean all,
                              long key, String name, int radius) {
        launch(player, mode, all ? TargetGroups.ALL_MOBS : TargetGroups.MONSTERS, key, name, radius, 0, 0);
    }

    public static void launch(ServerPlayer player, int mode, int groups,
                              long key, String name, int radius, int x, int z) {
        // The plan is rebuilt at launch so the target and units are checked again.
        Plan p = plan(player, mode, key, name, radius, x, z);
        if (!p.ok()) {
            DronesNetworking.send(player, new SlaughterbotNet.LaunchResult(false, p.message().getString()));
            return;
        }
        SlaughterbotBoxBlockEntity box = nearestBox(player);
        if (box == null) {
            DronesNetworking.send(player, new SlaughterbotNet.LaunchResult(false,
                    Component.translatable("message.drones.tablet.no_units").getString()));
            return;
        }

        // Map points launch as RADIUS missions too; they differ only by a non-null areaAt.
        Mission.Mode m = mode == 0 ? Mission.Mode.STRUCTURE
                : mode == 1 ? Mission.Mode.PLAYER : Mission.Mode.RADIUS;
        // A player target has no fixed box; use the structure around the target, if any.
        var structure = p.structure();
        if (m == Mission.Mode.PLAYER) {
            // If the target has logged off since planning, the mission starts with no structure.
            var t = player.level().getServer().getPlayerList().getPlayer(p.targetPlayer());
            if (t != null) structure = StructureScanner.structureAround(t);
        }

        Mission mission = new Mission(player, m, groups,
                structure, p.areaAt(), p.label(), p.targetPlayer(),
                Math.max(4, Math.min(128, radius)), box);
        ACTIVE.put(mission.id, mission);
        mission.begin(box);

        // The selection is dropped only after the mission was created and begun.
        SELECTIONS.remove(player.getUUID()); // the selection is spent
        DronesNetworking.send(player, new SlaughterbotNet.LaunchResult(true,
                Component.translatable("message.drones.tablet.launched", p.units(), p.label()).getString()));
        player.sendSystemMessage(Component.translatable("message.drones.swarm.prefix").withStyle(ChatFormatting.DARK_RED)
                .append(Component.literal(" "))
                .append(Component.translatable("message.drones.swarm.launching", p.units(), p.label()).withStyle(ChatFormatting.GRAY)));
    }

    public static void leaveFeed(ServerPlayer player) {
        for (Mission m : ACTIVE.values()) if (m.owner.equals(player.getUUID())) m.leaveFeed();
    }

    public static String closedFeed(ServerPlayer player) {
        for (Mission m : ACTIVE.values())
            if (m.owner.equals(player.getUUID()) && m.feedClosedOnTarget()) return m.targetLabel;
        return "";
    }

    /** Watches the feed of the first of the player's missions whose feed closed on its target. */
    public static void watchFeed(ServerPlayer player) {
        for (Mission m : ACTIVE.values())
            if (m.owner.equals(player.getUUID()) && m.feedClosedOnTarget()) {
                // If this mission declines, the next matching one is tried.
                if (m.watchFeed()) return;
            }
    }

    public static String striking(ServerPlayer player) {
        String label = ""; int n = 0;
        for (Mission m : ACTIVE.values())
            if (m.owner.equals(player.getUUID()) && m.abortable()) { label = m.targetLabel; n++; }
        // Empty when nothing is abortable, the label for one swarm, a count for several.
        return n > 1 ? n + " swarms" : label;
    }

    /** Applies a feed action (0 skip, 1 recall, 2 abort) to the first mission showing a feed. */
    public static void feedAct(ServerPlayer player, int act) {
        // Only the first mission showing a feed is acted on; any act value, even an unknown one,
        // ends the loop there.
        for (Mission m : new java.util.ArrayList<>(ACTIVE.values())) {
            if (!m.owner.equals(player.getUUID()) || !m.feedShown()) continue;
            switch (act) {
                case SlaughterbotNet.FeedAct.SKIP -> m.skipFeatured();
                case SlaughterbotNet.FeedAct.RECALL -> m.recallFeatured();
                case SlaughterbotNet.FeedAct.ABORT -> m.abort();
            }
            return;
        }
    }

    /** Aborts every swarm the player is running. */
    public static void abort(ServerPlayer player) {
        // Iterate a copy in case aborting changes the map.
        for (Mission m : new java.util.ArrayList<>(ACTIVE.values()))
            if (m.owner.equals(player.getUUID())) m.abort();
    }

    /** The entity the player's feed follows, or null if none. */
    public static @Nullable Entity feedAnchor(ServerPlayer player) {
        for (Mission m : ACTIVE.values()) {
            if (!m.owner.equals(player.getUUID()) || m.level != player.level()) continue;
            Entity a = m.feedAnchor();
            if (a != null) return a;
        }
        return null;
    }

    /** Whether a position is near an active mission's box or a live selection. */
    public static boolean inTargetZone(net.minecraft.world.level.Level level, double x, double z) {
        for (Mission m : ACTIVE.values())
            if (m.level == level && m.box() != null && !m.homeward && within(m.box(), x, z, 32)) return true;
        // Pending selections count too.
        for (Selection s : SELECTIONS.values())
            if (s.level == level && within(s.box, x, z, 32)) return true;
        return false;
    }

    public static void forEachTargetChunk(net.minecraft.world.level.Level level,
                                          java.util.function.LongConsumer out) {
        java.util.List<BoundingBox> boxes = new java.util.ArrayList<>();
        for (Mission m : ACTIVE.values())
            if (m.level == level && m.box() != null && !m.homeward) boxes.add(m.box());
        for (Selection s : SELECTIONS.values()) if (s.level == level) boxes.add(s.box);
        java.util.Set<Long> seen = new java.util.HashSet<>();
        for (BoundingBox b : boxes) {
            int cx0 = (b.minX() >> 4) - 1, cx1 = (b.maxX() >> 4) + 1;
            int cz0 = (b.minZ() >> 4) - 1, cz1 = (b.maxZ() >> 4) + 1;
            // At most 20x20 chunks per box.
            for (int x = cx0; x <= cx1 && x - cx0 < 20; x++)
                for (int z = cz0; z <= cz1 && z - cz0 < 20; z++) {
                    long k = net.minecraft.world.level.ChunkPos.pack(x, z);
                    // Chunks shared by overlapping boxes are reported once.
                    if (seen.add(k)) out.accept(k);
                }
        }
    }

    private static boolean within(BoundingBox b, double x, double z, int pad) {
        return x >= b.minX() - pad && x <= b.maxX() + pad
                && z >= b.minZ() - pad && z <= b.maxZ() + pad;
    }

    public static java.util.Collection<Mission> active() {
        // A read-only view that still reflects later changes to ACTIVE.
        return java.util.Collections.unmodifiableCollection(ACTIVE.values());
    }

    public static boolean any() {
        // A pending selection alone also counts as activity.
        return !ACTIVE.isEmpty() || !SELECTIONS.isEmpty();
    }
}
