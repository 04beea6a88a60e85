// Stand-in for Minecraft's GlobalPos (the game is not available here): a block position in a named dimension.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import io.netty.buffer.ByteBuf;
import java.util.stream.IntStream;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
    /** {"dimension": "minecraft:overworld", "pos": [x, y, z]}. */
    public static final Codec<GlobalPos> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("dimension").forGetter(g -> g.dimension().identifier()),
            Codec.INT_STREAM.fieldOf("pos").forGetter(g -> IntStream.of(g.pos().getX(), g.pos().getY(), g.pos().getZ()))
    ).apply(i, (dimension, pos) -> {
        // There is no length check: fewer than three ints throw ArrayIndexOutOfBoundsException and
        // extra ints are dropped, whereas Minecraft's position codec returns an error result for
        // any size but three.
        int[] xyz = pos.toArray();
        return new GlobalPos(ResourceKey.create(Registries.DIMENSION, dimension), new BlockPos(xyz[0], xyz[1], xyz[2]));
    }));
    public static final StreamCodec<ByteBuf, GlobalPos> STREAM_CODEC = StreamCodec.of(
            (b, g) -> new FriendlyByteBuf(b).writeIdentifier(g.dimension().identifier()).writeBlockPos(g.pos()),
            b -> new GlobalPos(ResourceKey.create(Registries.DIMENSION, new FriendlyByteBuf(b).readIdentifier()),
                    new FriendlyByteBuf(b).readBlockPos()));

    public static GlobalPos of(ResourceKey<Level> dimension, BlockPos pos) {
        return new GlobalPos(dimension, pos);
    }
}
