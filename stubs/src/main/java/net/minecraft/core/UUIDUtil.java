// Stand-in for Minecraft's UUIDUtil (the game is not available here): UUIDs as four ints in saves and two longs on the wire.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import io.netty.buffer.ByteBuf;

import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.network.codec.StreamCodec;

public final class UUIDUtil {
    public static final Codec<UUID> CODEC = Codec.INT_STREAM.comapFlatMap(stream -> {
        int[] a = stream.toArray();
        return a.length == 4
                ? DataResult.success(new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL))
                : DataResult.error(() -> "UUID needs 4 ints, got " + a.length);
    }, uuid -> {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        return IntStream.of((int) (most >> 32), (int) most, (int) (least >> 32), (int) least);
    });
    public static final StreamCodec<ByteBuf, UUID> STREAM_CODEC = StreamCodec.of((b, uuid) -> {
        b.writeLong(uuid.getMostSignificantBits());
        b.writeLong(uuid.getLeastSignificantBits());
    }, b -> new UUID(b.readLong(), b.readLong()));
}
