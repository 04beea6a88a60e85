// Stand-in for Blaze3D's RenderTarget (no pixels here): records the post effects applied to it this frame.
package com.mojang.blaze3d.pipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public class RenderTarget {
    public final List<Identifier> postEffects = new ArrayList<>();
}
