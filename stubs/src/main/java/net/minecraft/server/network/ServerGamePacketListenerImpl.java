// Stand-in for Minecraft's ServerGamePacketListenerImpl (the game is not available here): a player's connection, which ticks the player.
package net.minecraft.server.network;

import java.util.ArrayDeque;
import java.util.Queue;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    /** Packets sent to this player's client, oldest first, until the client side takes them. */
    public final Queue<Packet<?>> outbox = new ArrayDeque<>();
    private double firstGoodX;
    private double firstGoodY;
    private double firstGoodZ;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
        player.connection = this;
        resetPosition();
    }

    public void send(Packet<?> packet) {
        // Only queues the packet, unlike Minecraft, which writes it to the client's network
        // connection.
        outbox.add(packet);
    }

    public void tick() {
        tickPlayer();
    }

    /** Runs the player's own tick, then snaps it back to the last position the client confirmed. */
    private void tickPlayer() {
        player.doTick();
        player.absSnapTo(firstGoodX, firstGoodY, firstGoodZ, player.getYRot(), player.getXRot());
    }

    /** Takes the player's current position as the confirmed one (after a teleport or a move the server made). */
    public void resetPosition() {
        firstGoodX = player.getX();
        firstGoodY = player.getY();
        firstGoodZ = player.getZ();
    }
}
