// Stand-in for RenderPearl's BlendFunction (no GPU here): a named blend mode.
package com.mojang.renderpearl.api.pipeline;

public enum BlendFunction { ADDITIVE }
