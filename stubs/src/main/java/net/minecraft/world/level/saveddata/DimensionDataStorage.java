// Stand-in for Minecraft's DimensionDataStorage (the game is not available here): saved data by id, written to tags through each type's codec.
package net.minecraft.world.level.saveddata;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

/**
 * {@code files} stands for the save folder: {@link #saveAll} writes every changed entry there, and a
 * storage made over the same files (a reload) reads them back through the codecs.
 */
public final class DimensionDataStorage {
    private final Map<Identifier, Tag> files;
    private final Map<SavedDataType<?>, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Map<Identifier, Tag> files) {
        this.files = files;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return (T) cache.computeIfAbsent(type, t -> {
            Tag saved = files.get(type.id());
            // Parsed as stored, with the type's dataFixType ignored; the game upgrades old tags
            // first.
            return saved != null ? type.codec().parse(NbtOps.INSTANCE, saved).getOrThrow() : type.constructor().get();
        });
    }

    @SuppressWarnings("unchecked")
    public void saveAll() {
        cache.forEach((type, data) -> {
            if (data.isDirty()) {
                files.put(type.id(), ((SavedDataType<SavedData>) type).codec().encodeStart(NbtOps.INSTANCE, data).getOrThrow());
                data.setDirty(false);
            }
        });
    }

}
