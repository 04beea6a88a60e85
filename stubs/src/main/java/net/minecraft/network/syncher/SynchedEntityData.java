// Stand-in for Minecraft's SynchedEntityData (the game is not available here): an entity's synched values, indexed by accessor id.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_IDS = new HashMap<>();

    private final Object[] values;

    private SynchedEntityData(Object[] values) {
        this.values = values;
    }

    /** Ids continue from the nearest superclass that defined any, as static initializers run superclass first. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        int id = 0;
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            Integer next = NEXT_IDS.get(c);
            if (next != null) {
                id = next;
                break;
            }
        }
        NEXT_IDS.put(owner, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        return (T) values[key.id()];
    }

    /**
     * Only stores the value, unlike Minecraft, where a changed value is marked dirty for sending
     * and the entity's onSyncedDataUpdated runs.
     */
    public <T> void set(EntityDataAccessor<T> key, T value) {
        values[key.id()] = value;
    }

    /** Takes every value of {@code from}, the same entity's data on the other side (the game's data sync). */
    public void assignValues(SynchedEntityData from) {
        // Copies the other object's whole array, unlike Minecraft, which takes a list of changed
        // values from a packet.
        System.arraycopy(from.values, 0, values, 0, values.length);
    }

    public static class Builder {
        private final Object[] values = new Object[64];
        private int size;

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            values[key.id()] = value;
            size = Math.max(size, key.id() + 1);
            return this;
        }

        public SynchedEntityData build() {
            Object[] out = new Object[size];
            System.arraycopy(values, 0, out, 0, size);
            return new SynchedEntityData(out);
        }
    }
}
