// Stand-in for Minecraft's CompoundTag (the game is not available here): named tags with typed getters and codec access.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class CompoundTag implements Tag {
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CompoundTag input) {
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, input));
        }

        @Override
        public <T> DataResult<CompoundTag> parse(DynamicOps<T> ops, T input) {
            return ops.convertTo(NbtOps.INSTANCE, input) instanceof CompoundTag tag
                    ? DataResult.success(tag)
                    : DataResult.error(() -> "Not a compound tag: " + input);
        }
    };

    /**
     * Keys iterate and print in insertion order, where Minecraft's CompoundTag keeps an unordered
     * hash map.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    Map<String, Tag> tags() {
        return tags;
    }

    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public void putBoolean(String key, boolean value) {
        putByte(key, (byte) (value ? 1 : 0));
    }

    public void putByte(String key, byte value) {
        put(key, new NumericTag(value));
    }

    public void putInt(String key, int value) {
        put(key, new NumericTag(value));
    }

    public void putLong(String key, long value) {
        put(key, new NumericTag(value));
    }

    public void putFloat(String key, float value) {
        put(key, new NumericTag(value));
    }

    public void putDouble(String key, double value) {
        put(key, new NumericTag(value));
    }

    public void putString(String key, String value) {
        put(key, new StringTag(value));
    }

    public void putIntArray(String key, int[] value) {
        put(key, new IntArrayTag(value));
    }

    private Optional<Number> number(String key) {
        return get(key) instanceof NumericTag n ? Optional.of(n.value()) : Optional.empty();
    }

    public boolean getBooleanOr(String key, boolean defaultValue) {
        return number(key).map(n -> n.byteValue() != 0).orElse(defaultValue);
    }

    public byte getByteOr(String key, byte defaultValue) {
        return number(key).map(Number::byteValue).orElse(defaultValue);
    }

    public int getIntOr(String key, int defaultValue) {
        return number(key).map(Number::intValue).orElse(defaultValue);
    }

    public long getLongOr(String key, long defaultValue) {
        return getLong(key).orElse(defaultValue);
    }

    public Optional<Long> getLong(String key) {
        return number(key).map(Number::longValue);
    }

    public float getFloatOr(String key, float defaultValue) {
        return number(key).map(Number::floatValue).orElse(defaultValue);
    }

    public double getDoubleOr(String key, double defaultValue) {
        return number(key).map(Number::doubleValue).orElse(defaultValue);
    }

    public String getStringOr(String key, String defaultValue) {
        return get(key) instanceof StringTag s ? s.value() : defaultValue;
    }

    public Optional<int[]> getIntArray(String key) {
        return get(key) instanceof IntArrayTag a ? Optional.of(a.value()) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(String key) {
        return get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public Optional<ListTag> getList(String key) {
        return get(key) instanceof ListTag l ? Optional.of(l) : Optional.empty();
    }

    public ListTag getListOrEmpty(String key) {
        return getList(key).orElseGet(ListTag::new);
    }

    public <T> void store(String key, Codec<T> codec, T value) {
        put(key, codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow());
    }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        return read(key, codec, NbtOps.INSTANCE);
    }

    public <T> Optional<T> read(String key, Codec<T> codec, DynamicOps<Tag> ops) {
        return Optional.ofNullable(get(key)).flatMap(t -> codec.parse(ops, t).result());
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.put(k, v.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && tags.equals(c.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // Prints the map form, such as {a=1, b="x"}, not Minecraft's SNBT text with type suffixes.
        return tags.toString();
    }
}
