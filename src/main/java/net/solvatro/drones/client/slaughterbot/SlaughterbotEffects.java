package net.solvatro.drones.client.slaughterbot;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.solvatro.drones.client.render.MatrixMeshSink;
import net.solvatro.drones.client.render.mesh.Mat;
import net.solvatro.drones.client.render.mesh.Mesh;
import net.solvatro.drones.client.render.mesh.MeshBuilder;
import net.solvatro.drones.client.render.mesh.MeshSink;
import net.solvatro.drones.client.render.model.SlaughterbotModel;
import net.solvatro.drones.registry.ModParticles;
import net.solvatro.drones.slaughterbot.SlaughterbotNet;

import org.joml.Quaternionf;

/** Client effects for slaughterbot blasts: a camera-facing flash, spark and smoke
 *  particles, tumbling body fragments, and per-kind extras (blood droplets and
 *  puddle decals for kind 0, a dust plume for kind 1). Droplets that land on a
 *  block turn into puddle decals. */
public final class SlaughterbotEffects {
    private static final RandomSource R = RandomSource.create();
    private static final List<Flash> FLASHES = new ArrayList<>();
    private static final List<Bit> BITS = new ArrayList<>();
    /** Wound ledger: entity id → game time of the blast. Read by {@link #woundAge};
     *  tick culls removed/unloaded or aged-out entries. */
    private static final Map<Integer, Long> WOUNDS = new HashMap<>();

    private SlaughterbotEffects() {}

    /** Spawns the client-side effects for a blast. The blast kind picks the extras:
     *  0 adds blood and records a wound for {@code b.data()}, 1 adds a dust plume. */
    public static void onBlast(Minecraft mc, SlaughterbotNet.Blast b) {
        ClientLevel world = mc.level;
        if (world == null) return;
        Vec3 at = b.pos();
        // A near-zero shot direction cannot be normalised, so it falls back to straight up; every
        // later use of dir assumes unit length.
        Vec3 dir = b.dir().lengthSqr() < 1.0e-6 ? new Vec3(0.0, 1.0, 0.0) : b.dir().normalize();
        float size = b.kind() == 1 ? 0.85f
                : b.kind() == 2 ? 0.75f : 0.55f;
        // The flash lives 3 ticks. Its age sits in a one-element array because record fields are
        // final, and tick needs to bump it in place.
        FLASHES.add(new Flash(at, size, 3, new int[]{0}));

        // kind 2 gets a denser spark burst
        int sparks = b.kind() == 2 ? 16 : 10;
        for (int i = 0; i < sparks; i++) {
            Vec3 v = randomDir().scale(0.12 + R.nextDouble() * 0.28);
            world.addParticle(ModParticles.SPARK, at.x, at.y, at.z, v.x, v.y + 0.05, v.z);
        }
        for (int i = 0; i < 4; i++) {
            Vec3 v = randomDir().scale(0.02);
            world.addParticle(ModParticles.SMOKE, at.x + v.x * 4, at.y + v.y * 4, at.z + v.z * 4,
                    v.x, 0.015, v.z);
        }

        // Fragments are pushed back against the shot: at full strength for kind 1, and at 0.3 for
        // the other kinds.
        fragments(at, b.kind() == 1 ? dir.scale(-1.0) : dir.scale(-0.3));
        if (b.kind() == 0) {
            blood(world, at, dir);
            WOUNDS.put(b.data(), world.getGameTime());
        } else if (b.kind() == 1) {
            // dust plume thrown back against the shot direction
            for (int i = 0; i < 12; i++) {
                Vec3 v = dir.scale(-0.08 - R.nextDouble() * 0.12)
                        .add(randomDir().scale(0.06));
                world.addParticle(ModParticles.DUST, at.x, at.y, at.z, v.x, v.y, v.z);
            }
        }

        FeedClient.onBlast(b);
    }

    /** Ticks (with partial tick) since the recorded wound of the entity, or -1 if none. */
    public static float woundAge(int entityId) {
        Long t = WOUNDS.get(entityId);
        Minecraft mc = Minecraft.getInstance();
        if (t == null || mc.level == null) return -1.0f;
        // Whole ticks since the blast plus the partial tick, so the value grows smoothly between
        // ticks. For example, a wound stored at 1000, a current time of 1005 and a partial tick of
        // 0.4 give 5.4.
        return (float) (mc.level.getGameTime() - t + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
    }

    /** Body hunks for fragments, split lazily from the still model: four outer
     *  quadrants (by sign of x and z) and the centre. */
    private static Mesh[] hunks;

    private static final class Bit {
        Mesh mesh;
        float scale;
        Vec3 pos, prev, vel;
        Quaternionf rot = new Quaternionf(), prevRot = new Quaternionf();
        float ax, ay, az, spin;   // spin axis + degrees per tick (fragments only)
        float growTo;             // >0: scale target for a growing puddle
        int age, life;
        boolean drop;             // blood droplet: no spin, becomes a puddle on landing
        boolean resting;
    }

    private static final Mesh DROP = new MeshBuilder().mat(Mat.RED_TINT).box(-0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f).build();
    /** Unit quad drawn camera-facing for the blast flash. */
    private static final Mesh FLASH = new MeshBuilder()
            .quad2(new float[]{-0.5f, -0.5f, 0}, new float[]{0.5f, -0.5f, 0}, new float[]{0.5f, 0.5f, 0},
                    new float[]{-0.5f, 0.5f, 0}, Mat.FLASH_STAR).build();
    /** Puddle variants: each a cluster of overlapping discs. */
    private static final Mesh[] PUDDLES = new Mesh[4];
    public static final Mesh WOUND;
    static {
        // The fixed seed makes the four puddle shapes the same on every run. Only the pick between
        // them in puddle() is random.
        Random r = new Random(23303);
        for (int i = 0; i < PUDDLES.length; i++) {
            MeshBuilder b = new MeshBuilder();
            // Each puddle has 5 to 7 discs. The first is centred with radius 0.30. Each later disc
            // is 0.0015 thicker, so it sits above the ones before it.
            int n = 5 + r.nextInt(3);
            for (int k = 0; k < n; k++) {
                float rad = k == 0 ? 0.30f : 0.09f + r.nextFloat() * 0.17f;
                double a = r.nextDouble() * Math.PI * 2;
                double off = k == 0 ? 0 : 0.12 + r.nextDouble() * 0.22;
                b.push().translate((float) (Math.cos(a) * off), 0, (float) (Math.sin(a) * off))
                        .disc(rad, 0.010f + k * 0.0015f, 14, Mat.RED_TINT).pop();
            }
            PUDDLES[i] = b.build();
        }
        WOUND = new MeshBuilder()
                .quad(new float[]{-0.5f, -0.5f, 0}, new float[]{0.5f, -0.5f, 0}, new float[]{0.5f, 0.5f, 0},
                        new float[]{-0.5f, 0.5f, 0}, Mat.BLOOD_HOLE).build();
    }
    private static Mesh puddle() { return PUDDLES[R.nextInt(PUDDLES.length)]; }

    private static void fragments(Vec3 at, Vec3 bias) {
        // The split is built on first use. Points more than 1.35 from the vertical axis go to a
        // quadrant 0 to 3 (+2 when z <= 0, +1 when x <= 0), and the rest go to the centre, 4. For
        // example, x > 0 and z < 0 gives 2.
        if (hunks == null) hunks = SlaughterbotModel.STILL.split(5, c ->
                Math.hypot(c[0], c[2]) > 1.35 ? (c[0] > 0 ? 0 : 1) + (c[2] > 0 ? 0 : 2) : 4);
        for (Mesh h : hunks) {
            Bit bit = new Bit();
            bit.mesh = h;
            bit.scale = 0.02875f;
            // prev starts equal to pos so the first frame does not interpolate from elsewhere.
            bit.prev = bit.pos = at;
            bit.vel = randomDir().scale(0.18 + R.nextDouble() * 0.25).add(bias.scale(0.15)).add(0, 0.12, 0);
            bit.ax = R.nextFloat() - 0.5f;
            bit.ay = R.nextFloat() - 0.5f;
            bit.az = R.nextFloat() - 0.5f;
            bit.spin = 25 + R.nextFloat() * 40;
            bit.life = 140 + R.nextInt(60);
            BITS.add(bit);
        }
    }

    /** Blood for a kind-0 blast: flying droplets, a puddle cluster on the first
     *  solid surface below the blast (up to 5 blocks down), and a dust-particle mist. */
    private static void blood(ClientLevel world, Vec3 at, Vec3 dir) {
        // gravity droplets, a third of them thrown back against the shot
        for (int i = 0; i < 70; i++) {
            Bit bit = new Bit();
            bit.mesh = DROP;
            bit.drop = true;
            bit.scale = 0.035f + R.nextFloat() * 0.05f;
            bit.prev = bit.pos = at.add(dir.scale(0.25));
            Vec3 cone = dir.scale(0.14 + R.nextDouble() * 0.34).add(randomDir().scale(0.12));
            // Every third droplet (24 of 70) is thrown backwards and slightly up.
            if (i % 3 == 0) cone = dir.scale(-0.08 - R.nextDouble() * 0.08).add(randomDir().scale(0.10)).add(0, 0.08, 0);
            bit.vel = cone.add(0, 0.06 + R.nextDouble() * 0.06, 0);
            bit.life = 240;
            BITS.add(bit);
        }

        // puddle on the nearest collision surface below the blast whose top is not above it
        BlockPos below = BlockPos.containing(at.x, at.y - 0.05, at.z);
        // At most 5 cells are scanned, and the scan stops at the world's minimum Y.
        for (int k = 0; k < 5 && below.getY() > world.getMinY(); k++, below = below.below()) {
            VoxelShape shape = world.getBlockState(below).getCollisionShape(world, below);
            if (!shape.isEmpty()) {
                double top = below.getY() + shape.max(Direction.Axis.Y);
                // A shape reaching above the blast (the blast is inside it) is skipped, and
                // scanning goes on downward.
                if (top > at.y) continue;
                // shift the puddle 0.35 along the horizontal shot direction
                Vec3 flat = new Vec3(dir.x, 0, dir.z);
                Vec3 c = new Vec3(at.x, top + 0.007, at.z)
                        .add(flat.lengthSqr() > 1.0e-4 ? flat.normalize().scale(0.35) : Vec3.ZERO);
                // three stacked discs with small offsets and random yaw against z-fighting
                for (int i = 0; i < 3; i++) {
                    Bit pool = new Bit();
                    pool.mesh = puddle();
                    pool.drop = true;
                    pool.resting = true;
                    pool.pos = pool.prev = c.add((R.nextDouble() - 0.5) * 0.5, i * 0.001, (R.nextDouble() - 0.5) * 0.5);
                    pool.vel = Vec3.ZERO;
                    pool.scale = 0.10f;
                    pool.growTo = 0.9f + R.nextFloat() * 0.5f;   // grows out from impact
                    pool.rot.rotateY(R.nextFloat() * 6.28f);
                    // The rotations are synced so the first render does not slerp in from
                    // identity.
                    pool.prevRot.set(pool.rot);
                    pool.life = 700;
                    BITS.add(pool);
                }
                break;
            }
        }
        // red mist along the shot direction
        for (int i = 0; i < 40; i++) {
            double travel = 0.02 + R.nextDouble() * 0.07;
            Vec3 v = dir.scale(travel).add(randomDir().scale(0.035));
            Vec3 p = at.add(dir.scale(0.2 + R.nextDouble() * 0.5)).add(randomDir().scale(0.15));
            int rgb = R.nextInt(3) == 0 ? 0x9C1512 : 0x6E0A09;
            world.addParticle(new DustParticleOptions(rgb, 1.6f + R.nextFloat() * 1.8f), p.x, p.y, p.z, v.x, v.y, v.z);
        }
    }

    private static Vec3 randomDir() {
        // This is a uniform direction on the unit sphere: the height u is uniform in [-1, 1], and
        // s is the radius of that latitude circle.
        double u = R.nextDouble() * 2 - 1, th = R.nextDouble() * Math.PI * 2, s = Math.sqrt(1 - u * u);
        return new Vec3(s * Math.cos(th), u, s * Math.sin(th));
    }

    public static void tick(Minecraft mc) {
        ClientLevel world = mc.level;
        // With no level loaded, all effects and wounds are dropped so none carry into the next
        // world.
        if (world == null) { FLASHES.clear(); BITS.clear(); WOUNDS.clear(); return; }
        // Age is incremented before the comparison, so a life of 3 draws at ages 1 to 3 and the
        // flash is removed on the fourth tick.
        FLASHES.removeIf(f -> ++f.age()[0] > f.life());
        for (Iterator<Bit> it = BITS.iterator(); it.hasNext(); ) {
            Bit b = it.next();
            if (++b.age > b.life) { it.remove(); continue; }
            // Last tick's state is saved before moving, so render can interpolate prev to pos.
            b.prev = b.pos;
            b.prevRot.set(b.rot);
            if (b.resting) {
                // The puddle eases toward growTo by 12% of the gap plus 0.004 per tick, capped at
                // the target. For example, 0.10 toward 1.0 gives 0.212 after one tick.
                if (b.growTo > 0 && b.scale < b.growTo) b.scale = Math.min(b.growTo, b.scale + (b.growTo - b.scale) * 0.12f + 0.004f);
                continue;
            }
            b.vel = new Vec3(b.vel.x * 0.96, b.vel.y - 0.04, b.vel.z * 0.96);   // gravity + drag
            Vec3 next = b.pos.add(b.vel);
            BlockPos bp = BlockPos.containing(next);
            // Only the cell holding the next position is tested, and any non-empty collision shape
            // counts as a hit.
            if (!world.getBlockState(bp).getCollisionShape(world, bp).isEmpty()) {
                BlockPos was = BlockPos.containing(b.pos);
                int dx = bp.getX() - was.getX(), dy = bp.getY() - was.getY(), dz = bp.getZ() - was.getZ();
                // This is a side hit only when moving into a horizontally adjacent cell on the
                // same level. Diagonal or vertical entries take the landing or bounce path.
                if (b.drop && dy == 0 && Math.abs(dx) + Math.abs(dz) == 1) {
                    // droplet hit a block side: stick a puddle flat onto that face
                    double x = dx == 0 ? next.x : (dx > 0 ? bp.getX() - 0.006 : bp.getX() + 1.006);
                    double z = dz == 0 ? next.z : (dz > 0 ? bp.getZ() - 0.006 : bp.getZ() + 1.006);
                    b.pos = new Vec3(x, next.y, z);
                    b.mesh = puddle();
                    b.scale *= 4.5f;
                    // The puddle's up axis is turned to the face's outward normal, then given a
                    // random spin about it.
                    b.rot.identity().rotationTo(0, 1, 0, -dx, 0, -dz).rotateY(R.nextFloat() * 6.28f);
                    b.prevRot.set(b.rot);
                    b.prev = b.pos;
                    // The life is extended to at least 600 ticks from now, never shortened.
                    b.life = Math.max(b.life, b.age + 600);
                    b.resting = true;
                    b.vel = Vec3.ZERO;
                    continue;
                }
                double top = bp.getY() + world.getBlockState(bp).getCollisionShape(world, bp).max(Direction.Axis.Y);
                // land only when falling and starting from (nearly) above the surface
                if (b.vel.y < 0 && b.pos.y >= top - 0.05) {
                    b.pos = new Vec3(next.x, top + 0.005, next.z);
                    if (b.drop) {
                        b.mesh = puddle();
                        b.scale *= 4.8f;
                        b.rot.identity().rotateY(R.nextFloat() * 6.28f);
                        b.prevRot.set(b.rot);
                        b.life = Math.max(b.life, b.age + 600);
                    }
                    b.resting = true;           // settle on the surface (droplets pool; fragments rest)
                    b.vel = Vec3.ZERO;
                } else {
                    // Any other hit reverses all velocity axes and keeps 30% of the speed.
                    b.vel = b.vel.scale(-0.3);  // bounce
                }
            } else {
                b.pos = next;
                // Spin is in degrees per tick and is converted to radians here. Droplets never
                // rotate in flight.
                if (!b.drop) b.rot.rotateAxis(b.spin * 0.017453292f, b.ax, b.ay, b.az);
            }
        }
        // drop wounds of removed/unloaded entities and those older than 400 ticks
        if (world.getGameTime() % 40 == 0)
            WOUNDS.entrySet().removeIf(e -> {
                Entity ent = world.getEntity(e.getKey());
                return ent == null || ent.isRemoved() || world.getGameTime() - e.getValue() > 400;
            });
    }

    public static void render(LevelRenderContext ctx) {
        if (FLASHES.isEmpty() && BITS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel world = mc.level;
        PoseStack poseStack = ctx.poseStack();
        SubmitNodeCollector collector = ctx.submitNodeCollector();
        if (world == null || collector == null) return;
        Camera camera = mc.gameRenderer.mainCamera();
        Vec3 cam = camera.position();
        float d = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Quaternionf q = new Quaternionf();
        for (Bit bit : BITS) {
            Vec3 p = bit.prev.lerp(bit.pos, d).subtract(cam);
            int light = LightCoordsUtil.getLightCoords(world, BlockPos.containing(bit.pos.x, bit.pos.y + 0.1, bit.pos.z));
            // fade out over the last 30 ticks of life
            float fade = bit.life - bit.age - d;
            float alpha = fade < 30 ? Math.max(0, fade / 30) : 1.0f;
            poseStack.pushPose();
            poseStack.translate(p.x, p.y, p.z);
            // The slerp writes into the scratch q, leaving prevRot as it is.
            poseStack.rotate(bit.prevRot.slerp(bit.rot, d, q));
            poseStack.scale(bit.scale, bit.scale, bit.scale);
            MeshSink sink = new MatrixMeshSink(poseStack, collector, light, OverlayTexture.NO_OVERLAY);
            // The translucent layer is used only while fading. Otherwise the mesh's own layer is
            // used.
            if (alpha < 1.0f) sink.draw(bit.mesh, MeshSink.Layer.TRANSLUCENT, alpha); else sink.draw(bit.mesh);
            poseStack.popPose();
        }
        for (Flash f : FLASHES) {
            Vec3 p = f.pos().subtract(cam);
            // t runs from 0 toward 1 over the flash's life. Size grows from 0.7 to 1.3 times base
            // while alpha falls to 0.
            float t = (f.age()[0] + d) / f.life();
            float s = f.size() * (0.7f + 0.6f * t);
            poseStack.pushPose();
            poseStack.translate(p.x, p.y, p.z);
            poseStack.rotate(camera.rotation());
            // per-flash roll derived from its position
            poseStack.rotate(Axis.ZP.rotationDegrees((f.pos().hashCode() % 360)));
            poseStack.scale(s, s, s);
            // Full block and sky light, so the flash ignores local lighting.
            new MatrixMeshSink(poseStack, collector, 0xF000F0, OverlayTexture.NO_OVERLAY)
                    .draw(FLASH, MeshSink.Layer.ADDITIVE, Math.max(0, 1.0f - t));
            poseStack.popPose();
        }
    }

    /**
     * The age is a mutable single-element array; see onBlast.
     */
    private record Flash(Vec3 pos, float size, int life, int[] age) {}
}
