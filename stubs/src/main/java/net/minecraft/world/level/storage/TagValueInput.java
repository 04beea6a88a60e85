// Stand-in for Minecraft's TagValueInput (the game is not available here): a ValueInput reading from a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public final class TagValueInput implements ValueInput {
    private final ProblemReporter reporter;
    private final DynamicOps<Tag> ops;
    private final CompoundTag tag;

    private TagValueInput(ProblemReporter reporter, DynamicOps<Tag> ops, CompoundTag tag) {
        this.reporter = reporter;
        this.ops = ops;
        this.tag = tag;
    }

    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider registries, CompoundTag tag) {
        return new TagValueInput(reporter, registries.createSerializationContext(NbtOps.INSTANCE), tag);
    }

    private <T> Optional<T> decode(String key, Codec<T> codec, Tag value) {
        return codec.parse(ops, value)
                .resultOrPartial(error -> reporter.report(() -> "Failed to decode " + key + ": " + error));
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag value = tag.get(key);
        return value == null ? Optional.empty() : decode(key, codec, value);
    }

    @Override
    public boolean getBooleanOr(String key, boolean defaultValue) {
        return tag.getBooleanOr(key, defaultValue);
    }

    @Override
    public byte getByteOr(String key, byte defaultValue) {
        return tag.getByteOr(key, defaultValue);
    }

    @Override
    public int getIntOr(String key, int defaultValue) {
        return tag.getIntOr(key, defaultValue);
    }

    @Override
    public long getLongOr(String key, long defaultValue) {
        return tag.getLongOr(key, defaultValue);
    }

    @Override
    public Optional<Long> getLong(String key) {
        return tag.getLong(key);
    }

    @Override
    public float getFloatOr(String key, float defaultValue) {
        return tag.getFloatOr(key, defaultValue);
    }

    @Override
    public double getDoubleOr(String key, double defaultValue) {
        return tag.getDoubleOr(key, defaultValue);
    }

    @Override
    public String getStringOr(String key, String defaultValue) {
        return tag.getStringOr(key, defaultValue);
    }

    @Override
    public Optional<int[]> getIntArray(String key) {
        return tag.getIntArray(key);
    }

    private ProblemReporter childReporter(String key) {
        return reporter.forChild(new ProblemReporter.FieldPathElement(key));
    }

    @Override
    public Optional<ValueInput> child(String key) {
        return tag.getCompound(key).map(c -> new TagValueInput(childReporter(key), ops, c));
    }

    @Override
    public Optional<ValueInputList> childrenList(String key) {
        // A non-compound entry becomes an empty input here with nothing reported, and each entry's
        // path lacks its index; Minecraft reports such an entry and indexes entry paths.
        return tag.getList(key).map(list -> () -> list.stream()
                .map(t -> (ValueInput) new TagValueInput(childReporter(key), ops, t instanceof CompoundTag c ? c : new CompoundTag()))
                .iterator());
    }

    @Override
    public <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec) {
        return () -> tag.getListOrEmpty(key).stream()
                .flatMap(t -> decode(key, codec, t).stream())
                .iterator();
    }
}
