// Stand-in for RenderPearl's RenderPipeline (no GPU here): a pipeline as a plain value built from snippets.
package com.mojang.renderpearl.api.pipeline;

import java.util.List;

import net.minecraft.resources.Identifier;

public record RenderPipeline(Identifier location, List<Snippet> snippets, ColorTargetState colorTargetState,
        DepthStencilState depthStencilState) {

    public static Builder builder(Snippet... snippets) {
        return new Builder(List.of(snippets));
    }

    public record Snippet(String name) {}

    public static final class Builder {
        private final List<Snippet> snippets;
        private Identifier location;
        private ColorTargetState colorTargetState;
        private DepthStencilState depthStencilState;

        private Builder(List<Snippet> snippets) {
            this.snippets = snippets;
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline(location, snippets, colorTargetState, depthStencilState);
        }
    }
}
