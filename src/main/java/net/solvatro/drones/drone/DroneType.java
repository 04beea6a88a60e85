/*
 * Holds a static, registration-ordered table of drone types keyed by identifier, plus the
 * translatable names built from each id. register adds a type and rejects a second registration of
 * the same id with IllegalStateException, and byId and all look types up afterwards. Each type
 * keeps suppliers for its entity type and item and resolves them only when entityType() or item()
 * is called.
 */
package net.solvatro.drones.drone;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

/**
 * Drone type registry, keyed by id. A type pairs an entity type with its item.
 */
public final class DroneType {

    /**
     * Shared by every caller. all() returns a read-only view of its values, so types registered
     * later also appear through that view.
     */
    private static final Map<Identifier, DroneType> TYPES = new LinkedHashMap<>();

    public final Identifier id;
    private final Supplier<EntityType<? extends AbstractDroneEntity>> entityType;
    private final Supplier<Item> item;

    private DroneType(Identifier id,
                      Supplier<EntityType<? extends AbstractDroneEntity>> entityType,
                      Supplier<Item> item) {
        this.id = id;
        this.entityType = entityType;
        this.item = item;
    }

    public static DroneType register(Identifier id,
                                     Supplier<EntityType<? extends AbstractDroneEntity>> entityType,
                                     Supplier<Item> item) {
        DroneType type = new DroneType(id, entityType, item);
        if (TYPES.putIfAbsent(id, type) != null) {
            throw new IllegalStateException("Duplicate drone type " + id);
        }
        return type;
    }

    @Nullable
    public static DroneType byId(Identifier id) {
        return TYPES.get(id);
    }

    public static Collection<DroneType> all() {
        return Collections.unmodifiableCollection(TYPES.values());
    }

    public EntityType<? extends AbstractDroneEntity> entityType() {
        return entityType.get();
    }

    public Item item() {
        return item.get();
    }

    /** Lang: {@code drone_type.<ns>.<path>}. */
    public Component displayName() {
        // An id ns:path produces the key drone_type.ns.path.
        return Component.translatable("drone_type." + id.getNamespace() + "." + id.getPath());
    }

    /** Display name combined with the owner's drone number. */
    public Component numberedName(int number) {
        // Passes the display name and the number as the two arguments of the drone.drones.numbered
        // key.
        return Component.translatable("drone.drones.numbered", displayName(), number);
    }
}
