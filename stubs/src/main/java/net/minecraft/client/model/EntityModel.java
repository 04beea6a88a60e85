// Stand-in for Minecraft's EntityModel: a model's root part, posed from a render state.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public abstract class EntityModel<S extends EntityRenderState> {
    public final ModelPart root;

    protected EntityModel(ModelPart root) {
        this.root = root;
    }

    public void setupAnim(S state) {
        root.resetPose();
    }
}
