// Stand-in for Minecraft's PlayerList (the game is not available here): the players on the server, their joining and leaving.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.jetbrains.annotations.Nullable;

public class PlayerList {
    /**
     * Fixed in this stub, unlike Minecraft, which uses the server's configured view distance.
     */
    private static final int VIEW_DISTANCE = 10;

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    @Nullable
    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) {
            if (p.getUUID().equals(uuid)) return p;
        }
        return null;
    }

    /** Exact name match. */
    @Nullable
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) {
            // Case matters here, unlike Minecraft, whose lookup ignores case.
            if (p.getGameProfile().name().equals(name)) return p;
        }
        return null;
    }

    /** Chunks loaded round each player, each way. */
    public int getViewDistance() {
        return VIEW_DISTANCE;
    }

    /** The player connects: gets a connection, enters its level, and the join event runs. */
    public void placeNewPlayer(ServerPlayer player) {
        ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(player);
        players.add(player);
        player.level().addFreshEntity(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(connection,
                payload -> ServerPlayNetworking.send(player, payload), server);
    }

    /** The server stops: every player leaves, and the disconnect event runs for each. */
    public void removeAll() {
        for (ServerPlayer player : List.copyOf(players)) {
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        }
        players.clear();
    }
}
