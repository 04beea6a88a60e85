// Stand-in for Blaze3D's GraphicsResourceAllocator (no GPU here): what a post chain allocates its targets from.
package com.mojang.blaze3d.resource;

public interface GraphicsResourceAllocator {
}
