// Stand-in for Minecraft's EntityRenderDispatcher: the renderer for each entity, made on first use from the registered providers; living renderers get their layers from the Fabric layer event.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class EntityRenderDispatcher {
    private final EntityRendererProvider.Context context = new EntityRendererProvider.Context();
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();

    @Nullable
    public EntityRenderer<?, ?> getRenderer(Entity entity) {
        return renderers.computeIfAbsent(entity.getType(), type -> {
            EntityRenderer<?, ?> renderer = entity instanceof Player
                    ? new AvatarRenderer<>(context) : EntityRenderers.create(type, context);
            if (renderer instanceof LivingEntityRenderer<?, ?, ?> living) addLayers(type, living);
            return renderer;
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void addLayers(EntityType<?> type, LivingEntityRenderer<?, ?, ?> renderer) {
        LivingEntityRenderLayerRegistrationCallback.EVENT.invoker().registerRenderers(
                (EntityType<? extends LivingEntity>) type, renderer,
                layer -> ((LivingEntityRenderer) renderer).addLayer((RenderLayer) layer), context);
    }
}
