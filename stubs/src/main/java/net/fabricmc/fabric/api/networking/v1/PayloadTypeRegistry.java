// Stand-in for Fabric API's PayloadTypeRegistry (Fabric is not available here): the codec of each payload type, per direction.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Keeps one codec per payload id for each play direction and, unlike Fabric's public registry,
 * which only takes registrations, also encodes and decodes payloads to and from byte arrays
 * itself.
 */
public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistry<>();

    private final Map<Identifier, CustomPacketPayload.TypeAndCodec<? super B, ?>> types = new HashMap<>();

    private PayloadTypeRegistry() {
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    public <T extends CustomPacketPayload> CustomPacketPayload.TypeAndCodec<? super B, T> register(
            CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (types.containsKey(type.id())) {
            throw new IllegalArgumentException("Packet type " + type.id() + " is already registered");
        }
        CustomPacketPayload.TypeAndCodec<? super B, T> entry = new CustomPacketPayload.TypeAndCodec<>(type, codec);
        types.put(type.id(), entry);
        return entry;
    }

    /** The payload's bytes, written by the codec registered for its type. */
    public byte[] encode(CustomPacketPayload payload, RegistryAccess registries) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        codec(payload.type().id()).encode(buf, payload);
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        return data;
    }

    /** The payload read back by the registered codec; every byte must be consumed, as the game checks. */
    public CustomPacketPayload decode(Identifier id, byte[] data, RegistryAccess registries) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(data), registries);
        CustomPacketPayload payload = decode(id, buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + id + " was larger than expected, " + buf.readableBytes()
                    + " bytes extra");
        }
        return payload;
    }

    /** The payload read by the codec registered for {@code id} from {@code buf}. */
    public CustomPacketPayload decode(Identifier id, RegistryFriendlyByteBuf buf) {
        return codec(id).decode(buf);
    }

    @SuppressWarnings("unchecked")
    private StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec(Identifier id) {
        CustomPacketPayload.TypeAndCodec<? super B, ?> entry = types.get(id);
        if (entry == null) {
            throw new IllegalArgumentException("Payload type " + id + " is not registered in this direction");
        }
        return (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) (StreamCodec<?, ?>) entry.codec();
    }
}
