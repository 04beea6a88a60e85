// Stand-in for Minecraft's LivingEntityRenderer: poses the model from the render state, submits it and runs the layers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected final M model;
    private final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    public abstract Identifier getTextureLocation(S state);

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.bodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        state.yRot = Mth.wrapDegrees(Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot) - state.bodyRot);
        state.xRot = entity.getViewXRot(partialTick);
        state.eyeHeight = entity.getEyeHeight();
    }

    @Override
    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        pose.rotate(Axis.YP.rotationDegrees(180.0F - state.bodyRot));
        pose.scale(-1.0F, -1.0F, 1.0F);
        // Moves by exactly -1.5 here, where Minecraft translates by -1.501.
        pose.translate(0.0F, -24.0F / 16.0F, 0.0F);
        model.setupAnim(state);
        // Always submits with no overlay; Minecraft skips invisible entities and tints hurt and
        // death through the overlay.
        collector.submitModelPart(model.root, pose, RenderTypes.entityCutout(getTextureLocation(state)),
                state.lightCoords, OverlayTexture.NO_OVERLAY, null);
        for (RenderLayer<S, M> layer : layers) {
            layer.submit(pose, collector, state.lightCoords, state, state.bodyRot, state.xRot);
        }
        pose.popPose();
        super.submit(state, pose, collector, camera);
    }
}
