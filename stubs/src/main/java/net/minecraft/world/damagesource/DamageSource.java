// Stand-in for Minecraft's DamageSource (the game is not available here): a damage type with the entities behind it.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import org.jetbrains.annotations.Nullable;

public class DamageSource {
    private final Holder<DamageType> type;
    @Nullable private final Entity causingEntity;
    @Nullable private final Entity directEntity;

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null);
    }

    public boolean is(ResourceKey<DamageType> key) {
        return type.unwrapKey().map(key::equals).orElse(false);
    }

    public boolean is(TagKey<DamageType> tag) {
        return type.is(tag);
    }

    @Nullable
    public Entity getEntity() {
        return causingEntity;
    }

    @Nullable
    public Entity getDirectEntity() {
        return directEntity;
    }

    public boolean isCreativePlayer() {
        return causingEntity instanceof Player p && p.getAbilities().instabuild;
    }

    /** "death.attack.<msgId>", with ".player" and the killer's name when a living entity caused it. */
    public Component getLocalizedDeathMessage(LivingEntity victim) {
        String key = "death.attack." + type.value().msgId();
        Entity killer = causingEntity != null ? causingEntity : directEntity;
        // Only a living killer gets the ".player" form here, and a named weapon never gives an
        // ".item" form; Minecraft uses ".player" for any killer entity.
        return killer instanceof LivingEntity
                ? Component.translatable(key + ".player", victim.getName(), killer.getName())
                : Component.translatable(key, victim.getName());
    }
}
