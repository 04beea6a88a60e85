// Stand-in for Minecraft's EntityRenderer: extracts an entity into a render state each frame, then submits it.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract S createRenderState();

    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ, float partialTick) {
        // Tests only the plain box against the frustum; Minecraft first checks render distance and
        // culls on a slightly grown box.
        return frustum.isVisible(entity.getBoundingBox());
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        Vec3 pos = entity.getPosition(partialTick);
        state.x = pos.x;
        state.y = pos.y;
        state.z = pos.z;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.lightCoords = LightCoordsUtil.getLightCoords(entity.level(), entity.blockPosition());
    }

    /**
     * Empty here; Minecraft submits the name tag and leashes.
     */
    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
    }

    protected boolean shouldShowName(T entity, double distanceToCameraSq) {
        return false;
    }
}
