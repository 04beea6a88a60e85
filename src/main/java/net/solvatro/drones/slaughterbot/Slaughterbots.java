package net.solvatro.drones.slaughterbot;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.solvatro.drones.slaughterbot.mission.Missions;

import org.jetbrains.annotations.Nullable;

/**
 * Slaughterbots: player-owned swarm drones launched from a box and run by missions in
 * {@code slaughterbot/mission/}.
 */
public final class Slaughterbots {
    /** Client-only hooks (lid reach, pour, place); null unless a client sets them. */
    @Nullable
    public static SlaughterbotClientHooks clientHooks;

    /**
     * Static holder only; it is never instantiated.
     */
    private Slaughterbots() {}

    /**
     * Each call registers the listeners again, so this runs once.
     */
    public static void init() {
        SlaughterbotNet.registerPayloads();
        SlaughterbotNet.registerServerReceivers();
        // Missions advance once at the end of every server tick.
        ServerTickEvents.END_SERVER_TICK.register(Missions::tick);
        // Let missions react to the server stopping.
        ServerLifecycleEvents.SERVER_STOPPED.register(srv -> Missions.onServerStopped());
        // Tell missions when a player disconnects.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, srv) -> Missions.onDisconnect(handler.player));
    }
}
