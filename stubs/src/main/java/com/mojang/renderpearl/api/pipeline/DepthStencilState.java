// Stand-in for RenderPearl's DepthStencilState (no GPU here): depth test and depth write of a pipeline.
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {}
