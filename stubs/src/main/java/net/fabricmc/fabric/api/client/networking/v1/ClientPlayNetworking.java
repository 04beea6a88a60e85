// Stand-in for Fabric API's ClientPlayNetworking (Fabric is not available here): sends payloads to the server and runs the receivers of the server's.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    /** False when the type already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Encodes the payload with its serverbound codec and hands the bytes to the connection. */
    public static void send(CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        ClientPacketListener connection = client.getConnection();
        if (connection == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        byte[] data = PayloadTypeRegistry.serverboundPlay().encode(payload, client.level.registryAccess());
        connection.send(new ServerboundCustomPayloadPacket(payload.type().id(), data));
    }

    /** Decodes a payload the server sent and runs its receiver, on the calling (client) thread. */
    @SuppressWarnings("unchecked")
    public static void receive(Minecraft client, ClientboundCustomPayloadPacket packet) {
        CustomPacketPayload payload = PayloadTypeRegistry.clientboundPlay().decode(packet.id(), packet.data(),
                client.level.registryAccess());
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(packet.id());
        if (handler != null) {
            handler.receive(payload, new Context(client));
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client) {
    }
}
