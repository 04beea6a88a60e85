// Stand-in for Minecraft's CustomData (the game is not available here): a compound tag carried as a data component.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.StreamCodec;

public final class CustomData {
    public static final Codec<CustomData> CODEC = CompoundTag.CODEC.xmap(CustomData::new, d -> d.tag);
    /**
     * The wire form is this stub's own kind-tagged layout, not the NBT binary format that
     * Minecraft's stream codec writes.
     */
    public static final StreamCodec<ByteBuf, CustomData> STREAM_CODEC = StreamCodec.of(
            (b, d) -> writeTag(b, d.tag), b -> new CustomData((CompoundTag) readTag(b)));

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomData d && d.tag.equals(tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }

    /** Binary form of a tag tree: a kind byte, then the value (numbers keep their Java type). */
    static void writeTag(ByteBuf b, Tag tag) {
        if (tag instanceof CompoundTag c) {
            Map<String, Tag> map = NbtOps.INSTANCE.getMap(c).getOrThrow();
            b.writeByte(0).writeInt(map.size());
            map.forEach((k, v) -> {
                writeString(b, k);
                writeTag(b, v);
            });
        } else if (tag instanceof ListTag l) {
            b.writeByte(1).writeInt(l.size());
            l.forEach(t -> writeTag(b, t));
        } else if (tag instanceof StringTag s) {
            writeString(b.writeByte(2), s.value());
        } else if (tag instanceof IntArrayTag a) {
            b.writeByte(3).writeInt(a.value().length);
            for (int v : a.value()) b.writeInt(v);
        } else if (tag instanceof LongArrayTag a) {
            b.writeByte(4).writeInt(a.value().length);
            for (long v : a.value()) b.writeLong(v);
        } else {
            Number n = ((NumericTag) tag).value();
            if (n instanceof Byte v) b.writeByte(5).writeByte(v);
            else if (n instanceof Short v) b.writeByte(6).writeShort(v);
            else if (n instanceof Integer v) b.writeByte(7).writeInt(v);
            else if (n instanceof Long v) b.writeByte(8).writeLong(v);
            else if (n instanceof Float v) b.writeByte(9).writeFloat(v);
            else b.writeByte(10).writeDouble(n.doubleValue());
        }
    }

    static Tag readTag(ByteBuf b) {
        byte kind = b.readByte();
        switch (kind) {
            case 0 -> {
                CompoundTag c = new CompoundTag();
                for (int i = b.readInt(); i > 0; i--) {
                    String key = readString(b);
                    c.put(key, readTag(b));
                }
                return c;
            }
            case 1 -> {
                List<Tag> list = new ArrayList<>();
                for (int i = b.readInt(); i > 0; i--) list.add(readTag(b));
                return NbtOps.INSTANCE.createList(list.stream());
            }
            case 2 -> {
                return new StringTag(readString(b));
            }
            case 3 -> {
                int[] a = new int[b.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = b.readInt();
                return new IntArrayTag(a);
            }
            case 4 -> {
                long[] a = new long[b.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = b.readLong();
                return new LongArrayTag(a);
            }
            default -> {
                return new NumericTag(switch (kind) {
                    case 5 -> b.readByte();
                    case 6 -> b.readShort();
                    case 7 -> b.readInt();
                    case 8 -> b.readLong();
                    case 9 -> b.readFloat();
                    default -> b.readDouble();
                });
            }
        }
    }

    private static void writeString(ByteBuf b, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        b.writeInt(bytes.length).writeBytes(bytes);
    }

    private static String readString(ByteBuf b) {
        return b.readCharSequence(b.readInt(), StandardCharsets.UTF_8).toString();
    }
}
