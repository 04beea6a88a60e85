// Stand-in for Minecraft's EntityDataSerializers (the game is not available here): the value kinds the mod syncs.
package net.minecraft.network.syncher;

import java.util.Optional;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.LivingEntity;

public final class EntityDataSerializers {
    /**
     * These serializers have no read, write or copy logic, unlike Minecraft's, which encode the
     * values for the network.
     */
    public static final EntityDataSerializer<Byte> BYTE = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Optional<EntityReference<LivingEntity>>> OPTIONAL_LIVING_ENTITY_REFERENCE =
            new EntityDataSerializer<>() {};
}
