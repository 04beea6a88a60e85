/*
 * Drives first-person arm motion on the client while the player works a box block: placing it,
 * moving its lid, or pouring units into it. One act at a time lives in static fields. A start
 * method sets the act and target and resets age; tick advances age and clears the act once it runs
 * long or the box is gone. render, bendOffset and crouching read that same state each frame.
 * render resolves a world grip point, converts it to camera view space, blends it out from and
 * back to an off-screen rest point, and passes it to FirstPersonArm with an arm direction chosen
 * by armBack.
 */
package net.solvatro.drones.client.slaughterbot;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.solvatro.drones.client.render.MatrixMeshSink;
import net.solvatro.drones.client.render.model.SlaughterbotBoxModel;
import net.solvatro.drones.client.render.model.SlaughterbotModel;
import net.solvatro.drones.client.slaughterbot.anim.Bend;
import net.solvatro.drones.client.slaughterbot.anim.FirstPersonArm;
import net.solvatro.drones.client.slaughterbot.anim.PlayerAnims;
import net.solvatro.drones.registry.ModComponents;
import net.solvatro.drones.slaughterbot.BoxPile;
import net.solvatro.drones.slaughterbot.SlaughterbotBoxBlock;
import net.solvatro.drones.slaughterbot.SlaughterbotBoxBlockEntity;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * First-person hand animations for working a placed box: placing it,
 * opening or closing the lid, and pouring units in.
 */
public final class BoxHands {

    /**
     * NONE means no act is under way; any other value keeps busy() true until tick clears it.
     */
    public enum Act { NONE, PLACE, LID, POUR }

    private static Act act = Act.NONE;
    /**
     * Target box position, null until the first act starts.
     */
    private static @Nullable BlockPos at;
    /**
     * Ticks since the act began, compared with per-act lengths in tick and crouching.
     */
    private static int age;
    private static boolean opening;
    /**
     * Units being poured; it sets how many units the held pile starts with.
     */
    private static int pourAmount;
    /**
     * Reused by renderCarry each frame, which overwrites the fields it uses before rendering.
     */
    private static final SlaughterbotBoxModel.State CARRY = new SlaughterbotBoxModel.State();
    /**
     * The arm direction from the previous frame, so armBack can smooth across frames.
     */
    private static @Nullable Vector3f lastBack;

    private BoxHands() {}

    /**
     * Starting any act replaces whatever act is running and restarts age at 0.
     */
    public static void startPlace(BlockPos pos) {
        act = Act.PLACE;
        at = pos;
        age = 0;
    }

    public static void startLid(BlockPos pos, boolean open) {
        act = Act.LID;
        at = pos;
        age = 0;
        opening = open;
    }

    public static void startPour(BlockPos pos, int amount) {
        act = Act.POUR;
        at = pos;
        age = 0;
        pourAmount = amount;
    }

    public static boolean busy() {
        return act != Act.NONE;
    }

    /**
     * Length from hand to candidate arm root in armBack, and also the depth component its score
     * favours.
     */
    private static final float HAND_BACK = 0.75f;

    /**
     * The crouch lasts 4 ticks less than the act itself (16, 18 or 26 against 20, 22 or 30 in
     * tick), so the player stands up before the hands finish.
     */
    public static boolean crouching() {
        int len = switch (act) {
            case PLACE -> 16;
            case LID -> 18;
            case POUR -> 26;
            default -> 0;
        };
        return act != Act.NONE && age < len;
    }

    public static Act act() {
        return act;
    }

    /**
     * Returns BlockPos.ZERO when no act has ever set a target.
     */
    public static BlockPos at() {
        return at == null ? BlockPos.ZERO : at;
    }

    public static int age() {
        return age;
    }

    public static boolean opening() {
        return opening;
    }

    /**
     * Runs once per client tick. The act ends only once age passes its length, so PLACE keeps
     * going through age 20 and ends when age reaches 21. It ends early if there is no level or the
     * block at the target is no longer a box.
     */
    public static void tick(Minecraft mc) {
        if (act == Act.NONE) {
            return;
        }
        age++;
        int len = switch (act) {
            case PLACE -> 20;
            case LID -> 22;
            case POUR -> 30;
            default -> 0;
        };
        if (age > len || at == null || mc.level == null
                || !(mc.level.getBlockEntity(at) instanceof SlaughterbotBoxBlockEntity)) {
            act = Act.NONE;
        }
    }

    /**
     * Maps the act to the PlayerAnims id that Bend.ease uses to time the camera bend.
     */
    private static int actId() {
        return switch (act) {
            case PLACE -> PlayerAnims.ACT_PLACE;
            case LID -> PlayerAnims.ACT_LID;
            case POUR -> PlayerAnims.ACT_POUR;
            default -> PlayerAnims.ACT_NONE;
        };
    }

    /**
     * The camera bend toward the box for the current act, or
     * {@code null} if idle.
     */
    public static @Nullable Vec3 bendOffset(Vec3 eye, float tickDelta) {
        Minecraft mc = Minecraft.getInstance();
        if (act == Act.NONE || at == null || mc.level == null || mc.player == null
                || !(mc.level.getBlockEntity(at) instanceof SlaughterbotBoxBlockEntity)) {
            return null;
        }
        // The full bend distance for this eye and box is scaled by the eased progress at the
        // fractional tick; under a millimetre counts as no bend.
        double travel = Bend.travel(eye, at) * Bend.ease(actId(), age + tickDelta);
        if (travel < 0.001) {
            return null;
        }
        Vec3 dir = Bend.point(at).subtract(eye).normalize();
        // The ray reaches 0.3 past the intended travel; on a hit, travel is cut to stop 0.3 short
        // of the hit point, never below zero, so the camera stays out of solid blocks.
        BlockHitResult clip = mc.level.clip(new ClipContext(eye, eye.add(dir.scale(travel + 0.3)),
                ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, mc.player));
        if (clip.getType() != HitResult.Type.MISS) {
            travel = Math.min(travel, Math.max(0, clip.getLocation().distanceTo(eye) - 0.3));
        }
        return dir.scale(travel);
    }

    /**
     * Returns false when idle or the box is gone so the caller can draw normal hands; otherwise it
     * draws the reaching arm, plus the pile when pouring, and returns true.
     */
    public static boolean render(AbstractClientPlayer player, float tickDelta, float equip, PoseStack m,
            SubmitNodeCollector b, int light, FirstPersonHandsAndItemsRenderState hs) {
        Minecraft mc = Minecraft.getInstance();
        if (act == Act.NONE || at == null || mc.level == null
                || !(mc.level.getBlockEntity(at) instanceof SlaughterbotBoxBlockEntity be)) {
            return false;
        }
        // t times the act's ramps. now is world time, used to pose the box as BoxRenderer does so
        // the grab points match the drawn handle and lid.
        float t = age + tickDelta;
        Camera cam = mc.gameRenderer.mainCamera();
        float now = mc.level.getGameTime() + tickDelta;
        SlaughterbotBoxModel.State st = new SlaughterbotBoxModel.State();
        BoxRenderer.pose(be, now, st);

        boolean right = player.getMainArm() == HumanoidArm.RIGHT;
        float side = right ? 1f : -1f;
        m.pushPose();
        // Rotates by a tenth of the gap between view angle and bobbed angle, giving the hands a
        // lagging sway.
        m.rotate(Axis.YP.rotationDegrees(-(hs.viewYRot - hs.yBob) * 0.1f));
        m.rotate(Axis.XP.rotationDegrees(-(hs.viewXRot - hs.xBob) * 0.1f));
        // Scale against the FOV so the arm keeps its on-screen size
        // (1 at a 70 degree FOV).
        float lens = (float) (Math.tan(Math.toRadians(35.0))
                / Math.tan(Math.toRadians(Math.max(10f, cam.getFov()) / 2.0f)));
        // At a 90 degree FOV lens is about 0.70, shrinking x and y; FOVs below 10 degrees count as
        // 10.
        m.scale(lens, lens, 1f);

        // Resting hand position, relative to the camera.
        double yaw = Math.toRadians(cam.yRot());
        // yaw 0 faces +Z, so backDir points opposite the look direction and rightDir to the
        // main-arm side (mirrored by side). The rest point sits 0.4 sideways, 0.3 behind and 0.75
        // below the eye, out of view.
        Vec3 rightDir = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw)).scale(side);
        Vec3 backDir = new Vec3(Math.sin(yaw), 0, -Math.cos(yaw));
        Vector3f rest = toView(cam, cam.position()
                .add(rightDir.scale(0.4))
                .add(backDir.scale(0.3))
                .add(0, -0.75, 0));

        Vector3f hand;
        float leave;
        switch (act) {
            case PLACE -> {
                // Grab the handle, following the box as it drops.
                Vec3 grip = handleGrip(be, st.handle).add(0, BoxRenderer.drop(be, now), 0);
                hand = toView(cam, grip.add(0, 0.03, 0));
                // leave ramps from 0 to 1 over ticks 15 to 20, the act's last ticks.
                leave = Mth.clamp((t - 15.0f) / 5.0f, 0, 1);
            }
            case LID -> {
                Vec3 latch = modelToWorld(be, SlaughterbotBoxModel.LATCH_X[1], 6.55f, 13.200001f);
                Vec3 edge = lidEdge(be, st.lid);
                // k slides the hand from latch to lid edge over ticks 4 to 9, so it rides the lid
                // as it turns; leave runs over ticks 16 to 22.
                float k = Mth.clamp((t - 4.0f) / 5.0f, 0, 1);
                hand = toView(cam, latch.lerp(edge, k).add(0, 0.03, 0));
                leave = Mth.clamp((t - 16.0f) / 6.0f, 0, 1);
            }
            case POUR -> {
                // Hold the hand just above the box mouth.
                hand = toView(cam, be.mouth().add(0, 0.3, 0));
                // The hand leaves over ticks 26 to 30.
                leave = Mth.clamp((t - 26.0f) / 4.0f, 0, 1);
            }
            default -> {
                // The pose pushed above must be popped on this early return too.
                m.popPose();
                return false;
            }
        }
        // The blend weight is come times one minus smoothed leave: the hand reaches its target
        // over the first 4 ticks and returns to rest as leave reaches 1.
        float come = Bend.smooth(Mth.clamp(t / 4.0f, 0, 1));
        hand = new Vector3f(rest).lerp(hand, come * (1 - Bend.smooth(leave)));
        // Keep the hand within arm's reach of the camera.
        float far = hand.length();
        // Only the length changes; a hand 2.5 away is halved to 1.25 along the same direction.
        if (far > 1.25f) {
            hand.mul(1.25f / far);
        }
        float tan = (float) Math.tan(Math.toRadians(Math.max(10f, cam.getFov()) / 2.0f));
        // fresh holds only in the first half tick of a new act, so armBack drops the previous
        // act's smoothed direction.
        Vector3f back = armBack(hand, tan, (float) mc.getWindow().getWidth()
                / Math.max(1, mc.getWindow().getHeight()), side, age == 0 && tickDelta < 0.5f);

        if (act == Act.POUR) {
            // Tip the held pile over, then right it at the end.
            float tip = Mth.clamp(t / 6.0f, 0, 1) * (1 - Mth.clamp((t - 26.0f + 2.0f) / 4.0f, 0, 1));
            m.pushPose();
            m.translate(hand.x, hand.y + 0.05f, hand.z);
            m.rotate(Axis.ZP.rotationDegrees(-70.0f * tip * side));
            m.rotate(Axis.XP.rotationDegrees(15.0f));
            // The held pile shrinks as the pour goes on; bigger pours
            // start with more units.
            float left = 1 - Mth.clamp((t - 3) / 22.0f, 0, 1);
            // A pour of 20 starts with min(14, 3 + 4) = 7 units. left falls linearly from 1 at
            // tick 3 to 0 at tick 25, so at tick 14 round(7 * 0.5) = 4 remain.
            int n = Math.max(0, Math.round(Math.min(14, 3 + pourAmount / 5) * left));
            MatrixMeshSink sink = new MatrixMeshSink(m, b, light, OverlayTexture.NO_OVERLAY);
            for (int i = 0; i < n; i++) {
                var s = BoxPile.slot(i % 4, i * 7 % 40);
                m.pushPose();
                // Four units per row along x, a new layer every four, z order shuffled by i*3%4;
                // yaw and pitch come from BoxPile.slot.
                m.translate((i % 4 - 1.5f) * 0.035f, 0.02f + i / 4 * 0.025f, ((i * 3 % 4) - 1.5f) * 0.03f);
                m.rotate(Axis.YP.rotationDegrees(s.yaw()));
                m.rotate(Axis.XP.rotationDegrees(s.pitch()));
                float sc = 0.023f * 1.25f;
                m.scale(sc, sc, sc);
                sink.draw(SlaughterbotModel.STILL_LITE);
                m.popPose();
            }
            m.popPose();
        }

        // The arm reaches from the hand to a root at hand + back.
        FirstPersonArm.reach(mc, player, m, b, light, right, hand, new Vector3f(hand).add(back));
        m.popPose();
        return true;
    }

    /**
     * Picks the direction from the hand back toward the arm root over a
     * grid of candidates, preferring roots outside the view so the arm
     * enters from off screen, then smooths it across frames.
     */
    private static Vector3f armBack(Vector3f hand, float tan, float aspect, float side, boolean fresh) {
        // The grid covers 11 depth components c from 0.30 to 0.95 and 18 angles from -40 to 130
        // degrees. Each d is a unit vector (lat² + c² = 1) with x mirrored by side. Without the
        // penalty a score is at most about 2.24, so any root out of view beats every root in view.
        // On equal scores the earliest candidate wins, and the first candidate always sets best.
        Vector3f best = null;
        float bestScore = Float.MAX_VALUE;
        for (int ci = 0; ci <= 10; ci++) {
            float c = 0.30f + ci * 0.065f;
            float lat = (float) java.lang.Math.sqrt(1 - c * c);
            for (int k = -4; k <= 13; k++) {
                double ang = Math.toRadians(k * 10);
                Vector3f d = new Vector3f(side * lat * (float) Math.cos(ang),
                        lat * (float) Math.sin(ang), c);
                Vector3f root = new Vector3f(d).mul(HAND_BACK).add(hand);
                // Whether the root lies outside the view frustum (with margin).
                float depth = -root.z;
                boolean out = depth < 0.06f
                        || Math.abs(root.x) / (depth * tan * aspect) > 1.14f
                        || Math.abs(root.y) / (depth * tan) > 1.16f;
                // Prefer a depth near HAND_BACK and an angle near 45 degrees;
                // roots still in view are penalised.
                float score = Math.abs(c - HAND_BACK) * 3
                        + (float) Math.abs(ang - Math.toRadians(45)) * 0.6f
                        + (out ? 0 : 50);
                if (score < bestScore) {
                    bestScore = score;
                    best = d;
                }
            }
        }
        // Smooth over frames so the elbow doesn't jump.
        if (fresh || lastBack == null) {
            lastBack = new Vector3f(best);
        } else {
            // Each frame moves 25% toward the new pick and renormalises. The returned vector is
            // 0.625 long, shorter than the HAND_BACK used to score roots.
            lastBack.lerp(best, 0.25f).normalize();
        }
        return new Vector3f(lastBack).mul(0.625f);
    }

    /**
     * First-person hold of a carried box item in the right hand.
     */
    public static void renderCarry(AbstractClientPlayer player, ItemStack stack, float tickDelta, float equip,
            PoseStack m, SubmitNodeCollector b, int light) {
        Minecraft mc = Minecraft.getInstance();
        // Timed from the player's tick count, so the carry sway runs whether or not an act is
        // active.
        float t = player.tickCount + tickDelta;
        // Walking sway so the hold isn't dead still.
        float swing = (float) Math.sin(t * 0.09) * 2.5f
                + player.walkAnimation.speed(tickDelta)
                        * (float) Math.sin(player.walkAnimation.position(tickDelta) * 0.66f) * 9f;
        // equip lowers the grip by 0.6 per unit, sliding the box down.
        Vector3f grip = new Vector3f(0.36f, -0.16f - equip * 0.6f, -0.72f);
        m.pushPose();
        m.translate(grip.x, grip.y, grip.z);
        m.rotate(Axis.YP.rotationDegrees(-72f));
        m.rotate(Axis.XP.rotationDegrees(swing));
        // Smaller than the world box.
        float s = 0.045f;
        m.scale(s, s, s);
        // Hold pivot, in model units.
        float gy = 11.65f;
        float gz = 8f;
        // Puts model point (8, 11.65, 8) at the grip; that is where handleGrip places the raised
        // handle's tip.
        m.translate(-8, -gy, -gz);
        // Handle raised, lid and latch at 0; count comes from the stack's unit component, or 0
        // when absent.
        CARRY.handle = 1;
        CARRY.lid = 0;
        CARRY.latch = 0;
        Integer units = stack.get(ModComponents.BOX_UNITS);
        CARRY.count = units == null ? 0 : units;
        CARRY.layers = 0;
        CARRY.time = t;
        SlaughterbotBoxModel.render(new MatrixMeshSink(m, b, light, OverlayTexture.NO_OVERLAY), CARRY);
        m.popPose();
        // The right arm holding the box.
        FirstPersonArm.render(mc, player, m, b, light, true,
                new Vector3f(grip.x, grip.y + 0.01f, grip.z + 0.02f), FirstPersonArm.RIGHT_BACK, 0.85f);
    }

    // ---- grab points & math --------------------------------------------

    private static Vec3 handleGrip(SlaughterbotBoxBlockEntity be, float handle) {
        // The handle swings through 90 degrees: upright when raised,
        // pointing forward when lowered.
        double a = Math.toRadians(90f * (1f - handle));
        // The handle pivots at model (8, 9.05, 8) with length 2.6: handle 1 puts the tip at y
        // 11.65, z 8, and handle 0 at y 9.05, z 10.6.
        float py = 9.05f;
        float pz = 8f;
        float len = 2.6f;
        float y = py + (float) Math.cos(a) * len;
        float z = pz + (float) Math.sin(a) * len;
        return modelToWorld(be, 8, y, z);
    }

    private static Vec3 lidEdge(SlaughterbotBoxBlockEntity be, float lid) {
        // The lid hinges at y 7, z 3.4 and opens through 112 degrees. The edge sits 0.5 up and 9.2
        // forward of the hinge, rotated with the lid, giving y 7.5, z 12.6 when shut.
        double a = Math.toRadians(-lid * 112f);
        float d = 9.1f + 0.1f;
        float hy = 7f;
        float hz = 3.4f;
        float ly = 0.5f;
        float lz = d;
        float y = hy + (float) (ly * Math.cos(a) - lz * Math.sin(a));
        float z = hz + (float) (ly * Math.sin(a) + lz * Math.cos(a));
        return modelToWorld(be, SlaughterbotBoxModel.LATCH_X[1], y, z);
    }

    private static Vec3 modelToWorld(SlaughterbotBoxBlockEntity be, float x, float y, float z) {
        // Model coordinates are sixteenths of a block. x and z are rotated about the model centre
        // (8, 8) by the facing's yaw, then offset to the block centre; model (8, 16, 8) always
        // maps to the top centre.
        double f = Math.toRadians(be.getBlockState().getValue(SlaughterbotBoxBlock.FACING).toYRot());
        double c = Math.cos(f);
        double s = Math.sin(f);
        double lx = x - 8;
        double lz = z - 8;
        BlockPos p = be.getBlockPos();
        return new Vec3(p.getX() + 0.5 + (c * lx - s * lz) / 16,
                p.getY() + y / 16,
                p.getZ() + 0.5 + (s * lx + c * lz) / 16);
    }

    /** World to the camera VIEW space - 0 is center, -z ahead,
            +x right, +y up. */
    private static Vector3f toView(Camera cam, Vec3 world) {
        Vec3 d = world.subtract(cam.position());
        Vector3f v = new Vector3f((float) d.x, (float) d.y, (float) d.z);
        // The conjugate of the unit camera rotation is its inverse, turning the world offset into
        // view axes. The rotation is copied first so the camera's own quaternion is left
        // unchanged.
        new Quaternionf(cam.rotation()).conjugate().transform(v);
        return v;
    }
}
