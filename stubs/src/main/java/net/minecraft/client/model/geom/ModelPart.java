// Stand-in for Minecraft's ModelPart (no cubes or pixels here): a posed node of a model, with its children.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import org.joml.Quaternionf;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public boolean visible = true;
    private final float initialX;
    private final float initialY;
    private final float initialZ;
    private final List<ModelPart> children;

    public ModelPart(float x, float y, float z, List<ModelPart> children) {
        this.x = this.initialX = x;
        this.y = this.initialY = y;
        this.z = this.initialZ = z;
        this.children = children;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    /** Back to the pose the part was built with, children included. */
    public void resetPose() {
        setPos(initialX, initialY, initialZ);
        setRotation(0, 0, 0);
        children.forEach(ModelPart::resetPose);
    }

    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        // No scaling in this stub; Minecraft's part also scales the pose when a scale differs from
        // one.
        if (xRot != 0 || yRot != 0 || zRot != 0) {
            pose.rotate(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
    }
}
