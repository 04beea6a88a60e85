// Stand-in for Minecraft's EntityRenderDispatcher: the renderer for each entity, made on first use from the registered providers (a plain one for vanilla mobs); living renderers get their layers from the Fabric layer event.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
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
        // Renderers are made per type on first lookup, where Minecraft builds every one when
        // resources reload; a null result is not stored, so a type without a renderer is tried
        // again on each call.
        return renderers.computeIfAbsent(entity.getType(), type -> {
            // Every Player shares one AvatarRenderer keyed by its type; Minecraft picks a player
            // renderer by skin model.
            EntityRenderer<?, ?> renderer = entity instanceof Player
                    ? new AvatarRenderer<>(context) : EntityRenderers.create(type, context);
            if (renderer == null && entity instanceof LivingEntity) {
                renderer = plainLiving(type);
            }
            if (renderer instanceof LivingEntityRenderer<?, ?, ?> living) addLayers(type, living);
            return renderer;
        });
    }

    /** A vanilla mob's renderer: one model part posed by its body, with the mob's texture. */
    private LivingEntityRenderer<LivingEntity, LivingEntityRenderState, EntityModel<LivingEntityRenderState>> plainLiving(
            EntityType<?> type) {
        Identifier id = EntityType.getKey(type);
        Identifier texture = Identifier.fromNamespaceAndPath(id.getNamespace(), "textures/entity/" + id.getPath() + ".png");
        return new LivingEntityRenderer<>(context, new EntityModel<LivingEntityRenderState>(new ModelPart(0, 0, 0, List.of())) { }, 0.5F) {
            @Override
            public LivingEntityRenderState createRenderState() {
                return new LivingEntityRenderState();
            }

            @Override
            public Identifier getTextureLocation(LivingEntityRenderState state) {
                return texture;
            }
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void addLayers(EntityType<?> type, LivingEntityRenderer<?, ?, ?> renderer) {
        LivingEntityRenderLayerRegistrationCallback.EVENT.invoker().registerRenderers(
                (EntityType<? extends LivingEntity>) type, renderer,
                layer -> ((LivingEntityRenderer) renderer).addLayer((RenderLayer) layer), context);
    }
}
