// Stand-in for Minecraft's ValueOutput (the game is not available here): where an entity or block entity saves its data.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import org.jetbrains.annotations.Nullable;

/**
 * Fewer writers than the game's ValueOutput, which also has, for example, putShort and
 * childrenList.
 */
public interface ValueOutput {
    <T> void store(String key, Codec<T> codec, T value);

    <T> void storeNullable(String key, Codec<T> codec, @Nullable T value);

    void putBoolean(String key, boolean value);

    void putByte(String key, byte value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);

    void putString(String key, String value);

    void putIntArray(String key, int[] value);

    ValueOutput child(String key);

    <T> TypedOutputList<T> list(String key, Codec<T> codec);

    interface TypedOutputList<T> {
        void add(T value);
    }
}
