// Stand-in for Minecraft's TamableAnimal (the game is not available here): an animal a player can tame and own.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public abstract class TamableAnimal extends AgeableMob {
    @Nullable private EntityReference<LivingEntity> owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean isTame() {
        return owner != null;
    }

    @Nullable
    public EntityReference<LivingEntity> getOwnerReference() {
        return owner;
    }

    public void tame(LivingEntity owner) {
        this.owner = EntityReference.of(owner);
    }
}
