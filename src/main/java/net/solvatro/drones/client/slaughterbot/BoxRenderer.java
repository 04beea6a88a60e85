/*
 * Draws the dispenser box block entity each frame. extractRenderState stores the block entity and
 * partial tick in a BeState, and submit turns them into a fractional game time. pose then fills
 * the shared model State from the entity's timestamps. The block is positioned with the settle
 * drop, its facing rotation and a 1/16 scale, then the box model is drawn, followed by any drones
 * still falling during a pour.
 */
package net.solvatro.drones.client.slaughterbot;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.solvatro.drones.client.render.MatrixMeshSink;
import net.solvatro.drones.client.render.model.SlaughterbotBoxModel;
import net.solvatro.drones.client.render.model.SlaughterbotModel;
import net.solvatro.drones.slaughterbot.BoxPile;
import net.solvatro.drones.slaughterbot.SlaughterbotBoxBlock;
import net.solvatro.drones.slaughterbot.SlaughterbotBoxBlockEntity;

/**
 * Renderer for the dispenser box block entity — thin wrapper over {@link SlaughterbotBoxModel}. Every
 * piece (lid, latches, handle, pile stack) is animated from the block entity's timestamps. Uses
 * poseStack + collector, no ModelPart.
 */
public final class BoxRenderer implements BlockEntityRenderer<SlaughterbotBoxBlockEntity, BoxRenderer.BeState> {
    @Override
    public boolean shouldRenderOffScreen() { return false; }

    @Override
    public int getViewDistance() { return 96; }

    static final class BeState extends BlockEntityRenderState {
        SlaughterbotBoxBlockEntity be;
        float tickDelta;
    }

    /**
     * One State object is reused by every box this renderer draws, so pose must overwrite it
     * before each render call.
     */
    private final SlaughterbotBoxModel.State st = new SlaughterbotBoxModel.State();

    @Override
    public BeState createRenderState() { return new BeState(); }

    @Override
    public void extractRenderState(SlaughterbotBoxBlockEntity be, BeState state, float tickDelta, Vec3 cam,
                                   ModelFeatureRenderer.CrumblingOverlay crumb) {
        BlockEntityRenderer.super.extractRenderState(be, state, tickDelta, cam, crumb);
        state.be = be;
        state.tickDelta = tickDelta;
    }

    @Override
    public void submit(BeState state, PoseStack pose, SubmitNodeCollector nodes, CameraRenderState cam) {
        SlaughterbotBoxBlockEntity be = state.be;
        // Without a level there is no game time to animate from, so nothing is drawn.
        if (be.getLevel() == null) return;
        float t = be.getLevel().getGameTime() + state.tickDelta;
        pose(be, t, st);

        pose.pushPose();
        // Translating to the block centre, rotating, then translating back spins the box in place;
        // the 1/16 scale lets the model use pixel coordinates from 0 to 16.
        pose.translate(0.5D, drop(be, t), 0.5D);                 // drop-in settle
        pose.rotate(Axis.YP.rotationDegrees(-be.getBlockState().getValue(SlaughterbotBoxBlock.FACING).toYRot()));
        pose.translate(-0.5D, 0.0D, -0.5D);
        pose.scale(1.0f / 16.0f, 1.0f / 16.0f, 1.0f / 16.0f);

        MatrixMeshSink sink = new MatrixMeshSink(pose, nodes, state.lightCoords, OverlayTexture.NO_OVERLAY);
        SlaughterbotBoxModel.render(sink, st);
        pourStream(be, t, sink);
        pose.popPose();
    }

    /**
     * Tumbling drones mid-air during a pour (ticks 2–26) — matrix-drawn with the flying drone's lite
     * mesh, no entity.
     */
    private static void pourStream(SlaughterbotBoxBlockEntity be, float t, MatrixMeshSink sink) {
        float age = t - be.getPourStart();
        if (age < 2.0F || age > 26.0F) return;
        // Drone count is 4 plus one per four drones added, capped at 18; for example, pouring from
        // 0 to 40 gives 4 + 10 = 14.
        int n = Math.min(18, 4 + (be.getCount() - be.getPourFrom()) / 4);
        float fromY = 17.0F;
        // toY is the top of the pile for the final count; drones below it are culled.
        float toY = 0.95F + BoxPile.layersFor(be.getCount()) * 1.05F;
        for (int i = 0; i < n; i++) {
            // Arrivals are spread evenly over 18 ticks starting at tick 2; with n = 14, drone 7
            // starts at 2 + 9 = 11.
            float arriveAt = 2.0F + i * 18.0F / n;
            float ft = age - arriveAt;
            if (ft < 0) continue;
            float g = 0.45F;                 // fall acceleration
            // Quadratic fall from y 17; three ticks after release, y = 17 - 0.45 * 9 * 16 / 9 =
            // 9.8.
            float y = fromY - g * ft * ft * 16.0F / 9.0F;
            if (y < toY) continue;           // landed; the static pile shows it
            // Slot indices derived from i give each falling drone a varied but repeatable
            // orientation.
            BoxPile.Slot s = BoxPile.slot(i % 4, i * 13 % 40);
            sink.push();
            sink.translate(7.2F + (float) Math.sin(i * 1.7) * 1.1F, y,
                    8.4F + (float) Math.cos(i * 2.3) * 0.9F);
            sink.rotateY(s.yaw() + ft * 40.0F);
            sink.rotateX(s.pitch() + ft * 55.0F);
            sink.scale(0.46F, 0.46F, 0.46F);
            sink.draw(SlaughterbotModel.STILL_LITE);
            sink.pop();
        }
    }

    /** Poses the model state from the block entity's animation timestamps. */
    static void pose(SlaughterbotBoxBlockEntity be, float t, SlaughterbotBoxModel.State st) {
        st.time = t;
        // Lid and latch timing is measured in units of 16 ticks since the lid last changed.
        float age = (t - be.getLidChanged()) / 16.0F;
        float lid;
        float latch;
        if (be.isLidOpen()) {                   // latches pop, then lid lifts
            // On opening, the latches finish by age 1/3.2 (about 5 ticks), and the lid lifts from
            // age 0.3 to 1.0.
            latch = smooth(Mth.clamp(age * 3.2F, 0.0F, 1.0F));
            lid = smooth(Mth.clamp((age - 0.3F) / 0.7F, 0.0F, 1.0F));
        } else {  // lid drops, then latches snap
            lid = 1.0F - smooth(Mth.clamp(age / 0.7F, 0.0F, 1.0F));
            latch = 1.0F - smooth(Mth.clamp((age - 0.7F) * 3.4F, 0.0F, 1.0F));
        }
        // The bounce runs from tick 16 to 24, and its amplitude shrinks linearly to zero at age
        // 1.5.
        if (be.isLidOpen() && age > 1.0F && age < 1.5F) {           // little cushioned bounce
            lid += (float) Math.sin((age - 1.0F) * 12.5F) * 0.03F * (1.5F - age) * 2.0F;
        }
        st.lid = lid;
        st.latch = latch;

        float ha = t - be.getPlacedAt();        // placement: handle stays up, then folds down
        // The handle is held up for 9 ticks, then folds down over the next 7.
        st.handle = ha < 9.0F ? 1.0F : 1.0F - smooth(Mth.clamp((ha - 9.0F) / 7.0F, 0.0F, 1.0F));

        // Pour play-out: the pile fills as drones tumble in.
        int shown = be.getCountShown();
        float pa = (t - be.getPourStart()) / 26.0F;
        if (pa >= 0.0F && pa < 1.0F) {
            int from = be.getPourFrom();
            // The pile holds at the starting count for the first quarter of the 26-tick pour, then
            // eases to the new count; from 10 to 30 at pa 0.625 it shows 20.
            shown = from + Math.round((be.getCount() - from) * smooth(Mth.clamp((pa - 0.25F) / 0.75F, 0.0F, 1.0F)));
        }
        st.count = shown;
        if (be.isLaunching()) {  // visible top blocks leave with their drones
            st.layers = BoxPile.layersFor(be.getCount());
            st.topGone = BoxPile.visualGone(be.getLaunched(), be.getLaunchSize());
        } else {
            st.layers = BoxPile.layersFor(shown);
            st.topGone = 0;
        }
        st.launching = be.isLaunching();

        st.powered = true;
    }

    static float drop(SlaughterbotBoxBlockEntity be, float t) {
        float age = (t - be.getPlacedAt()) / 6.0F;
        // The settle lasts 6 ticks, starting 0.42 blocks up and easing down; at age 0.5 the offset
        // is 0.105.
        if (age < 0.0F || age >= 1.0F) return 0.0F;
        float e = 1.0F - age;
        return 0.42F * e * e;
    }

    static float smooth(float x) {
        // Smoothstep maps 0 to 0 and 1 to 1 with zero slope at both ends, and 0.5 to 0.5.
        return x * x * (3.0F - 2.0F * x);
    }
}
