// Stand-in for Minecraft's Registry (the game is not available here): entries by id, key and value, as holders with tags.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public static <T> T register(Registry<? super T> registry, Identifier id, T value) {
        add(registry, id, value);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        add(registry, key.identifier(), value);
        return value;
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return add(registry, id, value);
    }

    @SuppressWarnings("unchecked")
    private static <T> Holder.Reference<T> add(Registry<? super T> registry, Identifier id, T value) {
        Registry<T> r = (Registry<T>) registry;
        if (r.byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration of " + id + " in " + r.key.identifier());
        }
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(r.key, id), value);
        r.byId.put(id, holder);
        r.byValue.put(value, holder);
        return holder;
    }

    public Identifier getKey(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h == null ? null : h.key().identifier();
    }

    public Set<Identifier> keySet() {
        return byId.keySet();
    }

    public T getValue(Identifier id) {
        Holder.Reference<T> h = byId.get(id);
        return h == null ? null : h.value();
    }

    public Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        // Only the identifier is matched and the registry the key names is ignored; Minecraft
        // compares the whole key, so a same-id key of another registry fails there but is found
        // here.
        Holder.Reference<T> h = byId.get(key.identifier());
        if (h == null) {
            throw new IllegalStateException("Missing key in " + this.key.identifier() + ": " + key.identifier());
        }
        return h;
    }

    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null ? h : new Holder.Direct<>(value);
    }

    /** Puts the entries into the tag (the stand-in's way of loading tag files). */
    @SafeVarargs
    public final void bindTag(TagKey<T> tag, T... values) {
        for (T v : values) {
            byValue.get(v).tags.add(tag);
        }
    }
}
