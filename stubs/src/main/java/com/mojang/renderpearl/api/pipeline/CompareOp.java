// Stand-in for RenderPearl's CompareOp (no GPU here): a named depth comparison.
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp { GREATER_THAN_OR_EQUAL }
