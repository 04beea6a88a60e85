// Stand-in for Fabric API's ServerEntityEvents (Fabric is not available here): called by a server level when an entity joins it.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class ServerEntityEvents {
    public static final Event<Load> ENTITY_LOAD = new Event<>(listeners -> (entity, world) -> {
        for (Load l : listeners) {
            l.onLoad(entity, world);
        }
    });

    @FunctionalInterface
    public interface Load {
        void onLoad(Entity entity, ServerLevel world);
    }
}
