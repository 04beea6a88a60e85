// Stand-in for Minecraft's PostChain (no pixels here): processing a target records the effect on it.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;

import net.minecraft.resources.Identifier;

public class PostChain {
    private final Identifier id;

    PostChain(Identifier id) {
        this.id = id;
    }

    public void process(RenderTarget target, GraphicsResourceAllocator resources) {
        // Only records the id; Minecraft's PostChain renders its passes into the target.
        target.postEffects.add(id);
    }
}
