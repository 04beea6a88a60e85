// Stand-in for Blaze3D's CrossFrameResourcePool (no GPU here): the game renderer's resource allocator.
package com.mojang.blaze3d.resource;

public class CrossFrameResourcePool implements GraphicsResourceAllocator {
}
