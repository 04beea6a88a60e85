// Stand-in for Minecraft's RegistryAccess (the game is not available here): a game's data registries over the built-in ones.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess implements HolderLookup.Provider {
    private final Map<ResourceKey<?>, Registry<?>> data = new HashMap<>();

    public RegistryAccess(Registry<?>... dataRegistries) {
        for (Registry<?> r : dataRegistries) {
            data.put(r.key(), r);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> r = data.get(key);
        if (r == null) {
            r = BuiltInRegistries.REGISTRY.getValue(key.identifier());
        }
        if (r == null) {
            throw new IllegalStateException("Missing registry: " + key.identifier());
        }
        return (Registry<T>) r;
    }
}
