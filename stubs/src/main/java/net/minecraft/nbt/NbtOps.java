// Stand-in for Minecraft's NbtOps (the game is not available here): DynamicOps over NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag createByte(byte value) {
        return new NumericTag(value);
    }

    @Override
    public Tag createInt(int value) {
        return new NumericTag(value);
    }

    @Override
    public Tag createLong(long value) {
        return new NumericTag(value);
    }

    @Override
    public Tag createFloat(float value) {
        return new NumericTag(value);
    }

    @Override
    public Tag createDouble(double value) {
        return new NumericTag(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return new NumericTag((byte) (value ? 1 : 0));
    }

    @Override
    public Tag createString(String value) {
        return new StringTag(value);
    }

    @Override
    public Tag createIntList(IntStream values) {
        return new IntArrayTag(values.toArray());
    }

    @Override
    public Tag createLongList(LongStream values) {
        return new LongArrayTag(values.toArray());
    }

    @Override
    public Tag createList(Stream<Tag> values) {
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> map) {
        CompoundTag tag = new CompoundTag();
        map.forEach(tag::put);
        return tag;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.value()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<IntStream> getIntStream(Tag input) {
        return input instanceof IntArrayTag a ? DataResult.success(Arrays.stream(a.value())) : DynamicOps.super.getIntStream(input);
    }

    @Override
    public DataResult<LongStream> getLongStream(Tag input) {
        return input instanceof LongArrayTag a ? DataResult.success(Arrays.stream(a.value())) : DynamicOps.super.getLongStream(input);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag list) {
            return DataResult.success(list.stream());
        }
        if (input instanceof IntArrayTag a) {
            return DataResult.success(Arrays.stream(a.value()).mapToObj(this::createInt));
        }
        if (input instanceof LongArrayTag a) {
            return DataResult.success(Arrays.stream(a.value()).mapToObj(this::createLong));
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        return input instanceof CompoundTag c ? DataResult.success(new LinkedHashMap<>(c.tags())) : DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (outOps == this) {
            return (U) input;
        }
        if (input instanceof CompoundTag c) {
            Map<String, U> map = new LinkedHashMap<>();
            c.tags().forEach((k, v) -> map.put(k, convertTo(outOps, v)));
            return outOps.createMap(map);
        }
        if (input instanceof ListTag list) {
            return outOps.createList(list.stream().map(t -> convertTo(outOps, t)));
        }
        if (input instanceof IntArrayTag a) {
            return outOps.createIntList(Arrays.stream(a.value()));
        }
        if (input instanceof LongArrayTag a) {
            return outOps.createLongList(Arrays.stream(a.value()));
        }
        if (input instanceof StringTag s) {
            return outOps.createString(s.value());
        }
        Number n = ((NumericTag) input).value();
        if (n instanceof Byte b) {
            return outOps.createByte(b);
        }
        if (n instanceof Integer i) {
            return outOps.createInt(i);
        }
        if (n instanceof Long l) {
            return outOps.createLong(l);
        }
        // A Short held in a NumericTag ends up here as a double, where Minecraft's ShortTag goes
        // through createShort.
        return n instanceof Float f ? outOps.createFloat(f) : outOps.createDouble(n.doubleValue());
    }
}
