/*
 * Turns gun-fire payloads into client-only shot sounds, smoke, impact particles, tracer records
 * and spent-casing records, then advances and draws those records. onFire handles one shot and,
 * when the shooter is a drone, spawns a casing through ejectCasing; tick ages tracers and runs
 * casing physics once per game tick; render draws both, interpolating with the partial tick. The
 * two static lists are the state shared by these entry points, and tick empties them whenever no
 * level is loaded.
 */
package net.solvatro.drones.client.effects;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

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
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.solvatro.drones.client.DroneVisuals;
import net.solvatro.drones.client.pilot.PilotClient;
import net.solvatro.drones.client.render.MatrixMeshSink;
import net.solvatro.drones.client.render.mesh.MeshSink;
import net.solvatro.drones.client.render.model.BeltModel;
import net.solvatro.drones.drone.AbstractDroneEntity;
import net.solvatro.drones.network.DronePayloads;
import net.solvatro.drones.registry.ModParticles;
import net.solvatro.drones.registry.ModSounds;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side gun effects: shot sounds, muzzle smoke, tracers, impact particles and spent casings.
 *
 * <p>Spent casings are integrated in world space and bounce off terrain.
 */
public final class GunEffects {

    /** Tracer travels this many blocks per tick. */
    private static final double TRACER_SPEED = 42.0;
    /** Length of the visible tracer trail in blocks. */
    private static final double TRACER_LENGTH = 3.2;
    /**
     * Cap on live casings; ejectCasing drops the oldest before adding, so the list never exceeds
     * 160.
     */
    private static final int MAX_CASINGS = 160;

    private static final List<Tracer> TRACERS = new ArrayList<>();
    private static final List<Casing> CASINGS = new ArrayList<>();
    private static final RandomSource RANDOM = RandomSource.create();

    private GunEffects() {}

    /**
     * A straight shot segment: dir is a unit vector, length the full distance, and age counts
     * ticks since firing.
     */
    private static final class Tracer {
        final Vec3 from, dir;
        final double length;
        int age;

        Tracer(Vec3 from, Vec3 to) {
            this.from = from;
            Vec3 d = to.subtract(from);
            this.length = d.length();
            // A zero-length shot would divide by zero, so it falls back to +Z; its length stays
            // near 0 and tick removes it at age 1, since 42 exceeds 0 + 3.2.
            this.dir = length > 1e-4 ? d.scale(1.0 / length) : new Vec3(0, 0, 1);
        }
    }

    /**
     * prevPos and prevPitch hold the previous tick's values for render interpolation; resting
     * stops physics but not aging.
     */
    private static final class Casing {
        Vec3 pos, prevPos, vel;
        float yaw, pitch, prevPitch, spin;
        int age, bounces;
        boolean resting;
    }

    /**
     * If the shooter id is unknown or not a drone, no casing or drone reaction happens, but sound,
     * smoke, tracer and impact effects still play.
     */
    public static void onFire(Minecraft mc, DronePayloads.GunFire p) {
        ClientLevel world = mc.level;
        if (world == null) return;
        Entity e = world.getEntity(p.entityId());

        Vec3 dir = p.to().subtract(p.from()).normalize();
        if (e instanceof AbstractDroneEntity drone) {
            DroneVisuals.onShot(drone);
            if (PilotClient.isViewing(drone)) {
                PilotClient.onOwnShot(dir);
            }
            ejectCasing(drone);
        }

        Vec3 cam = mc.gameRenderer.mainCamera().position();
        double dist = cam.distanceTo(p.from());

        // Random pitch in [0.94, 1.06), so repeated shots don't sound identical.
        float pitch = 0.94f + RANDOM.nextFloat() * 0.12f;
        // Within 56 blocks of the camera the close sound plays; beyond it the distant variant
        // plays at volume 4.0, which lets it be heard from farther away.
        if (dist < 56.0) {
            world.playLocalSound(p.from().x, p.from().y, p.from().z, ModSounds.GUN_SHOT,
                    SoundSource.NEUTRAL, 1.6f, pitch, false);
        } else {
            world.playLocalSound(p.from().x, p.from().y, p.from().z, ModSounds.GUN_SHOT_DISTANT,
                    SoundSource.NEUTRAL, 4.0f, pitch, false);
        }

        // About one shot in three puts a smoke puff 0.2 blocks along the aim, drifting with the
        // horizontal aim.
        if (RANDOM.nextInt(3) == 0) {
            world.addParticle(ModParticles.SMOKE,
                    p.from().x + dir.x * 0.2, p.from().y + dir.y * 0.2, p.from().z + dir.z * 0.2,
                    dir.x * 0.03, 0.01, dir.z * 0.03);
        }

        if (p.tracer()) {
            TRACERS.add(new Tracer(p.from(), p.to()));
        }

        Vec3 hit = p.to();
        // Hit code 1 is a block impact: fragments unless the state is air, one dust puff, a spark
        // half the time, and an impact sound. Code 2 gives only three dust puffs; any other value
        // gives no impact effects. Particles move against the shot direction.
        if (p.hit() == 1) {
            BlockState state = Block.stateById(p.blockStateId());
            if (!state.isAir()) {
                for (int i = 0; i < 6; i++) {
                    world.addParticle(
                            new BlockParticleOption(ParticleTypes.BLOCK, state),
                            hit.x, hit.y, hit.z,
                            -dir.x * 0.15 + RANDOM.nextGaussian() * 0.08,
                            0.12 + RANDOM.nextFloat() * 0.10,
                            -dir.z * 0.15 + RANDOM.nextGaussian() * 0.08);
                }
            }
            world.addParticle(ModParticles.DUST, hit.x, hit.y, hit.z,
                    -dir.x * 0.04, 0.03, -dir.z * 0.04);
            if (RANDOM.nextInt(2) == 0) {
                world.addParticle(ModParticles.SPARK, hit.x, hit.y, hit.z,
                        -dir.x * 0.25 + RANDOM.nextGaussian() * 0.08, 0.12,
                        -dir.z * 0.25 + RANDOM.nextGaussian() * 0.08);
            }
            world.playLocalSound(hit.x, hit.y, hit.z, ModSounds.BULLET_IMPACT,
                    SoundSource.NEUTRAL, 0.7f, 0.9f + RANDOM.nextFloat() * 0.25f, false);
        } else if (p.hit() == 2) {
            for (int i = 0; i < 3; i++) {
                world.addParticle(ModParticles.DUST, hit.x, hit.y, hit.z,
                        -dir.x * 0.05 + RANDOM.nextGaussian() * 0.03, 0.03,
                        -dir.z * 0.05 + RANDOM.nextGaussian() * 0.03);
            }
        }
    }

    /**
     * Builds a drone-relative frame. With yaw 0 and pitch 0: right is (-1,0,0), fwd and bodyFwd
     * are (0,0,1), and up = right × fwd = (0,1,0).
     */
    private static void ejectCasing(AbstractDroneEntity drone) {
        // Model px -> block scale.
        float s = 0.075f;
        float yawRad = drone.getYRot() * Mth.DEG_TO_RAD;
        Vec3 fwd = Vec3.directionFromRotation(drone.getXRot(), drone.getYRot());
        Vec3 right = new Vec3(-Mth.cos(yawRad), 0, -Mth.sin(yawRad));
        Vec3 up = right.cross(fwd).normalize();
        Vec3 bodyFwd = new Vec3(-Mth.sin(yawRad), 0, Mth.cos(yawRad));

        // The pivot sits 0.2125 above the drone origin and 0.075 behind it along the yaw-only
        // axis, so pitch doesn't move it. The port offsets work out to 0.195 forward, 0.0525 right
        // and 0.0225 up along the pitched axes.
        Vec3 pivot = drone.position()
                .add(0, 0.2125f, 0)
                .add(bodyFwd.scale(-0.075f));
        // Eject from the right of the breech.
        Vec3 port = pivot
                .add(fwd.scale(2.6f * s))
                .add(right.scale(0.70f * s))
                .add(up.scale(0.30f * s));

        Casing c = new Casing();
        c.prevPos = port;
        c.pos = port;
        // Sideways 0.13 to 0.18 blocks per tick, plus a little up and back. The drone's own motion
        // is added so casings don't lag behind a moving drone.
        c.vel = right.scale(0.13 + RANDOM.nextFloat() * 0.05)
                .add(up.scale(0.07))
                .add(fwd.scale(-0.03))
                .add(drone.getDeltaMovement());
        // Heading is 90 to 120 degrees off the drone's yaw; spin, 40 to 80 degrees per tick, is
        // added to pitch each tick.
        c.yaw = drone.getYRot() + 90.0f + RANDOM.nextFloat() * 30.0f;
        c.spin = 40f + RANDOM.nextFloat() * 40f;

        if (CASINGS.size() >= MAX_CASINGS) {
            CASINGS.remove(0);
        }
        CASINGS.add(c);
    }

    public static void tick(Minecraft mc) {
        ClientLevel world = mc.level;
        if (world == null) {
            TRACERS.clear();
            CASINGS.clear();
            return;
        }

        Iterator<Tracer> itT = TRACERS.iterator();
        while (itT.hasNext()) {
            Tracer t = itT.next();
            t.age++;
            // A tracer is removed once its head distance passes length plus trail. For a 100-block
            // shot, age 2 gives 84 ≤ 103.2 and it stays; age 3 gives 126 and it goes.
            if (t.age * TRACER_SPEED > t.length + TRACER_LENGTH) itT.remove();
        }

        Iterator<Casing> itC = CASINGS.iterator();
        while (itC.hasNext()) {
            Casing c = itC.next();
            // Previous values are copied before the age and resting checks, so a resting casing
            // renders without jitter.
            c.prevPos = c.pos;
            c.prevPitch = c.pitch;
            c.age++;
            if (c.age > 200) {
                itC.remove();
                continue;
            }
            if (c.resting) continue;

            // Gravity of 0.045 per tick, then 1.5% drag.
            c.vel = c.vel.add(0, -0.045, 0).scale(0.985);
            Vec3 next = c.pos.add(c.vel);
            BlockPos bp = BlockPos.containing(next);
            BlockState below = world.getBlockState(bp);
            // Only the cell containing the next position is tested, and only while falling. The
            // casing is snapped just above the highest point of that cell's collision shape.
            if (!below.getCollisionShape(world, bp).isEmpty() && c.vel.y < 0) {
                double top = bp.getY() + below.getCollisionShape(world, bp).max(Direction.Axis.Y);
                if (next.y < top) {
                    next = new Vec3(next.x, top + 0.01, next.z);
                    c.bounces++;
                    if (c.bounces <= 3) {
                        // Volume is 2.2 times the fall speed, capped at 0.5, and taken before the
                        // bounce damps it; only the first three bounces make sound.
                        float vol = (float) Math.min(0.5, Math.abs(c.vel.y) * 2.2);
                        world.playLocalSound(next.x, next.y, next.z, ModSounds.SHELL_CASING,
                                SoundSource.NEUTRAL, vol, 0.9f + RANDOM.nextFloat() * 0.35f, false);
                    }
                    // Keeps 45% of horizontal speed and reverses 32% of vertical. For vy = -0.2
                    // the result is 0.064 and it keeps bouncing; for vy = -0.08 it is 0.0256 (<
                    // 0.03), so it rests lying flat.
                    c.vel = new Vec3(c.vel.x * 0.45, -c.vel.y * 0.32, c.vel.z * 0.45);
                    c.spin *= 0.5f;
                    if (Math.abs(c.vel.y) < 0.03) {
                        c.resting = true;
                        c.pitch = 90.0f;
                    }
                }
            }
            // Fluid in the next cell slows the casing by 40%, applied after any bounce.
            if (!world.getFluidState(bp).isEmpty()) {
                c.vel = c.vel.scale(0.6);
            }
            c.pos = next;
            c.pitch += c.spin;
        }
    }

    public static void render(LevelRenderContext ctx) {
        if (TRACERS.isEmpty() && CASINGS.isEmpty()) return;
        PoseStack m = ctx.poseStack();
        SubmitNodeCollector buffers = ctx.submitNodeCollector();
        if (buffers == null) return;
        Vec3 cam = Minecraft.getInstance().gameRenderer.mainCamera().position();
        // The partial tick (0 to 1) interpolates between the last two ticks.
        float d = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Tracers are emissive — full sky and block light.
        int light = 0xF000F0;

        for (Tracer t : TRACERS) {
            // The head moves 42 blocks per tick, clamped at the endpoint, and the tail trails it
            // by 3.2. For a 100-block shot at age 2 with d = 0.5, the head is 100 and the tail
            // 96.8.
            double head = Math.min(t.length, (t.age + d) * TRACER_SPEED);
            double tail = Math.max(0, head - TRACER_LENGTH);
            // The segment is empty only when the head is 0, such as for a zero-length shot.
            if (head <= tail) continue;
            Vec3 a = t.from.add(t.dir.scale(tail)).subtract(cam);
            m.pushPose();
            m.translate(a.x, a.y, a.z);
            // Turns the model's +Z onto the shot direction, then stretches it along that axis by
            // the visible length and thins it to 0.35 across.
            m.rotate(new Quaternionf().rotationTo(
                    new Vector3f(0, 0, 1), new Vector3f((float) t.dir.x, (float) t.dir.y, (float) t.dir.z)));
            m.scale(0.35f, 0.35f, (float) (head - tail));
            new MatrixMeshSink(m, buffers, light, OverlayTexture.NO_OVERLAY)
                    .draw(BeltModel.TRACER, MeshSink.Layer.ADDITIVE, 1f);
            m.popPose();
        }

        ClientLevel world = Minecraft.getInstance().level;
        for (Casing c : CASINGS) {
            Vec3 p = c.prevPos.lerp(c.pos, d).subtract(cam);
            // Casings use the light at their current block, or full light if no level is loaded.
            int l = world == null ? light : LightCoordsUtil.getLightCoords(
                    world, BlockPos.containing(c.pos));
            m.pushPose();
            m.translate(p.x, p.y, p.z);
            // Yaw is applied before pitch, so the spin turns about the casing's own axis after its
            // heading is set.
            m.rotate(Axis.YP.rotationDegrees(-c.yaw));
            m.rotate(Axis.XP.rotationDegrees(Mth.lerp(d, c.prevPitch, c.pitch)));
            m.scale(0.05625f, 0.05625f, 0.05625f);
            new MatrixMeshSink(m, buffers, l, OverlayTexture.NO_OVERLAY)
                    .draw(BeltModel.CASING);
            m.popPose();
        }
    }
}
