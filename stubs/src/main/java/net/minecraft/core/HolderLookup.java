// Stand-in for Minecraft's HolderLookup (the game is not available here): access to registries by key.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup {
    interface Provider {
        <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key);

        /** The ops for codecs that read registry entries; the stand-in's codecs find them by id, so the ops serve as they are. */
        default <V> DynamicOps<V> createSerializationContext(DynamicOps<V> ops) {
            return ops;
        }
    }
}
