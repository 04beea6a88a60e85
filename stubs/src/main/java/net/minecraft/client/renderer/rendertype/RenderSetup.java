// Stand-in for Minecraft's RenderSetup (no GPU here): a pipeline with its named textures, as a plain value.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Keeps only the pipeline, textures and sort flag, while Minecraft's RenderSetup also carries
 * lightmap, overlay and output settings.
 */
public record RenderSetup(RenderPipeline pipeline, Map<String, Identifier> textures, boolean sortOnUpload) {

    public static Builder builder(RenderPipeline pipeline) {
        return new Builder(pipeline);
    }

    public static final class Builder {
        private final RenderPipeline pipeline;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();
        private boolean sortOnUpload;

        private Builder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public Builder withTexture(String sampler, Identifier texture) {
            textures.put(sampler, texture);
            return this;
        }

        public Builder sortOnUpload() {
            sortOnUpload = true;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(pipeline, Map.copyOf(textures), sortOnUpload);
        }
    }
}
