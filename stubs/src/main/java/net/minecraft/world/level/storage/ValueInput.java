// Stand-in for Minecraft's ValueInput (the game is not available here): where an entity or block entity loads its data.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.Optional;

/**
 * Fewer readers than the game's ValueInput, which also has, for example, childOrEmpty and a read
 * taking a MapCodec.
 */
public interface ValueInput {
    <T> Optional<T> read(String key, Codec<T> codec);

    boolean getBooleanOr(String key, boolean defaultValue);

    byte getByteOr(String key, byte defaultValue);

    int getIntOr(String key, int defaultValue);

    long getLongOr(String key, long defaultValue);

    Optional<Long> getLong(String key);

    float getFloatOr(String key, float defaultValue);

    double getDoubleOr(String key, double defaultValue);

    String getStringOr(String key, String defaultValue);

    Optional<int[]> getIntArray(String key);

    Optional<ValueInput> child(String key);

    Optional<ValueInputList> childrenList(String key);

    <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec);

    interface ValueInputList extends Iterable<ValueInput> {
    }

    interface TypedInputList<T> extends Iterable<T> {
    }
}
