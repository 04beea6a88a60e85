// Stand-in for Minecraft's LivingEntityRenderState: a living entity's body yaw, head yaw (from the body's), head pitch and eye height for one frame.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float eyeHeight;
}
