// Stand-in for Blaze3D's VertexConsumer (the game is not available here): where custom geometry writes its vertices.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
            float normalX, float normalY, float normalZ);
}
