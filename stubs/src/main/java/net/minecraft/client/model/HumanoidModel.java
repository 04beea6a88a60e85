// Stand-in for Minecraft's HumanoidModel: head, body and arms at the humanoid pivots (in model pixels), posed from the render state.
package net.minecraft.client.model;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

public class HumanoidModel<T extends HumanoidRenderState> extends EntityModel<T> {
    public final ModelPart head;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;

    protected HumanoidModel(ModelPart rightArm, ModelPart leftArm) {
        this(new ModelPart(0, 0, 0, List.of()), new ModelPart(0, 0, 0, List.of()), rightArm, leftArm);
    }

    private HumanoidModel(ModelPart head, ModelPart body, ModelPart rightArm, ModelPart leftArm) {
        super(new ModelPart(0, 0, 0, List.of(head, body, rightArm, leftArm)));
        this.head = head;
        this.body = body;
        this.rightArm = rightArm;
        this.leftArm = leftArm;
    }

    @Override
    public void setupAnim(T state) {
        super.setupAnim(state);
        // Only the head's pitch is posed in this stub; Minecraft also turns the head's yaw and
        // swings the limbs.
        head.xRot = state.xRot * ((float) Math.PI / 180F);
    }
}
