package net.solvatro.drones.slaughterbot;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.solvatro.drones.drone.link.DroneLink;
import net.solvatro.drones.network.DronesNetworking;
import net.solvatro.drones.registry.ModDamageTypes;
import net.solvatro.drones.registry.ModEffects;
import net.solvatro.drones.registry.ModSounds;
import net.solvatro.drones.slaughterbot.mission.Mission;

import org.jetbrains.annotations.Nullable;

/**
 * The ways a slaughterbot detonates: on a target (kill), on a block (breach), as a
 * concussion burst (disrupt), or on its own (self-destruct). Each one removes the
 * drone, sends the blast effect to nearby clients, plays the crack and deals splash
 * damage.
 */
public final class Blasts {

    /**
     * These codes travel as plain ints in SlaughterbotNet.Blast. The numbers, not the names, are
     * what the receiving side sees.
     */
    public static final int KILL = 0, BREACH = 1, DISRUPT = 2, SELF = 3;

    /** How far the concussion burst reaches. */
    private static final double STUN_RADIUS = 5.5;
    /** How far from the blast splash damage is dealt. */
    private static final double HURT_RADIUS = 1.4;

    private Blasts() {}

    // ── The mission verbs ─────────────────────────────────────────────

    /**
     * Detonates on the target: a lethal hit, a knockback away from the drone, a stun
     * if it survives, and splash damage around it.
     */
    public static void kill(ServerLevel world, SlaughterbotEntity drone, LivingEntity target,
                            Vec3 at, @Nullable Mission mission) {
        // If the target point equals the drone position, normalize gives the zero vector, and the
        // lengthSqr check below then skips the push.
        Vec3 dir = at.subtract(drone.position()).normalize();
        drone.discard();

        Holder<DamageType> type = world.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(ModDamageTypes.SLAUGHTERBOT);
        // Without a mission the source has no owner entity, and the drone alone is the cause.
        DamageSource src = new DamageSource(type, drone,
                mission != null ? mission.ownerEntity(world) : null);

        fx(world, KILL, at, dir, target.getId());
        crack(world, at, 1.0F);

        // Clear the hurt cooldown so the hit always lands.
        target.damageCooldownTime = 0;
        target.hurtServer(world, src, 1000.0F);

        // Horizontal knockback along the approach direction, plus a small lift;
        // invulnerable players are left alone.
        Vec3 flat = new Vec3(dir.x, 0.0, dir.z);
        // A horizontal length under 0.01 means an almost vertical approach, with no usable push
        // direction.
        if (flat.lengthSqr() > 1.0e-4
                && !(target instanceof Player p && p.getAbilities().invulnerable)) {
            flat = flat.normalize();
            target.push(flat.x * 0.45, 0.2, flat.z * 0.45);
            target.needsSync = true;
        }

        // A survivor is left heavily concussed.
        if (target.isAlive() && !(target instanceof Player p
                && p.getAbilities().invulnerable)) {
            // Amplifier 3 for 220 ticks (11 s). If the target is already concussed, stun raises
            // this to min(4, max(current + 1, 3)).
            stun(target, 3, 220);
        }
        // The target is skipped so it does not also take splash damage.
        splash(world, drone, at, target, mission, 1.5F);
    }

    /** A charge on a block, destroying it if it can be broken. */
    public static void breach(ServerLevel world, SlaughterbotEntity drone, BlockPos block, Vec3 face) {
        // The direction runs from the impact point on the face toward the block's center.
        Vec3 dir = Vec3.atCenterOf(block).subtract(face).normalize();
        drone.discard();

        BlockState state = world.getBlockState(block);
        fx(world, BREACH, face, dir, Block.getId(state));
        crack(world, face, 1.2F);

        // Unbreakable and blast-proof blocks stay where they are.
        if (!state.isAir() && state.getDestroySpeed(world, block) >= 0 && state.getBlock().getExplosionResistance() < 600F) {
            // A destroy speed below zero marks an unbreakable block. The block drops as items,
            // with 512 as the depth limit for neighbour updates.
            world.destroyBlock(block, true, drone, 512);
        }
        // No mission is passed, so breach splash damage is credited to no owner.
        splash(world, drone, face, null, null, 2.5F);
    }

    /**
     * A concussion burst that stuns every living entity within {@link #STUN_RADIUS}
     * of the blast, except the mission owner and their tamed animals.
     */
    public static void disrupt(ServerLevel world, SlaughterbotEntity drone, Vec3 at, @Nullable Mission mission) {
        drone.discard();
        fx(world, DISRUPT, at, new Vec3(0, 1, 0), -1);
        crack(world, at, 1.0F);
        splash(world, drone, at, null, mission, 2.5F);

        for (LivingEntity e : world.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(STUN_RADIUS))) {
            // STUN_RADIUS is measured to the eye position. The inflated box is a cube, and this
            // check trims it to a sphere.
            double d = e.getEyePosition().distanceTo(at);
            if (d > STUN_RADIUS || isFriendly(e, mission)) continue;
            // Closer entities get a stronger and longer stun.
            int strength = d < 2.5 ? 1 : 0;
            // Worked example: at d = 0 the stun lasts 160 ticks at amplifier 1; at d = 2.5, 125
            // ticks at 0; at d = 5.5, 83 ticks. stun raises anything below 40 ticks to 40.
            stun(e, strength, (int) (160 - d * 14));
        }

        // Only disrupt and selfDestruct report the drone gone to the mission here.
        if (mission != null) mission.onDroneGone(drone);
    }

    /** Detonates the drone where it is. */
    public static void selfDestruct(ServerLevel world, SlaughterbotEntity drone, @Nullable Mission mission) {
        // The blast is centered at mid-height of the drone, not at its feet.
        Vec3 at = drone.position().add(0, drone.getBbHeight() / 2, 0);
        drone.discard();
        fx(world, SELF, at, new Vec3(0, 1, 0), -1);
        crack(world, at, 0.85F);
        splash(world, drone, at, null, mission, 2.0F);
        if (mission != null) mission.onDroneGone(drone);
    }

    // ── The shared tail of every blast ────────────────────────────────

    /**
     * Applies or stacks the concussion. A repeated stun raises the amplifier by at
     * least one (up to 4) and never shortens the remaining duration.
     */
    public static void stun(LivingEntity e, int strength, int ticks) {
        MobEffectInstance cur = e.getEffect(ModEffects.CONCUSSED);
        int amp = strength;
        if (cur != null) {
            // Example: a current amplifier of 2 with strength 1 gives 3, and a current amplifier
            // of 4 stays at 4.
            amp = Math.min(4, Math.max(cur.getAmplifier() + 1, strength));
            ticks = Math.max(ticks, cur.getDuration());
        }
        // Whether new or stacked, a stun always lasts at least 40 ticks.
        e.addEffect(new MobEffectInstance(ModEffects.CONCUSSED, Math.max(40, ticks),
                amp, /*ambient=*/false, /*visible=*/true, /*showIcon=*/true));
    }

    private static void splash(ServerLevel world, Entity source, Vec3 at,
                               @Nullable LivingEntity skip, @Nullable Mission mission, float damage) {
        Holder<DamageType> type = world.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(ModDamageTypes.SLAUGHTERBOT_BLAST);
        DamageSource src = new DamageSource(type, source,
                mission != null ? mission.ownerEntity(world) : null);
        for (LivingEntity e : world.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(2.4))) {
            if (e == skip || !e.isAlive()) continue;
            double d = e.getBoundingBox().distanceToSqr(at);
            if (d > HURT_RADIUS * HURT_RADIUS) continue; // the box, not the eye
            // Damage falls off linearly to 40% at the edge. For example, a 2.5 splash does 2.5 at
            // contact and 1.0 at 1.4 blocks.
            e.hurtServer(world, src, damage * (float) (1.0 - Math.sqrt(d) / HURT_RADIUS * 0.6));
        }
    }

    private static boolean isFriendly(LivingEntity e, @Nullable Mission mission) {
        if (mission == null) return false;
        // The operator and the animals they have tamed.
        if (e.getUUID().equals(mission.owner)) return true;
        // A tamed animal with no owner reference compares the owner against null, which is false,
        // so the animal is not spared.
        return e instanceof TamableAnimal t
                && mission.owner.equals(t.getOwnerReference() != null ? t.getOwnerReference().getUUID() : null);
    }

    private static void crack(ServerLevel world, Vec3 at, float pitch) {
        world.playSound(null, at.x, at.y, at.z, ModSounds.SLAUGHTERBOT_BLAST, SoundSource.HOSTILE, 3.0F,
                pitch * (0.9F + world.getRandom().nextFloat() * 0.2F));
    }

    /** Sends the blast effect to players within 160 blocks, or whose drone camera is. */
    private static void fx(ServerLevel world, int kind, Vec3 at, Vec3 dir, int data) {
        // The data field holds the target's entity id for KILL, the block state id for BREACH, and
        // -1 otherwise.
        var payload = new SlaughterbotNet.Blast(kind, at, dir, data);
        // The set stops a player who is both nearby and watching through a drone camera from
        // getting the effect twice.
        Set<ServerPlayer> sent = new HashSet<>();
        for (var p : PlayerLookup.around(world, at, 160.0)) {
            DronesNetworking.send(p, payload);
            sent.add(p);
        }
        for (var p : world.players()) {
            if (sent.contains(p)) continue;
            var cam = DroneLink.cameraEntity(p);
            // The squared distances are compared, so 160 blocks becomes 25600.
            if (cam != null && cam.position().distanceToSqr(at) < 160.0 * 160.0)
                DronesNetworking.send(p, payload);
        }
    }
}
