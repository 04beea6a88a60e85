// Stand-in for Minecraft's ItemOwner: what holds an item that is being rendered.
package net.minecraft.world.entity;

import org.jetbrains.annotations.Nullable;

public interface ItemOwner {
    @Nullable
    default LivingEntity asLivingEntity() {
        return this instanceof LivingEntity living ? living : null;
    }
}
