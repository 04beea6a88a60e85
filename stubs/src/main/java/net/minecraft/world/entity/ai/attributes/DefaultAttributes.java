// Stand-in for Minecraft's DefaultAttributes (the game is not available here): base attribute values per entity type.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();
    private static final AttributeSupplier NONE = new AttributeSupplier.Builder().build();

    /** Where FabricDefaultAttributeRegistry puts a type's attributes. */
    public static void put(EntityType<?> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    /** The type's registered values; attributes left out fall back to their defaults. */
    public static AttributeSupplier getSupplier(EntityType<?> type) {
        return SUPPLIERS.getOrDefault(type, NONE);
    }
}
