// Stand-in for Minecraft's RenderPipelines (no GPU here, so registering compiles nothing): the snippets the mod builds on.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public final class RenderPipelines {
    public static final RenderPipeline.Snippet ENTITY_NO_LIGHTMAP_SNIPPET = new RenderPipeline.Snippet("entity_no_lightmap");
    public static final RenderPipeline.Snippet EYES_SNIPPET = new RenderPipeline.Snippet("eyes");

    public static RenderPipeline register(RenderPipeline pipeline) {
        // Stores nothing; Minecraft's register keeps each pipeline by its location.
        return pipeline;
    }
}
