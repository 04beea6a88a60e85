// Stand-in for Minecraft's TagValueOutput (the game is not available here): a ValueOutput writing into a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

import org.jetbrains.annotations.Nullable;

public final class TagValueOutput implements ValueOutput {
    private final ProblemReporter reporter;
    private final DynamicOps<Tag> ops;
    private final CompoundTag tag;

    private TagValueOutput(ProblemReporter reporter, DynamicOps<Tag> ops, CompoundTag tag) {
        this.reporter = reporter;
        this.ops = ops;
        this.tag = tag;
    }

    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider registries) {
        return new TagValueOutput(reporter, registries.createSerializationContext(NbtOps.INSTANCE), new CompoundTag());
    }

    public CompoundTag buildResult() {
        return tag;
    }

    private <T> Optional<Tag> encode(String key, Codec<T> codec, T value) {
        return codec.encodeStart(ops, value)
                .resultOrPartial(error -> reporter.report(() -> "Failed to encode " + key + ": " + error));
    }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        encode(key, codec, value).ifPresent(t -> tag.put(key, t));
    }

    @Override
    public <T> void storeNullable(String key, Codec<T> codec, @Nullable T value) {
        if (value != null) {
            store(key, codec, value);
        }
    }

    @Override
    public void putBoolean(String key, boolean value) {
        tag.putBoolean(key, value);
    }

    @Override
    public void putByte(String key, byte value) {
        tag.putByte(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        tag.putInt(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        tag.putLong(key, value);
    }

    @Override
    public void putFloat(String key, float value) {
        tag.putFloat(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        tag.putDouble(key, value);
    }

    @Override
    public void putString(String key, String value) {
        tag.putString(key, value);
    }

    @Override
    public void putIntArray(String key, int[] value) {
        tag.putIntArray(key, value);
    }

    @Override
    public ValueOutput child(String key) {
        CompoundTag child = new CompoundTag();
        tag.put(key, child);
        return new TagValueOutput(reporter.forChild(new ProblemReporter.FieldPathElement(key)), ops, child);
    }

    @Override
    public <T> TypedOutputList<T> list(String key, Codec<T> codec) {
        ListTag list = new ListTag();
        tag.put(key, list);
        return value -> encode(key, codec, value).ifPresent(list::add);
    }
}
