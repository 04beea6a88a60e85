// Stand-in for Minecraft's EntityType (the game is not available here): an entity kind with its factory, size and names.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class EntityType<T extends Entity> {
    @Nullable private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final float eyeHeight;
    private final boolean fireImmune;
    private final int clientTrackingRange;
    private final String descriptionId;

    private EntityType(Builder<T> b, ResourceKey<EntityType<?>> key) {
        this.factory = b.factory;
        this.category = b.category;
        this.width = b.width;
        this.height = b.height;
        this.eyeHeight = b.eyeHeight < 0.0F ? b.height * 0.85F : b.eyeHeight;
        this.fireImmune = b.fireImmune;
        this.clientTrackingRange = b.clientTrackingRange;
        this.descriptionId = "entity." + key.identifier().getNamespace() + "." + key.identifier().getPath();
    }

    /** A new entity of this type, or null for types the stand-in cannot build. */
    @Nullable
    public T create(Level level, EntitySpawnReason reason) {
        // The spawn reason is ignored here, while the game's create also uses it when building the
        // entity.
        return factory == null ? null : factory.create(this, level);
    }

    public static Identifier getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public MobCategory getCategory() {
        return category;
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    public float eyeHeight() {
        return eyeHeight;
    }

    public boolean fireImmune() {
        return fireImmune;
    }

    /** How far clients see this kind of entity, in chunks. */
    public int clientTrackingRange() {
        return clientTrackingRange;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public Component getDescription() {
        return Component.translatable(descriptionId);
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        @Nullable private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private float eyeHeight = -1.0F;
        private boolean fireImmune;
        private int clientTrackingRange = 5;

        private Builder(@Nullable EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(@Nullable EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.eyeHeight = eyeHeight;
            return this;
        }

        public Builder<T> clientTrackingRange(int chunks) {
            this.clientTrackingRange = chunks;
            return this;
        }

        /**
         * The interval is dropped in this stub, while the game's builder stores how often the
         * entity is updated.
         */
        public Builder<T> updateInterval(int ticks) {
            return this;
        }

        /**
         * The flag is dropped in this stub, while the game's builder stores it.
         */
        public Builder<T> alwaysUpdateVelocity(boolean always) {
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(this, key);
        }
    }
}
