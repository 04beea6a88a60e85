package net.solvatro.drones.drone.link;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.solvatro.drones.drone.AbstractDroneEntity;
import net.solvatro.drones.drone.DroneButton;
import net.solvatro.drones.drone.DroneChunkLoading;
import net.solvatro.drones.drone.DroneRegistry;
import net.solvatro.drones.drone.DroneStatus;
import net.solvatro.drones.drone.DroneTask;
import net.solvatro.drones.drone.DroneType;
import net.solvatro.drones.drone.swarm.SwarmCoordinator;
import net.solvatro.drones.item.DroneRemoteItem;
import net.solvatro.drones.network.DronePayloads;
import net.solvatro.drones.network.DronesNetworking;
import net.solvatro.drones.registry.ModSounds;
import net.solvatro.drones.slaughterbot.mission.Missions;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side remote links between players and their drones, plus the
 * swarms led by the piloted drones.
 */
public final class DroneLink {

    private DroneLink() {}

    /**
     * Ticks a linked drone may take to go live before the link times out: 100 ticks, five seconds
     * at the normal 20 ticks per second.
     */
    private static final int LINK_TIMEOUT = 100;
    /** Ticks a live drone may be missing before the link is dropped. */
    private static final int SIGNAL_LOSS_TICKS = 40;

    /** active pilot sessions, by player uuid */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    /** drone swarms ({@link SwarmCoordinator}), by the pilot's player uuid */
    private static final Map<UUID, SwarmCoordinator>
            SWARMS = new HashMap<>();

    private static final class Session {
        final UUID player;
        UUID drone;
        /** server level entity id of the piloted drone, valid once {@link #live} */
        int entityId = -1;
        /** the drone entity was found and the pilot switched over to it */
        boolean live;
        /** ticks spent waiting for the drone to go live */
        int waitTicks;
        /** ticks the live drone has been missing */
        int missingTicks;
        /** the body moved on the last move packet */
        boolean bodyMoving;
        /** chunk section the drone was in on the last tick */
        long viewSection = Long.MIN_VALUE;

        Session(UUID player, UUID drone) {
            this.player = player;
            this.drone = drone;
        }
    }

    // ---- menu ------------------------------------------------------------

    public static void sendList(ServerPlayer player, boolean open) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        List<DronePayloads.DroneInfo> rows = new ArrayList<>();
        for (DroneRegistry.Record r : DroneRegistry.get(server).ownedBy(player.getUUID())) {
            ServerLevel world = server.getLevel(r.dimension);
            // a live drone has fresher numbers than the registry's last save
            if (world != null && world.getEntity(r.droneId) instanceof AbstractDroneEntity d) {
                d.syncRecord();
            }
            rows.add(row(player, r));
        }
        DronesNetworking.send(player, new DronePayloads.DroneList(rows, DroneRegistry.MAX_DRONES_PER_PLAYER, open));
    }

    private static DronePayloads.DroneInfo row(ServerPlayer player, DroneRegistry.Record r) {
        boolean sameDim = r.dimension.equals(player.level().dimension());
        // The same rule select and cycle enforce: same dimension, a linkable status, a battery and
        // a charge above zero.
        boolean linkable = sameDim && r.status.linkable && r.hasBattery && r.charge > 0;
        return new DronePayloads.DroneInfo(r.droneId, r.number, r.type, r.pos,
                r.dimension.identifier().toString(), sameDim, r.charge, r.hasBattery,
                r.status.ordinal(), r.task.ordinal(), linkable);
    }

    // ---- link ------------------------------------------------------------

    public static void openMenu(ServerPlayer player) {
        Session s = SESSIONS.get(player.getUUID());
        if (s != null) {
            // end(false) does not send the list; the sendList below opens the menu once.
            end(player, false); // menu replaces whatever HUD we were on
        }
        sendList(player, true);
    }

    public static void select(ServerPlayer player, UUID droneId) {
        if (!DroneRemoteItem.holdsOwnRemote(player)) {
            error(player, Component.translatable("message.drones.remote.needed"));
            return;
        }
        DroneRegistry.Record r = DroneRegistry.get(player.level().getServer()).get(droneId);
        if (r == null || !r.owner.equals(player.getUUID())) {
            // Refreshes the client's list without reopening the menu.
            error(player, Component.translatable("message.drones.not_your_drone"));
            sendList(player, false);
            return;
        }
        if (!r.dimension.equals(player.level().dimension())) {
            error(player, Component.translatable("message.drones.link.other_dimension", name(r)));
            return;
        }
        if (!r.status.linkable || !r.hasBattery || r.charge <= 0) {
            error(player, Component.translatable(
                    r.status == DroneStatus.SUNK
                            ? "message.drones.link.sunk" : "message.drones.link.no_power",
                    name(r)));
            return;
        }

        Session old = SESSIONS.get(player.getUUID());
        if (old != null) {
            // The previous drone is released before its session is replaced. No PilotEnd is sent,
            // since the pilot stays in the feed.
            releaseDrone(player, old);
        }
        Session s = new Session(player.getUUID(), droneId);
        SESSIONS.put(player.getUUID(), s);
        // linked, not yet live until the drone entity is found
        tryGoLive(player, s);
    }

    /**
     * Switch the pilot over to the linked drone once its entity is loaded.
     * Returns true once the pilot is live.
     */
    private static boolean tryGoLive(ServerPlayer player, Session s) {
        ServerLevel world = player.level();
        Entity e = world.getEntity(s.drone);
        if (e instanceof AbstractDroneEntity drone) {
            // No piloting was begun yet, so the session is dropped without releasing anything.
            if (!drone.isLinkable()) {
                SESSIONS.remove(player.getUUID());
                error(player, Component.translatable("message.drones.link.no_power", drone.getName()));
                sendList(player, true);
                return false;
            }
            // end() removes the other pilot's session from SESSIONS, so the loop must break right
            // after it or the iteration over the map would throw ConcurrentModificationException.
            // The other pilot is ended before beginPiloting, so their endPiloting cannot undo this
            // takeover.
            for (Session other : SESSIONS.values()) {
                if (other == s) {
                    continue;
                }
                if (other.drone.equals(s.drone)) {
                    // this drone is already being piloted: switch that
                    // pilot back to the menu
                    ServerPlayer op = player.level().getServer()
                            .getPlayerList().getPlayer(other.player);
                    if (op != null) {
                        end(op, true);
                    }
                    break;
                }
            }
            // live and entityId must be set before the calls below: liveDrone, hudNotice,
            // getCameraDrone and sendSwarmStatus all read them, so the link sound plays at the
            // drone and the status names its swarm.
            s.live = true;
            s.entityId = drone.getId();
            s.missingTicks = 0;
            drone.beginPiloting();
            // a member of the player's swarm becomes its leader when piloted
            SwarmCoordinator swarm = SWARMS.get(player.getUUID());
            if (swarm != null && swarm.isMember(drone)) {
                swarm.changeLeader(drone);
            }
            DronesNetworking.send(player, new DronePayloads.PilotStart(drone.getId(), drone.getUUID()));
            // re-center the player's chunk view
            world.getChunkSource().move(player);
            remoteSound(player, ModSounds.REMOTE_LINK, 0.5F, 1.0F);
            sendSwarmStatus(player, s);
            return true;
        }
        // drone not loaded yet: keep its chunk loaded so it can be found
        DroneRegistry.Record r = DroneRegistry.get(world.getServer()).get(s.drone);
        if (r != null) {
            DroneChunkLoading.keep(world, ChunkPos.containing(BlockPos.containing(r.pos)));
        }
        return false;
    }

    public static void end(ServerPlayer player, boolean toMenu) {
        Session s = SESSIONS.remove(player.getUUID());
        if (s != null) {
            releaseDrone(player, s);
        }
        // Sent even when no session existed, so the client always leaves the pilot view.
        DronesNetworking.send(player, new DronePayloads.PilotEnd(toMenu));
        // re-center the chunk view on the player
        player.level().getChunkSource().move(player);
        if (toMenu) {
            sendList(player, true);
        }
    }

    /** Hand the piloted drone back, if it is still live. */
    private static void releaseDrone(ServerPlayer player, Session s) {
        AbstractDroneEntity drone = liveDrone(player, s);
        if (drone != null) {
            drone.endPiloting();
        }
    }

    // ---- in flight -------------------------------------------------------

    public static void handleInput(ServerPlayer player, DronePayloads.PilotInput in) {
        Session s = SESSIONS.get(player.getUUID());
        if (s == null || !s.live) {
            return; // not live yet: no drone to pilot
        }
        AbstractDroneEntity drone = liveDrone(player, s);
        if (drone == null) {
            return; // missing; serverTick will end the session
        }
        // Bits 0 and 1 of flags become the last two arguments.
        Vec3 correction = drone.applyPilotState(player, in.pos(), in.yaw(), in.pitch(),
                in.forward(), in.strafe(), in.vertical(),
                (in.flags() & 1) != 0, (in.flags() & 2) != 0);
        if (correction != null) {
            // the reported state was rejected: send the client the corrected one
            DronesNetworking.send(player, new DronePayloads.PilotCorrection(correction));
        }
    }

    public static void pressButton(ServerPlayer player, DroneButton button) {
        Session s = SESSIONS.get(player.getUUID());
        if (s == null || !s.live) {
            return; // no drone linked yet
        }
        AbstractDroneEntity drone = liveDrone(player, s);
        if (drone == null) {
            return;
        }
        switch (button) {
            // end() runs before info, so the message goes to chat rather than the HUD that is
            // being closed.
            case POWER -> { end(player, false); info(player, Component.translatable("message.drones.link.disconnected", drone.getName())); }
            case AUTO_TARGET -> {
                if (!drone.hasWeapon()) {
                    error(player, Component.translatable("message.drones.no_weapon", drone.getName()));
                    return;
                }
                drone.setAutoTarget(!drone.isAutoTargetEnabled());
            }
            case TARGET_MODE -> {
                if (!drone.hasWeapon()) {
                    error(player, Component.translatable("message.drones.no_weapon", drone.getName()));
                    return;
                }
                drone.setTargetPassives(!drone.targetsPassives());
            }
            case SWARM -> {
                // Counts every owned drone in the registry, in any dimension.
                if (DroneRegistry.get(player.level().getServer()).ownedBy(player.getUUID()).size() < 2) {
                    error(player, Component.translatable("message.drones.swarm.need_two"));
                    return;
                }
                sendSwarmMenu(player, true);
            }
            case SENTRY -> {
                if (!drone.hasWeapon()) {
                    error(player, Component.translatable("message.drones.no_weapon", drone.getName()));
                    return;
                }
                drone.commandSentry();
                // The session ends before the message, so it lands in chat.
                end(player, false);
                info(player, Component.translatable("message.drones.sentry", drone.getName()));
            }
            case HOME -> drone.commandReturnHome();
            case DOCK -> {
                if (drone.getStatus() == DroneStatus.DOCKED) {
                    error(player, Component.translatable("message.drones.already_docked", drone.getName()));
                    return;
                }
                if (!drone.commandReturnToDock()) {
                    error(player, Component.translatable("message.drones.no_dock", drone.getName()));
                }
            }
            case LAND -> {
                if (drone.getStatus() != DroneStatus.FLYING) {
                    error(player, Component.translatable("message.drones.already_down", drone.getName()));
                    return;
                }
                drone.commandLand();
            }
            case PREV -> cycle(player, s, -1);
            case NEXT -> cycle(player, s, 1);
        }
    }

    // ---- swarm -----------------------------------------------------------

    /**
     * Build and send the wingmen picker for the piloted drone. Every owned
     * drone is listed with its join check and distance to the leader.
     */
    public static void sendSwarmMenu(ServerPlayer player, boolean open) {
        Session s = SESSIONS.get(player.getUUID());
        AbstractDroneEntity leader = s != null && s.live ? liveDrone(player, s) : null;
        if (leader == null) {
            return; // no drone in the feed to lead
        }
        ServerLevel world = player.level();
        SwarmCoordinator swarm = SWARMS.get(player.getUUID());
        Set<UUID> members = swarm == null ? Set.of() : swarm.wingmenIds();

        List<DronePayloads.SwarmCandidate> rows = new ArrayList<>();
        for (DroneRegistry.Record r : DroneRegistry.get(player.level().getServer()).ownedBy(player.getUUID())) {
            // Drones in other dimensions, or not loaded, are checked against their registry record
            // with no entity.
            AbstractDroneEntity d = r.dimension.equals(world.dimension())
                    && world.getEntity(r.droneId) instanceof AbstractDroneEntity e ? e : null;
            if (d != null) {
                d.syncRecord();
            }
            SwarmCoordinator.JoinCheck check =
                    SwarmCoordinator.check(leader, r, d);
            // Uses the live position when the drone is loaded, else the registry's last saved one,
            // rounded to whole blocks.
            int dist = (int) Math.round((d != null ? d.position() : r.pos).distanceTo(leader.position()));
            rows.add(new DronePayloads.SwarmCandidate(
                    row(player, r), check.ordinal(), dist, members.contains(r.droneId)));
        }
        DronesNetworking.send(player, new DronePayloads.SwarmMenu(
                rows, leader.getUUID(), swarm != null,
                5, open));
    }

    /** Form, replace or dissolve the swarm led by the piloted drone. */
    public static void selectSwarm(ServerPlayer player, List<UUID> picked) {
        Session s = SESSIONS.get(player.getUUID());
        AbstractDroneEntity leader = s != null && s.live ? liveDrone(player, s) : null;
        if (leader == null) {
            return;
        }
        // The old swarm is removed and dissolved first, so it is gone even when the new picks fail
        // to form a swarm.
        SwarmCoordinator old = SWARMS.remove(player.getUUID());
        boolean had = old != null;
        if (had) {
            old.dissolve();
        }
        if (picked.isEmpty()) {
            if (had) {
                info(player, Component.translatable("message.drones.swarm.off"));
            }
            sendSwarmStatus(player, s);
            return;
        }
        // faults for the picks that could not join
        DroneRegistry registry =
                DroneRegistry.get(player.level().getServer());
        ServerLevel world = player.level();
        for (UUID id : picked) {
            DroneRegistry.Record r = registry.get(id);
            if (r == null || !r.owner.equals(player.getUUID())) {
                continue;
            }
            AbstractDroneEntity d = world.getEntity(id) instanceof AbstractDroneEntity e ? e : null;
            SwarmCoordinator.JoinCheck check =
                    SwarmCoordinator.check(leader, r, d);
            // OK and LEADER are not reported; the leader may appear among the picks.
            if (check != SwarmCoordinator.JoinCheck.OK
                    && check != SwarmCoordinator.JoinCheck.LEADER) {
                error(player, Component.translatable("message.drones.swarm.skipped",
                        name(r), Component.translatable(check.translationKey(),
                        Integer.valueOf(96))));
            }
        }
        // form receives the full pick list, not only the picks that passed the check above.
        SwarmCoordinator formed =
                SwarmCoordinator.form(leader, picked);
        if (formed == null) {
            error(player, Component.translatable("message.drones.swarm.none_joined"));
        } else {
            SWARMS.put(player.getUUID(), formed);
        }
        sendSwarmStatus(player, s);
    }

    private static void cycle(ServerPlayer player, Session s, int dir) {
        List<DroneRegistry.Record> mine = DroneRegistry.get(player.level().getServer()).ownedBy(player.getUUID());
        // cur stays -1 when the current drone is not among the owned records.
        int cur = -1;
        for (int i = 0; i < mine.size(); i++) {
            if (mine.get(i).droneId.equals(s.drone)) {
                cur = i;
            }
        }
        // step runs from 1 to size - 1, so the current drone is never picked again, and with a
        // single drone nothing is tried. floorMod keeps the index in range going backwards: with 4
        // drones, cur 0 and dir -1, step 1 gives index 3.
        for (int step = 1; step < mine.size(); step++) {
            DroneRegistry.Record r = mine.get(Math.floorMod(cur + dir * step, mine.size()));
            if (!r.dimension.equals(player.level().dimension())) {
                continue;
            }
            // Only the registry's copy is checked here; tryGoLive checks the entity again once it
            // is loaded.
            if (!r.status.linkable || !r.hasBattery || r.charge <= 0) {
                continue;
            }
            // Release the old drone and reset live and entityId before switching, so liveDrone
            // cannot return the old drone and input is ignored until the new one goes live.
            AbstractDroneEntity old = liveDrone(player, s);
            if (old != null) {
                old.endPiloting(); // the next drone takes over the piloting
            }
            s.drone = r.droneId;
            s.live = false;
            s.waitTicks = 0;
            s.entityId = -1;
            if (!tryGoLive(player, s)) {
                info(player, Component.translatable("message.drones.link.connecting", name(r)));
            }
            return;
        }
        error(player, Component.translatable("message.drones.link.no_other"));
    }

    /** The pilot steering this live drone, if one. */
    @Nullable
    public static ServerPlayer getPilot(AbstractDroneEntity drone) {
        if (!(drone.level() instanceof ServerLevel world)) {
            return null;
        }
        for (Session s : SESSIONS.values()) {
            if (s.live && s.drone.equals(drone.getUUID())) {
                return world.getServer().getPlayerList().getPlayer(s.player);
            }
        }
        return null;
    }

    /** The piloted drone is gone: send the pilot back to the menu with the reason. */
    public static void droneLost(AbstractDroneEntity drone, @Nullable Component reason) {
        ServerPlayer pilot = getPilot(drone);
        if (pilot != null) {
            // Ending first sends the reason to chat, and the error sound plays at the player
            // instead of the lost drone.
            end(pilot, true);
            if (reason != null) {
                error(pilot, reason);
            }
        }
    }

    /** The autopilot landed the piloted drone: end the link. */
    public static void autopilotLanded(AbstractDroneEntity drone) {
        ServerPlayer pilot = getPilot(drone);
        if (pilot != null) {
            // Ended before the message so it reaches chat.
            end(pilot, false);
            info(pilot, Component.translatable("message.drones.landed", drone.getName()));
        }
    }

    /**
     * Tell the drone's pilot, or else its online owner. Warnings are gold in
     * chat and play the low-battery sound.
     */
    public static void notify(AbstractDroneEntity drone, Component message, boolean warning) {
        // The pilot is preferred; the owner is told only when online.
        ServerPlayer to = getPilot(drone);
        if (to == null && drone.getOwnerUuid() != null && drone.level() instanceof ServerLevel world) {
            to = world.getServer().getPlayerList().getPlayer(drone.getOwnerUuid());
        }
        if (to == null) {
            return;
        }
        if (warning) {
            if (!hudNotice(to, message, 1)) {
                to.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.GOLD));
            }
            remoteSound(to, ModSounds.LOW_BATTERY, 0.6F, 1.0F);
        } else {
            info(to, message);
        }
    }

    public static void serverTick(MinecraftServer server) {
        tickSwarms(server);
        if (SESSIONS.isEmpty()) {
            return;
        }
        // Iterate over a copy: end() and the removals below change SESSIONS during the loop.
        for (Session s : new ArrayList<>(SESSIONS.values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(s.player);
            // Sessions of players no longer on the player list are dropped here without messages.
            if (player == null) {
                SESSIONS.remove(s.player);
                continue;
            }
            ServerLevel world = player.level();
            // keep the player's own chunk loaded while linked
            DroneChunkLoading.keep(world, player.chunkPosition());

            // Losing the remote or dying drops the link with no menu.
            if (!player.isAlive() || !DroneRemoteItem.holdsOwnRemote(player)) {
                end(player, false); // quiet drop, no menu
                continue;
            }

            if (!s.live) {
                // linked, not yet live: keep trying until the timeout
                if (tryGoLive(player, s)) {
                    continue;
                }
                // Pre-increment, so the link times out on the 101st failed try. There is no live
                // drone to release and the view was never switched, so the session is dropped
                // directly instead of through end().
                if (++s.waitTicks > LINK_TIMEOUT) {
                    SESSIONS.remove(s.player);
                    error(player, Component.translatable("message.drones.link.timeout"));
                    DronesNetworking.send(player, new DronePayloads.PilotEnd(true));
                    sendList(player, true);
                }
                continue;
            }

            AbstractDroneEntity drone = liveDrone(player, s);
            if (drone == null) {
                // drone missing: a short grace before dropping to the menu
                if (++s.missingTicks > SIGNAL_LOSS_TICKS) {
                    end(player, true);
                    error(player, Component.translatable("message.drones.link.lost"));
                }
                continue;
            }

            s.missingTicks = 0;

            // re-center the client's view when the drone changes section
            // under autopilot or any task other than piloting
            long section = SectionPos.of(drone).asLong();
            if (section != s.viewSection && (drone.isUnderAutopilot()
                    || drone.getTask() != DroneTask.PILOTED)) {
                world.getChunkSource().move(player);
            }
            s.viewSection = section;
        }
    }

    // ---- swarms ------------------------------------------------------------

    /**
     * Tick every swarm. A swarm whose tick fails is dissolved; the pilot gets
     * a fresh status when a swarm changed.
     */
    private static void tickSwarms(MinecraftServer server) {
        if (SWARMS.isEmpty()) {
            return;
        }
        // Copy of the entries, since failed swarms are removed from SWARMS during the loop.
        for (Map.Entry<UUID, SwarmCoordinator> e : new ArrayList<>(SWARMS.entrySet())) {
            SwarmCoordinator swarm = e.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
            Session s = SESSIONS.get(e.getKey());
            // A swarm whose tick fails is dissolved and removed; its pilot still gets a status
            // with zero members when a session exists.
            if (!swarm.tick()) {
                swarm.dissolve();
                SWARMS.remove(e.getKey());
                if (player != null) {
                    info(player, Component.translatable("message.drones.swarm.disbanded"));
                    if (s != null) {
                        sendSwarmStatus(player, s);
                    }
                }
                continue;
            }
            // consumeChanged() is evaluated first, so it runs every tick whether or not a live
            // pilot is there to receive the status.
            if (swarm.consumeChanged() && player != null && s != null && s.live) {
                sendSwarmStatus(player, s);
            }
        }
    }

    /** Player left the server: release the drone and dissolve their swarm. */
    public static void onDisconnect(ServerPlayer player) {
        Session s = SESSIONS.remove(player.getUUID());
        if (s != null) {
            releaseDrone(player, s);
        }
        SwarmCoordinator swarm = SWARMS.remove(player.getUUID());
        if (swarm != null) {
            swarm.dissolve();
        }
    }

    /** Server stopped: drop all sessions and swarms. */
    public static void onServerStopped() {
        // Maps are cleared without releasing drones or dissolving swarms.
        SESSIONS.clear();
        SWARMS.clear();
    }

    /** The live drone this player is piloting, or null. */
    @Nullable
    public static AbstractDroneEntity getCameraDrone(ServerPlayer player) {
        Session s = SESSIONS.get(player.getUUID());
        return s != null && s.live ? liveDrone(player, s) : null;
    }

    /** The drone the player is piloting, else the feed anchor of an active mission. */
    @Nullable
    public static Entity cameraEntity(ServerPlayer player) {
        AbstractDroneEntity d = getCameraDrone(player);
        if (d != null) {
            return d;
        }
        return Missions.feedAnchor(player);
    }

    /**
     * Squared distance from (x,y,z) to the nearest camera entity in this
     * level, {@code +infinity} when no one is piloting and no mission runs.
     * Inside a mission target zone the result is capped at 1600.
     */
    public static double nearestCameraDroneSq(Level world, double x, double y, double z) {
        boolean missions = Missions.any();
        // Skips the player loop entirely when nothing can be a camera.
        if (SESSIONS.isEmpty() && !missions) {
            return Double.POSITIVE_INFINITY;
        }
        double best = Double.POSITIVE_INFINITY;
        for (Player p : world.players()) {
            if (p instanceof ServerPlayer sp) {
                Entity d = cameraEntity(sp);
                // Cameras in another level do not count.
                if (d != null && d.level() == world) {
                    best = Math.min(best, d.distanceToSqr(x, y, z));
                }
            }
        }
        // an active mission's target zone counts as within 40 blocks
        if (missions && best > 1600.0
                && Missions.inTargetZone(world, x, z)) {
            best = 1600.0;
        }
        return best;
    }

    /** True when both drones belong to any one swarm. */
    public static boolean sameSwarm(AbstractDroneEntity a, AbstractDroneEntity b) {
        for (SwarmCoordinator swarm : SWARMS.values()) {
            if (swarm.isMember(a) && swarm.isMember(b)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as a session exists, even before the drone goes live.
     */
    public static boolean isPiloting(ServerPlayer player) {
        return SESSIONS.containsKey(player.getUUID());
    }

    /**
     * Handle a movement of the live pilot's body: settle fall damage for the
     * displacement and send the body's position and motion to the client
     * while it moves.
     *
     * @return true when the movement was handled here
     */
    public static boolean moveBody(ServerPlayer player, double fromX, double fromY, double fromZ) {
        Session s = SESSIONS.get(player.getUUID());
        if (s == null || !s.live || player.isPassenger() || player.touchingUnloadedChunk()) {
            return false; // not live, riding, or in an unloaded chunk
        }
        double dx = player.getX() - fromX;
        double dy = player.getY() - fromY;
        double dz = player.getZ() - fromZ;
        // Fall damage is settled for every move, even one below the movement threshold.
        player.doCheckFallDamage(dx, dy, dz, player.onGround());
        // A squared threshold of 1.0e-8 means a displacement of more than 1.0e-4 blocks counts as
        // movement.
        boolean moved = dx * dx + dy * dy + dz * dz > 1.0e-8;
        // moved || bodyMoving sends exactly one more packet on the first tick after the body
        // stops.
        if (moved || s.bodyMoving) {
            // also sent once after the body stops, so the client gets the settled state
            DronesNetworking.send(player,
                    new DronePayloads.PilotBody(player.position(), player.getDeltaMovement()));
        }
        s.bodyMoving = moved;
        return true;
    }

    @Nullable
    private static AbstractDroneEntity liveDrone(ServerPlayer player, Session s) {
        // entityId is -1 until live. The removed and UUID checks make sure the id still names the
        // linked drone.
        Entity e = s.entityId >= 0 ? player.level().getEntity(s.entityId) : null;
        return e instanceof AbstractDroneEntity d && !d.isRemoved() && d.getUUID().equals(s.drone) ? d : null;
    }

    private static void sendSwarmStatus(ServerPlayer player, Session s) {
        SwarmCoordinator swarm = SWARMS.get(player.getUUID());
        // The status reports zero members unless the swarm is led by the piloted drone.
        if (swarm != null && s != null && s.live && !swarm.isLedBy(liveDrone(player, s))) {
            swarm = null; // the swarm is not led by the piloted drone
        }
        DronesNetworking.send(player, new DronePayloads.SwarmStatus(
                swarm == null ? 0 : swarm.size(),
                swarm == null ? 0 : swarm.tactic().ordinal()));
    }

    private static Component name(DroneRegistry.Record r) {
        DroneType type = DroneType.byId(r.type);
        // Unknown types fall back to "#" and the drone's number.
        return type == null ? Component.literal("#" + r.number) : type.numberedName(r.number);
    }

    // ---- feedback --------------------------------------------------------
    // While piloting, messages go onto the HUD; otherwise they go to chat.

    /** Error message in red, plus the remote's error sound. */
    public static void error(ServerPlayer player, Component message) {
        // HUD levels: 0 for info, 1 for warnings, 2 for errors.
        if (!hudNotice(player, message, 2)) {
            player.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
        }
        remoteSound(player, ModSounds.REMOTE_ERROR, 0.6F, 1.0F);
    }

    /**
     * Play the sound at the player for those nearby, and send it to the
     * player at their camera drone, or at themselves when not piloting.
     */
    public static void remoteSound(ServerPlayer player, SoundEvent sound,
                                   float volume, float pitch) {
        ServerLevel world = player.level();
        // The player given here is left out of the nearby broadcast and gets their own packet
        // below, placed at their camera drone so they hear it where they look.
        world.playSound(player, player.blockPosition(), sound, SoundSource.PLAYERS, volume, pitch);
        AbstractDroneEntity drone = getCameraDrone(player);
        Vec3 at = drone != null ? drone.position() : player.position();
        player.connection.send(new ClientboundSoundPacket(
                BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound),
                SoundSource.PLAYERS, at.x, at.y, at.z, volume, pitch, world.getRandom().nextLong()));
    }

    /** Info message, aqua in chat. */
    public static void info(ServerPlayer player, Component message) {
        if (!hudNotice(player, message, 0)) {
            player.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.AQUA));
        }
    }

    /** Push a line onto the pilot's HUD. Returns false when not piloting. */
    private static boolean hudNotice(ServerPlayer player, Component message, int level) {
        Session s = SESSIONS.get(player.getUUID());
        if (s == null || !s.live) {
            return false;
        }
        DronesNetworking.send(player, new DronePayloads.PilotNotice(message, level));
        return true;
    }

    /** True for the return-to-dock, return-home and land tasks. */
    public static boolean isBusy(DroneTask task) {
        return task == DroneTask.RETURN_TO_DOCK || task == DroneTask.RETURN_HOME
                || task == DroneTask.LAND;
    }
}
