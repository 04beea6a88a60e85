// Stand-in for Minecraft's LivingEntityRenderState: a living entity's body yaw and head pitch for one frame.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float xRot;
}
