// Stand-in for Fabric API's ServerPlayNetworking (Fabric is not available here): sends payloads to a client and runs the receivers of theirs.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    /** False when the type already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                               PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Encodes the payload and hands the bytes to the player's connection. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        byte[] data = PayloadTypeRegistry.clientboundPlay().encode(payload, player.level().registryAccess());
        player.connection.send(new ClientboundCustomPayloadPacket(payload.type().id(), data));
    }

    /** Decodes a payload the player's client sent and runs its receiver, on the calling (server) thread. */
    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, ServerboundCustomPayloadPacket packet) {
        CustomPacketPayload payload = PayloadTypeRegistry.serverboundPlay().decode(packet.id(), packet.data(),
                player.level().registryAccess());
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(packet.id());
        if (handler != null) {
            // The receiver runs on whichever thread calls receive, whereas Fabric hands play
            // payloads to the server thread before running receivers.
            handler.receive(payload, new Context(player));
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * This stub's context holds only the player; Fabric's also gives the server and a response
     * sender.
     */
    public record Context(ServerPlayer player) {
    }
}
