package net.solvatro.drones.client.slaughterbot.anim;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.solvatro.drones.client.render.item.ModItemRenderers;
import net.solvatro.drones.client.render.model.SlaughterbotBoxModel;
import net.solvatro.drones.registry.ModItems;
import net.solvatro.drones.slaughterbot.SlaughterbotBoxBlock;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class BodyPoses {
    /** Tablet centre in model units while lowered. */
    static final Vector3f TABLET_LOW = new Vector3f(6.6f, 11.5f, -1.8f);
    /** Tablet centre in model units while raised. */
    static final Vector3f TABLET_UP = new Vector3f(0.0f, 7.6f, -8.6f);
    /** Scale from tablet-local units to model units. */
    static final float TABLET_PX_PER_CM = 0.37f;

    private BodyPoses() {
    }

    public static void apply(HumanoidModel<?> m, AvatarRenderState s) {
        PlayerAnims.State anim = PlayerAnims.get(s.id);
        float now = ModItemRenderers.clientTime();
        float act = anim.act(now);
        boolean mainRight = s.mainArm == HumanoidArm.RIGHT;
        ModelPart arm = mainRight ? m.rightArm : m.leftArm;

        if (act >= 0) {
            // box action: lean toward the box and point the main arm at the action target
            Vec3 tgt = actTarget(anim, act, now);
            if (tgt != null) {
                float bend = Bend.lean(new Vec3(s.x, s.y, s.z), anim.at)
                        * Bend.ease(anim.act, act * PlayerAnims.ACT_TICKS[anim.act]);
                bendAtHips(m, bend);
                float[] rel = worldToModel(s, tgt);
                // ramps in quickly at the start, fades out over the last 15%
                float en = Mth.clamp(act * 6f, 0f, 1f)
                        * (1f - Mth.clamp((act - 0.85f) / 0.15f, 0f, 1f));
                aim(arm, new Vector3f(rel[0], rel[1], rel[2]), en);
                if (anim.act == PlayerAnims.ACT_POUR) {
                    // extra outward swing of the arm
                    float flick = Mth.clamp((act - 0.15f) * 4f, 0f, 1f);
                    arm.yRot += (mainRight ? 1 : -1) * 0.9f * flick * en;
                }
            }
            // During a box action the tablet and box-holding poses are skipped.
            return;
        }

        // ------- tablet pose -------
        boolean tablet = s.rightHandItemStack.is(ModItems.TABLET) || s.leftHandItemStack.is(ModItems.TABLET);
        if (tablet) {
            float rv = anim.raise(now);
            // tablet centre and orientation blend from lowered to raised
            Vector3f po = new Vector3f(TABLET_LOW).lerp(TABLET_UP, rv);
            Quaternionf rot = tabletOrientation(rv);
            // left hand holds the tablet; right finger points at the touched spot
            Vector3f handL = local(po, rot, 12.6f, -0.3f, -2.5f);
            aim(m.leftArm, handL, 1f);
            if (rv > 0.02f) {
                float touch = anim.touch(now);
                float tf = tapIn(now - anim.touchTime);
                // finger blends from a parked spot to the touch position, lowering onto the glass
                float ey = 0.55f + Mth.lerp(tf, 7.0f, 4.5f - 3.5f * touch);
                // spx 0 gives 10.6 and spx 1 gives -10.6, mirroring the screen x the same way the
                // first-person view does.
                float ex = Mth.lerp(tf, -13.2f, 10.6f - anim.spx * 21.2f);
                float ez = Mth.lerp(tf, -10.6f, 6.62f - anim.spy * 13.24f);
                Vector3f fingerL = local(po, rot, ex, ey, ez);
                // The finger arm blends in with the raise, so a lowered tablet leaves the vanilla
                // pose.
                aim(m.rightArm, fingerL, rv);
            }
        } else if (s.rightHandItemStack.is(ModItems.SLAUGHTERBOTS_BOX) && mainRight
                || s.leftHandItemStack.is(ModItems.SLAUGHTERBOTS_BOX) && !mainRight) {
            // hold the box low in the main hand
            arm.xRot *= 0.3f;
            arm.yRot = 0f;
            arm.zRot = (mainRight ? 1 : -1) * 0.1f;
        }
    }

    /** Rotate body, head and arms by the lean angle about a hinge 12 units down the torso,
     *  so the upper body bends forward at the hips. */
    static void bendAtHips(HumanoidModel<?> m, float lean) {
        // Zero or negative lean leaves the model untouched, so it never bends backward.
        if (lean <= 1e-4f) return;
        // hinge = 12 units along the torso from the body pivot
        float c0 = Mth.cos(m.body.xRot), s0 = Mth.sin(m.body.xRot);
        float hy = m.body.y + 12f * c0, hz = m.body.z + 12f * s0;
        float cy = Mth.cos(lean), sy = Mth.sin(lean);
        for (ModelPart p : new ModelPart[]{m.body, m.head, m.rightArm, m.leftArm}) {
            float py = p.y - hy, pz = p.z - hz;
            // Rotates each pivot about the hinge in the y-z plane. The head pivot moves, but its
            // xRot is left alone so it keeps its look direction.
            p.y = hy + py * cy - pz * sy;
            p.z = hz + py * sy + pz * cy;
        }
        m.body.xRot += lean;
        m.rightArm.xRot += lean;
        m.leftArm.xRot += lean;
    }

    /**
     * Ease-in, hold, ease-out for a tap: in over 2 ticks, held until 4, out by 10.
     */
    static float tapIn(float a) {
        // Same curve as TabletFirstPerson.tap, so first and third person tap timing agree.
        if (a < 0 || a >= 10f) return 0f;
        return a < 2f ? Bend.smooth(a / 2f) : a < 4f ? 1f : 1f - Bend.smooth((a - 4f) / 6f);
    }

    /** Tablet orientation, a slerp between the lowered and the raised frame. */
    static Quaternionf tabletOrientation(float rv) {
        // lowered frame
        Quaternionf low = basis(new Vector3f(0f, 0f, -1f),
                new Vector3f(1f, 0f, 0f),
                new Vector3f(0f, -1f, 0f));
        // raised frame
        float s = (float) Math.sqrt(0.5);
        // Raised frame, tilted 45 degrees from the lowered one about the x axis, using s =
        // sqrt(0.5).
        Quaternionf up = basis(new Vector3f(1f, 0f, 0f),
                new Vector3f(0f, -s, s),
                new Vector3f(0f, -s, -s));
        return low.slerp(up, rv, new Quaternionf());
    }

    static Quaternionf basis(Vector3f bx, Vector3f by, Vector3f bz) {
        // the vectors become the matrix columns
        Matrix3f m = new Matrix3f(bx, by, bz);
        // setFromNormalized needs orthonormal columns; both frames here are.
        return new Quaternionf().setFromNormalized(m);
    }

    /** Tablet-local point → model space, around the tablet centre. */
    static Vector3f local(Vector3f po, Quaternionf rot, float lx, float ly, float lz) {
        // For example 12.6 tablet units become about 4.66 model units.
        Vector3f v = new Vector3f(lx, ly, lz).mul(TABLET_PX_PER_CM);
        rot.transform(v);
        return v.add(po);
    }

    /** Point an arm part toward a model-space target, blended by {@code en}; yaw goes to 0. */
    static void aim(ModelPart arm, Vector3f rel, float en) {
        Vector3f d = new Vector3f(rel).sub(arm.x, arm.y, arm.z);
        // A target on the pivot has no direction, so the arm is left as it was.
        if (d.lengthSquared() < 1e-4f) return;
        d.normalize();
        // The clamp keeps rounding after normalize from pushing asin past its domain and returning
        // NaN.
        float xr = (float) Math.asin(Mth.clamp(d.z, -1f, 1f));
        float zr = (float) Math.atan2(-d.x, d.y);
        arm.xRot = Mth.lerp(en, arm.xRot, xr);
        arm.yRot = Mth.lerp(en, arm.yRot, 0f);
        arm.zRot = Mth.lerp(en, arm.zRot, zr);
    }

    /** World → model-local units (1/16 block), rotated by the body yaw with y pointing down
     *  from 1.501 blocks above the feet. */
    public static float[] worldToModel(AvatarRenderState s, Vec3 w) {
        double dx = w.x - s.x;
        // crouching lowers the model
        double dy = w.y - s.y + (s.isCrouching ? 0.125 : 0.0);
        double dz = w.z - s.z;
        double a = Math.toRadians(-(180.0 - s.bodyRot));
        double ca = Math.cos(a), sa = Math.sin(a);
        double rx = dx * ca + dz * sa;
        double ry = -dx * sa + dz * ca;
        // x is mirrored into model space. A point at feet height (dy 0) gives y = 24.016.
        return new float[]{(float) (-rx * 16f), (float) ((1.501 - dy) * 16f), (float) (ry * 16f)};
    }

    /** World position the hand reaches for during the current box action,
     *  rotated with the box's facing. */
    static Vec3 actTarget(PlayerAnims.State anim, float act, float now) {
        Minecraft mc = Minecraft.getInstance();
        // A null return makes apply skip the aim and the lean.
        if (mc.level == null) return null;
        BlockPos at = anim.at;
        // box-local point, 16 units per block
        float lx, lz, ly;
        BlockState st = mc.level.getBlockState(at);
        double r = st.hasProperty(SlaughterbotBoxBlock.FACING)
                ? Math.toRadians(st.getValue(SlaughterbotBoxBlock.FACING).toYRot()) : 0.0;
        switch (anim.act) {
            case PlayerAnims.ACT_PLACE: { // point swings through a quarter circle
                // f runs from 0 at act 0.45 to 1 at act 0.8. The point sweeps a radius of 2.6 from
                // above (8, 9.05, 8) to beside it.
                float f = Mth.clamp((act * 20f - 9f) / 7f, 0f, 1f);
                double a = Math.toRadians(90f * f);
                lx = 8.0f;
                ly = 9.05f + (float) Math.cos(a) * 2.6f;
                lz = 8.0f + (float) Math.sin(a) * 2.6f;
                break;
            }
            case PlayerAnims.ACT_LID: { // follows the latch while the lid turns
                // p runs from 0 at act 0.2 to 1 at act 0.7. The lid goes from 0 to -112 degrees
                // when opening and the reverse when closing.
                float p = Mth.clamp((act - 0.2f) / 0.5f, 0f, 1f);
                double aRad = Math.toRadians(-(anim.opening ? p : 1f - p) * 112f);
                float d = 9.200001f;
                // Latch point on the lid, 0.5 up and 9.2 along it, turned about the hinge at y 7,
                // z 3.4.
                float lidLy = 7f + (float) (0.5 * Math.cos(aRad) - d * Math.sin(aRad));
                float lidLz = 3.4f + (float) (0.5 * Math.sin(aRad) + d * Math.cos(aRad));
                lx = SlaughterbotBoxModel.LATCH_X[1];
                // ly starts at 9 and reaches the latch path by act 0.2.
                float lv = Mth.clamp(act * 5f, 0f, 1f);
                ly = Mth.lerp(p, 6.55f, lidLy) * lv + 9f * (1f - lv);
                lz = Mth.lerp(p, 13.200001f, lidLz);
                break;
            }
            default: // top of the box
                lx = 7.5f;
                ly = 16.0f;
                lz = 8.5f;
                break;
        }
        // rotate the horizontal offset from the box centre by the facing
        double ox = (lx - 8f) * Math.cos(r) - (lz - 8f) * Math.sin(r);
        double oz = (lx - 8f) * Math.sin(r) + (lz - 8f) * Math.cos(r);
        return new Vec3(at.getX() + 0.5 + ox / 16.0, at.getY() + ly / 16.0, at.getZ() + 0.5 + oz / 16.0);
    }
}
