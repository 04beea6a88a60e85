// Stand-in for Minecraft's RenderTypes (no GPU here): the entity render types the mod draws with, as plain values.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final RenderPipeline ENTITY_CUTOUT = entity("entity_cutout");
    private static final RenderPipeline ENTITY_CUTOUT_CULL = entity("entity_cutout_cull");
    private static final RenderPipeline ENTITY_TRANSLUCENT = entity("entity_translucent");

    /**
     * Each call builds a new value, equal for equal textures, while the game memoizes one instance
     * per texture.
     */
    public static RenderType entityCutout(Identifier texture) {
        return textured("entity_cutout", ENTITY_CUTOUT, texture);
    }

    public static RenderType entityCutoutCull(Identifier texture) {
        return textured("entity_cutout_cull", ENTITY_CUTOUT_CULL, texture);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return textured("entity_translucent", ENTITY_TRANSLUCENT, texture);
    }

    private static RenderPipeline entity(String name) {
        return RenderPipelines.register(RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("minecraft", "pipeline/" + name)).build());
    }

    private static RenderType textured(String name, RenderPipeline pipeline, Identifier texture) {
        return RenderType.create(name, RenderSetup.builder(pipeline).withTexture("Sampler0", texture).createRenderSetup());
    }
}
