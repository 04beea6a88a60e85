package net.solvatro.drones.client.effects;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.solvatro.drones.client.render.MatrixMeshSink;
import net.solvatro.drones.client.render.mesh.Mesh;
import net.solvatro.drones.client.render.mesh.MeshSink;
import net.solvatro.drones.client.render.model.GunDroneModel;
import net.solvatro.drones.network.DronePayloads;
import net.solvatro.drones.registry.ModParticles;
import net.solvatro.drones.registry.ModSounds;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Wreck visuals for {@link DronePayloads.DroneWreck}: a burst of fireballs,
 * smoke, sparks and chips, and the drone's model split into chunks that
 * TUMBLE out as rigid bodies — each rendered with its real model mesh and a
 * random-axis rotation, flying ballistically, bouncing with a debris sound
 * when it strikes ground, trailing smoke for a while, then fading out.
 */
public final class WreckEffects {

    private static final int LIFE = 520;     // ~26s of tumble + drift
    private static final int FADE = 40;      // ticks of alpha fade at end of life
    private static final int MAX_PIECES = 160;

    /** A chunk's drawable geometry: the model meshes it shows, its scale,
     *  the centre of their bounds, where that centre sits within the drone
     *  body, and its half-extents in blocks. */
    private record Part(Mesh[] meshes, float scale, float[] centre, float[] at, float[] half) {
    }

    private static final class Piece {
        Part part;
        Vec3 pos;
        Vec3 prevPos;
        Vec3 vel;
        Quaternionf rot = new Quaternionf();
        Quaternionf prevRot = new Quaternionf();
        float axisX, axisY, axisZ;  // tumble axis (per piece)
        float spin;                 // radians per tick
        int age;
        int bounces;
        int smoke;       // ticks of smoke for this part
        boolean resting;
    }

    private static final List<Piece> PIECES = new ArrayList<>();
    private static final RandomSource RANDOM = RandomSource.create();
    private static List<Part> parts;
    private static Part battery;

    private WreckEffects() {
    }

    public static int pieceCount() {
        return PIECES.size();
    }

    /** The frame's real mesh assemblies, built from the model once and split
     *  into chunks: the frame by octant, the gun in two along its length,
     *  and each motor kept together with its base, bell and propeller. The
     *  battery part is kept aside in {@link #battery}. */
    private static List<Part> parts() {
        if (parts != null) {
            return parts;
        }
        List<Part> out = new ArrayList<>();
        // 0.35 blocks in model units, 16 per block, which is 5.6.
        float gearTop = 0.35F * 16.0F;
        // The frame splits by octant: left/right, front/back, and below or
        // above the top of the landing gear.
        for (Mesh m : GunDroneModel.FRAME.split(8, c ->
                (c[0] < 0 ? 0 : 1) + (c[2] < 0 ? 0 : 2) + (c[1] < gearTop ? 4 : 0))) {
            part(out, new Mesh[]{m}, 1f, null);
        }
        part(out, new Mesh[]{GunDroneModel.BAY_EMPTY}, 1f, null);
        // The ammo door comes off at its mount on the side of the body.
        part(out, new Mesh[]{GunDroneModel.AMMO_DOOR}, 1f,
                new float[]{6.05F, 4.2F, 0F});
        part(out, new Mesh[]{GunDroneModel.GIMBAL}, 1f, null);
        // The gun breaks in two halves along its length.
        for (Mesh m : GunDroneModel.GUN.split(2, c -> c[2] < 3.5F ? 0 : 1)) {
            part(out, new Mesh[]{m}, GunDroneModel.GUN_SCALE, new float[]{0, GunDroneModel.PIVOT_Y, GunDroneModel.PIVOT_Z});
        }
        for (int i = 0; i < 4; i++) {
            boolean ccw = i == 1 || i == 2;
            part(out, new Mesh[]{GunDroneModel.MOTOR_BASE, GunDroneModel.MOTOR_BELL,
                    ccw ? GunDroneModel.PROP_CCW : GunDroneModel.PROP_CW}, 1f, GunDroneModel.MOTORS[i]);
        }
        List<Part> bat = new ArrayList<>();
        part(bat, new Mesh[]{GunDroneModel.BATTERY}, 1f, new float[]{0, GunDroneModel.BAY_FLOOR_Y, GunDroneModel.BAY_Z});
        // Stays null if the battery mesh has no quads, and then it is never added to a wreck.
        battery = bat.isEmpty() ? null : bat.get(0);
        parts = out;
        return out;
    }

    /** Adds a part from model meshes at their model-space offset -- or nothing
     *  if they've nothing to draw. The centre of the drawn bounds is used as
     *  the piece's pivot and placement point. */
    private static void part(List<Part> out, Mesh[] meshes, float scale, float[] mount) {
        float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (Mesh m : meshes) {
            if (m.quadCount() == 0) {
                continue;
            }
            float[] mb = m.bounds();
            for (int k = 0; k < 3; k++) {
                b[k] = Math.min(b[k], mb[k]);
                b[k + 3] = Math.max(b[k + 3], mb[k + 3]);
            }
        }
        // If every mesh was empty, the bounds keep their MAX/-MAX start values, so min > max.
        if (b[0] > b[3]) {
            return;
        }
        float[] centre = {(b[0] + b[3]) / 2, (b[1] + b[4]) / 2, (b[2] + b[5]) / 2};
        // Half-extents in blocks. Example: an 8-unit span at scale 1.2 gives 8 / 2 * 1.2 / 16 =
        // 0.3.
        float[] half = {(b[3] - b[0]) / 2 * scale / 16f, (b[4] - b[1]) / 2 * scale / 16f,
                (b[5] - b[2]) / 2 * scale / 16f};
        // `at` has the part's own scale folded in, so the launch code
        // treats a scaled gun exactly like anything else.
        float[] m = mount == null ? new float[3] : mount;
        // Example: centre (1, 2, 0) at scale 1.2 with mount (0, 3.4, -1.2) gives at (1.2, 5.8,
        // -1.2).
        float[] at = {m[0] + centre[0] * scale, m[1] + centre[1] * scale, m[2] + centre[2] * scale};
        out.add(new Part(meshes, scale, centre, at, half));
    }

    // ---------------------------------------------------------------- spawn

    public static void onWreck(Minecraft mc, DronePayloads.DroneWreck p) {
        ClientLevel world = mc.level;
        if (world == null) {
            return;
        }
        Vec3 base = p.pos();
        Vec3 centre = base.add(0.0, 0.475F, 0.0);

        // Detonation: fireballs + a big smoke bloom climbing from the wreck.
        for (int i = 0; i < 16; i++) {
            Vec3 d = randomDir().scale(0.05 + RANDOM.nextFloat() * 0.15);
            world.addParticle(ModParticles.FIREBALL, true, false,
                    centre.x + d.x * 2, centre.y + d.y * 2, centre.z + d.z * 2,
                    d.x, d.y + 0.02, d.z);
        }
        for (int i = 0; i < 22; i++) {
            Vec3 d = randomDir().scale(0.03 + RANDOM.nextFloat() * 0.06);
            world.addParticle(ModParticles.SMOKE, true, false,
                    centre.x, centre.y, centre.z,
                    d.x, Math.abs(d.y) + 0.03, d.z);
        }

        // Hot sparks: small and fast.
        for (int i = 0; i < 40; i++) {
            Vec3 d = randomDir().scale(0.35 + RANDOM.nextFloat() * 0.4);
            world.addParticle(ModParticles.SPARK, centre.x, centre.y, centre.z,
                    d.x, d.y + 0.15, d.z);
        }
        // Debris chips: blast wide and upward.
        for (int i = 0; i < 30; i++) {
            Vec3 d = randomDir().scale(0.18 + RANDOM.nextFloat() * 0.3);
            world.addParticle(ModParticles.CHIP, centre.x, centre.y, centre.z,
                    d.x, Math.abs(d.y) + 0.15, d.z);
        }
        // The battery only comes loose when the payload says so.
        List<Part> all = new ArrayList<>(parts());
        if (p.battery() && battery != null) {
            all.add(battery);
        }

        // Spawn each chunk at its real place in the body, rotated with the
        // drone, launched out and up with its own tumble.
        double a = Math.toRadians(p.yaw());
        double c = Math.cos(a);
        double s = Math.sin(a);
        for (Part part : all) {
            float[] at = part.at();
            // Rotates the model-space offset by the drone's yaw and converts 16 units to a block.
            // Example: at (16, 0, 0) with yaw 90 gives (0, 1) in blocks. The rotation at line 214
            // uses -a so the mesh turns the same way.
            double wx = (c * at[0] - s * at[2]) / 16.0;
            double wz = (s * at[0] + c * at[2]) / 16.0;
            Piece pc = new Piece();
            pc.part = part;
            pc.pos = pc.prevPos = base.add(wx, at[1] / 16.0, wz);
            // Impulse points away from the body centre, with a random
            // direction for parts sitting right at it.
            Vec3 out = new Vec3(wx, (at[1] - GunDroneModel.BODY_CENTER_Y) / 16.0 * 0.5, wz);
            // A near-zero offset would normalise to NaN, so it gets a random direction instead.
            out = out.lengthSqr() < 1.0E-6 ? randomDir() : out.normalize();
            // Light fragments leave faster; big ones mostly just fall.
            float[] h = part.half();
            double size = Math.max(0.05, h[0] + h[1] + h[2]);
            // Example: size 0.1 gives 0.6, clamped to 0.38; any size of 0.5 or more gets the 0.12
            // floor. That is then scaled by a random 0.75 to 1.25.
            double kick = Mth.clamp(0.06 / size, 0.12, 0.38) * (0.75 + RANDOM.nextFloat() * 0.5);
            pc.vel = out.scale(kick).add(0.0, 0.18 + RANDOM.nextFloat() * 0.2, 0.0)
                    .add(RANDOM.nextGaussian() * 0.03, 0.0, RANDOM.nextGaussian() * 0.03);
            // Start facing the drone's own yaw; it may tumble the instant
            // it's loose.
            pc.rot.rotationY((float) -a);
            pc.prevRot.set(pc.rot);
            Vec3 axis = randomDir();
            pc.axisX = (float) axis.x;
            pc.axisY = (float) axis.y;
            pc.axisZ = (float) axis.z;
            // Every part tumbles at a random rate.
            pc.spin = 0.12f + RANDOM.nextFloat() * 0.3f;
            // 40 to 119 ticks, always well before the fade that starts at age 480.
            pc.smoke = 40 + RANDOM.nextInt(80);
            if (PIECES.size() >= MAX_PIECES) {
                // At the cap the oldest piece is evicted first, since pieces are appended in spawn
                // order.
                PIECES.remove(0);
            }
            PIECES.add(pc);
        }
    }

    private static Vec3 randomDir() {
        // A uniform height and angle give directions spread evenly over the sphere.
        double u = RANDOM.nextDouble() * 2 - 1;
        double t = RANDOM.nextDouble() * Math.PI * 2;
        double r = Math.sqrt(1 - u * u);
        return new Vec3(r * Math.cos(t), u, r * Math.sin(t));
    }

    // ----------------------------------------------------------------- tick

    /** Lowest corner of the piece's bounding box relative to its centre,
     *  under its current rotation -- to keep chunks above the ground they hit.
     *  Axis-aligned half-extents keep this cheap even spinning every tick. */
    private static double lowest(Piece pc) {
        float[] h = pc.part.half();
        Vector3f v = new Vector3f();
        // Starting at 0 means the result is never above the centre.
        double min = 0;
        for (int i = 0; i < 8; i++) {
            v.set((i & 1) == 0 ? -h[0] : h[0], (i & 2) == 0 ? -h[1] : h[1], (i & 4) == 0 ? -h[2] : h[2]);
            pc.rot.transform(v);
            min = Math.min(min, v.y);
        }
        return min;
    }

    public static void tick(Minecraft mc) {
        ClientLevel world = mc.level;
        if (world == null) {
            // With no level loaded, all wreckage is dropped.
            PIECES.clear();
            return;
        }
        Iterator<Piece> it = PIECES.iterator();
        while (it.hasNext()) {
            Piece pc = it.next();
            // Both previous states are copied before any early exit, so resting pieces still
            // interpolate to themselves and never jitter in render.
            pc.prevPos = pc.pos;
            pc.prevRot.set(pc.rot);
            if (++pc.age > LIFE) {
                it.remove();
                continue;
            }
            // One puff every 4 ticks.
            if (pc.age < pc.smoke && pc.age % 4 == 0) {
                world.addParticle(ModParticles.SMOKE, pc.pos.x, pc.pos.y + 0.05, pc.pos.z,
                        RANDOM.nextGaussian() * 0.005, 0.02 + RANDOM.nextFloat() * 0.02,
                        RANDOM.nextGaussian() * 0.005);
            }
            // Resting pieces skip physics but still age, smoke and expire.
            if (pc.resting) {
                continue;
            }
            // Gravity is added before drag, so terminal fall speed is about 0.045 * 0.985 / 0.015,
            // roughly 3 blocks per tick.
            pc.vel = pc.vel.add(0.0, -0.045, 0.0).scale(0.985);
            Vec3 next = pc.pos.add(pc.vel);
            // Walls: a blocked horizontal move is cancelled and the horizontal
            // velocity reversed and damped, keeping the vertical.
            BlockPos side = BlockPos.containing(next.x, pc.pos.y, next.z);
            if (!world.getBlockState(side).getCollisionShape(world, side).isEmpty()) {
                pc.vel = new Vec3(-pc.vel.x * 0.3, pc.vel.y, -pc.vel.z * 0.3);
                next = new Vec3(pc.pos.x, next.y, pc.pos.z);
            }
            // Tumble in flight — every chunk spins with its own random axis.
            pc.rot = new Quaternionf().rotateAxis(pc.spin, pc.axisX, pc.axisY, pc.axisZ).mul(pc.rot);
            // Debris doesn't fall through the ground: land on the first solid
            // top at-or-beneath the path, so a high-arcing piece doesn't snap
            // to the surface below its flight path. Then bounce.
            double low = lowest(pc);
            // Searching from the higher of the old and new bottom makes a fast-falling piece find
            // a top it passed through during this tick.
            double ground = groundBelow(world, next.x, next.z, Math.max(pc.pos.y, next.y) + low);
            if (pc.vel.y < 0 && next.y + low <= ground) {
                next = new Vec3(next.x, ground - low, next.z);
                // The sound plays only on the first two bounces and only with real impact speed.
                // Example: a vertical speed of 0.3 gives a volume of 0.48. The 0.6 cap is reached
                // at 0.375.
                if (++pc.bounces <= 2 && Math.abs(pc.vel.y) > 0.1) {
                    float vol = (float) Math.min(0.6, Math.abs(pc.vel.y) * 1.6);
                    world.playLocalSound(next.x, next.y, next.z, ModSounds.DRONE_DEBRIS,
                            SoundSource.NEUTRAL, vol, 0.85f + RANDOM.nextFloat() * 0.2f, false);
                }
                // Vertical speed keeps a quarter and flips. Horizontal speed keeps 0.45 as ground
                // friction.
                pc.vel = new Vec3(pc.vel.x * 0.45, -pc.vel.y * 0.25, pc.vel.z * 0.45);
                pc.spin *= 0.4f;
                // Come to rest once it's barely bouncing or has bounced enough.
                if (Math.abs(pc.vel.y) < 0.05 || pc.bounces > 4) {
                    pc.resting = true;
                    pc.vel = Vec3.ZERO;
                }
            }
            // This applies every tick spent in fluid, compounding, after any landing.
            if (!world.getFluidState(BlockPos.containing(next)).isEmpty()) {
                pc.vel = pc.vel.scale(0.55);
                pc.spin *= 0.8f;
            }
            pc.pos = next;
        }
    }

    /** Top of the highest solid block no more than 0.3 above {@code from},
     *  searching down 8 blocks from just above {@code from}; {@code -1e9} if
     *  none (open air). */
    private static double groundBelow(ClientLevel world, double x, double z, double from) {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        // Checks 8 blocks, from the one above from's block downward.
        int top = Mth.floor(from) + 1;
        for (int y = top; y > top - 8; y--) {
            BlockPos bp = new BlockPos(bx, y, bz);
            BlockState st = world.getBlockState(bp);
            VoxelShape shape = st.getCollisionShape(world, bp);
            if (shape.isEmpty()) {
                continue;
            }
            double surface = y + shape.max(Direction.Axis.Y);
            // Tops up to 0.3 above the piece's bottom still count, so a piece that sank slightly
            // into a surface is lifted back onto it, not dropped to the block below.
            if (surface <= from + 0.3) {
                return surface;
            }
        }
        // No real surface is this low, so the landing test stays false and the piece keeps
        // falling.
        return -1.0e9;
    }

    // --------------------------------------------------------------- render

    public static void render(LevelRenderContext ctx) {
        if (PIECES.isEmpty()) {
            return;
        }
        PoseStack m = ctx.poseStack();
        SubmitNodeCollector buffers = ctx.submitNodeCollector();
        ClientLevel world = Minecraft.getInstance().level;
        if (buffers == null || world == null) {
            return;
        }
        Vec3 cam = Minecraft.getInstance().gameRenderer.mainCamera().position();
        float d = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Quaternionf q = new Quaternionf();
        for (Piece pc : PIECES) {
            Part part = pc.part;
            Vec3 p = pc.prevPos.lerp(pc.pos, d).subtract(cam);
            int light = LightCoordsUtil.getLightCoords(world,
                    BlockPos.containing(pc.pos.x, pc.pos.y + 0.2, pc.pos.z));
            // Fade out over the last stretch of life — past the smoke cutoff —
            // so the wreckage dissolves rather than winking off.
            float left = LIFE - pc.age - d;
            // The partial tick is included so alpha falls smoothly between ticks. Example: age 500
            // with d = 0 gives 20 / 40 = 0.5.
            float alpha = left < FADE ? Math.max(0.0f, left / (float) FADE) : 1.0f;
            m.pushPose();
            m.translate(p.x, p.y, p.z);
            // The slerp writes into q, so prevRot is untouched and no quaternion is allocated per
            // piece.
            m.rotate(pc.prevRot.slerp(pc.rot, d, q));
            // Match the renderer's model scale, then pivot on the part so it
            // tumbles in place rather than orbiting the drone centre.
            float s = part.scale() / 16f;
            m.scale(s, s, s);
            // Applied after scaling, so centre stays in model units.
            m.translate(-part.centre()[0], -part.centre()[1], -part.centre()[2]);
            MeshSink sink = new MatrixMeshSink(m, buffers, light, OverlayTexture.NO_OVERLAY);
            for (Mesh mesh : part.meshes()) {
                // Fully opaque pieces draw through the default path. Only fading ones go
                // translucent.
                if (alpha < 1.0f) {
                    sink.draw(mesh, MeshSink.Layer.TRANSLUCENT, alpha);
                } else {
                    sink.draw(mesh);
                }
            }
            m.popPose();
        }
    }
}
