// Stand-in for Minecraft's EntityRenderState: what an entity renderer extracted from its entity for one frame.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public int lightCoords;
    public boolean isInvisible;
}
