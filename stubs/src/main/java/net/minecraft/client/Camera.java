// Stand-in for Minecraft's Camera (the game is not available here): placed each frame at the camera entity's eyes, or behind it in third person, with its rotation, field of view and projection.
package net.minecraft.client;

import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttributeProbe;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private static final float NEAR = 0.05F;
    /**
     * This stub uses a fixed far plane, whereas the game derives its far plane from the render
     * distance.
     */
    private static final float FAR = 512.0F;

    private final EnvironmentAttributeProbe attributeProbe = new EnvironmentAttributeProbe();
    private final Quaternionf rotation = new Quaternionf();
    private Level level;
    private Entity entity;
    private boolean detached;
    private boolean mirrored;
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private float fov = 70.0F;

    /** Places the camera for a frame. */
    public void setup(Level level, Entity entity, boolean detached, boolean mirrored, float partialTicks) {
        this.level = level;
        this.entity = entity;
        this.detached = detached;
        this.mirrored = mirrored;
        alignWithEntity(partialTicks);
        fov = calculateFov(partialTicks);
        attributeProbe.tick(level, position);
    }

    private void alignWithEntity(float partialTicks) {
        setRotation(entity.getViewYRot(partialTicks), entity.getViewXRot(partialTicks));
        // Uses the current eye height without interpolating it, unlike the game, which blends the
        // old and new eye heights so crouching moves the camera smoothly.
        setPosition(new Vec3(Mth.lerp(partialTicks, entity.xo, entity.getX()),
                Mth.lerp(partialTicks, entity.yo, entity.getY()) + entity.getEyeHeight(),
                Mth.lerp(partialTicks, entity.zo, entity.getZ())));
        if (detached) {
            if (mirrored) {
                setRotation(yRot + 180.0F, -xRot);
            }
            move(-getMaxZoom(4.0F), 0.0F, 0.0F);
        }
    }

    private float calculateFov(float partialTicks) {
        // Only the option's value is used, and partialTicks is ignored; the game also scales the
        // field of view by effects such as sprinting or being underwater.
        return Minecraft.getInstance().options.fov().get();
    }

    /** How far back the camera fits before a block is in the way, from rays through the near plane's corners. */
    private float getMaxZoom(float startingDistance) {
        float distance = startingDistance;
        Vector3f back = new Vector3f(0.0F, 0.0F, 1.0F).rotate(rotation);
        for (int i = 0; i < 8; i++) {
            Vec3 from = position.add(((i & 1) * 2 - 1) * 0.1F, ((i >> 1 & 1) * 2 - 1) * 0.1F,
                    ((i >> 2 & 1) * 2 - 1) * 0.1F);
            Vec3 to = from.add(back.x * startingDistance, back.y * startingDistance, back.z * startingDistance);
            HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, entity));
            if (hit.getType() != HitResult.Type.MISS) {
                distance = Math.min(distance, (float) hit.getLocation().distanceTo(position));
            }
        }
        return distance;
    }

    /** Moves along the view: forward, up and right. */
    protected void move(float forward, float up, float right) {
        Vector3f v = new Vector3f(right, up, -forward).rotate(rotation);
        setPosition(position.add(v.x, v.y, v.z));
    }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.PI - yRot * Mth.DEG_TO_RAD, -xRot * Mth.DEG_TO_RAD, 0.0F);
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
    }

    public Entity entity() {
        return entity;
    }

    public boolean isDetached() {
        return detached;
    }

    public Vec3 position() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public float xRot() {
        return xRot;
    }

    public float yRot() {
        return yRot;
    }

    public float getFov() {
        return fov;
    }

    public EnvironmentAttributeProbe attributeProbe() {
        return attributeProbe;
    }

    /** Projection times the inverse view rotation: camera-relative world points to clip space. */
    public Matrix4f getViewRotationProjectionMatrix(Matrix4f dest) {
        float aspect = (float) Minecraft.getInstance().getWindow().getWidth() / Minecraft.getInstance().getWindow().getHeight();
        return dest.setPerspective(fov * Mth.DEG_TO_RAD, aspect, NEAR, FAR)
                .rotate(new Quaternionf(rotation).conjugate());
    }
}
