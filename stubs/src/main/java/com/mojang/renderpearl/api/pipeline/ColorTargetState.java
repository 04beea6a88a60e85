// Stand-in for RenderPearl's ColorTargetState (no GPU here): how a pipeline blends into its colour target.
package com.mojang.renderpearl.api.pipeline;

public record ColorTargetState(BlendFunction blend) {}
