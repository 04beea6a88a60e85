/*
 * Registers renderers for five items with ModItemRenderers; each one pushes a pose, scales model
 * units down into the item's space, draws through a MatrixMeshSink and pops the pose. The tablet
 * and box draw nothing in third-person hands. The box renderer reuses one shared State,
 * overwriting every field it sets before each draw. Drone stacks of two or more render as a swarm
 * whose size grows with stack count.
 */
package net.solvatro.drones.client.slaughterbot;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import net.solvatro.drones.client.render.MatrixMeshSink;
import net.solvatro.drones.client.render.item.MeshItemModel;
import net.solvatro.drones.client.render.item.ModItemRenderers;
import net.solvatro.drones.client.render.model.C4Model;
import net.solvatro.drones.client.render.model.SlaughterbotBoxModel;
import net.solvatro.drones.client.render.model.SlaughterbotModel;
import net.solvatro.drones.client.render.model.TabletModel;
import net.solvatro.drones.registry.ModComponents;
import net.solvatro.drones.registry.ModItems;
import net.solvatro.drones.slaughterbot.BoxPile;

/** Item renderers for the slaughterbot line: the drone (single or a stack-sized
 * swarm), the rotor unit, the C4, the tablet and the box. */
public final class SlaughterbotItems {
    private SlaughterbotItems() {}

    public static void register() {
        ModItemRenderers.register(ModItems.SLAUGHTERBOT, SlaughterbotItems::drones);
        ModItemRenderers.fitted(ModItems.SLAUGHTERBOT_ROTOR, 0.8f, 0.5f, SlaughterbotModel.ROTOR_UNIT);
        ModItemRenderers.register(ModItems.C4, (ctx, ps, coll, light, ov) -> {
            ps.pushPose();
            ps.translate(0.5, 0.36, 0.5);
            float k = 0.06285714f;
            ps.scale(k, k, k);
            ps.rotate(Axis.YP.rotationDegrees(-15));
            C4Model.render(new MatrixMeshSink(ps, coll, light, ov));
            ps.popPose();
        });
        ModItemRenderers.register(ModItems.TABLET, (ctx, ps, coll, light, ov) -> {
            if (thirdPerson(ctx)) return;
            ps.pushPose();
            ps.translate(0.5, 0.5, 0.5);
            float sc = 0.039583333f;
            ps.scale(sc, sc, sc);
            ps.rotate(Axis.YP.rotationDegrees(180));
            TabletModel.render(new MatrixMeshSink(ps, coll, light, ov), false);
            ps.popPose();
        });
        ModItemRenderers.register(ModItems.SLAUGHTERBOTS_BOX, (ctx, ps, coll, light, ov) -> {
            if (thirdPerson(ctx)) return;
            SlaughterbotBoxModel.State s = BOX;   // shared static state, reset on every render
            // The shared state keeps whatever the last render left, so the lid, handle, latch and
            // layer values are zeroed every time rather than once.
            s.handle = 0; s.lid = 0; s.latch = 0;
            // unit count from the stack's component; missing reads as empty
            Integer n = ctx.stack().get(ModComponents.BOX_UNITS);
            s.count = n == null ? 0 : n; s.layers = 0;
            s.time = ModItemRenderers.clientTime();
            ps.pushPose();
            // One sixteenth scale maps the box model's coordinates onto the item's unit space.
            float b = 1.0f / 16.0f;
            ps.scale(b, b, b);
            SlaughterbotBoxModel.render(new MatrixMeshSink(ps, coll, light, ov), s);
            ps.popPose();
        });
    }

    // Tablet and box are not drawn in third-person hands.
    private static boolean thirdPerson(MeshItemModel.Arg ctx) {
        // Only these two modes return true; first person, GUI, ground and fixed contexts still
        // draw.
        return ctx.mode() == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || ctx.mode() == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
    }

    /**
     * A single instance serves every box stack; the renderer overwrites its fields before each
     * draw, so one stack's count never carries over to the next.
     */
    private static final SlaughterbotBoxModel.State BOX = new SlaughterbotBoxModel.State();

    private static void drones(MeshItemModel.Arg ctx, PoseStack ps,
            SubmitNodeCollector coll, int light, int ov) {
        int count = ctx.stack().getCount();
        // GUI and fixed displays get a higher anchor and a larger scale than held or dropped
        // items.
        boolean gui = ctx.mode() == ItemDisplayContext.GUI || ctx.mode() == ItemDisplayContext.FIXED;
        MatrixMeshSink sink = new MatrixMeshSink(ps, coll, light, ov);
        ps.pushPose();
        ps.translate(0.5, gui ? 0.42 : 0.30, 0.5);
        // Counts of zero and one both take the single-drone path.
        if (count <= 1) {
            float s = (gui ? 0.95f : 0.30f) / 8.4f;
            ps.scale(s, s, s);
            sink.draw(SlaughterbotModel.STILL);
        } else {
            // swarm of up to 12 drones, posed from BoxPile slots and laid out on a golden-angle spiral
            int n = Math.min(12, 2 + count / 6);
            float s = (gui ? 0.55f : 0.20f) / 8.4f;
            ps.scale(s, s, s);
            // The swarm size n grows by one per six items: 2 items give 2 drones, 30 give 7, and
            // 60 or more hit the cap of 12.
            for (int i = 0; i < n; i++) {
                // The first argument alternates 0 and 1 and the second spreads over 0 to 39; for
                // example, i = 4 gives slot(0, 4).
                BoxPile.Slot sl = BoxPile.slot(i % 2, i * 11 % 40);
                double a = (double) i * 2.39996;
                // Drone 0 sits at the centre, and radius grows with the square root of the index,
                // so i = 4 lies at 6.2 units.
                float r = i == 0 ? 0 : (float) Math.sqrt(i) * 3.1f;
                ps.pushPose();
                // Outer drones sink while earlier ones are raised; with n = 7 and i = 4, the
                // height is -2.17 + 0.36 = -1.81.
                ps.translate((float) Math.cos(a) * r, -r * 0.35f + (n - i) * 0.12f, (float) Math.sin(a) * r);
                ps.rotate(Axis.YP.rotationDegrees(sl.yaw()));
                // Pitch and roll from the slot are damped to 70% and 60% so the swarm reads as
                // level.
                ps.rotate(Axis.XP.rotationDegrees(sl.pitch() * 0.7f));
                ps.rotate(Axis.ZP.rotationDegrees(sl.roll() * 0.6f));
                sink.draw(n > 6 ? SlaughterbotModel.STILL_LITE : SlaughterbotModel.STILL);   // lighter mesh for large swarms
                ps.popPose();
            }
        }
        ps.popPose();
    }
}
