package net.solvatro.drones.drone.ai;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.fish.WaterAnimal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.solvatro.drones.drone.AbstractDroneEntity;

import org.jetbrains.annotations.Nullable;

/**
 * What a drone is allowed (and willing) to shoot: hostiles, optionally passives, and anything
 * attacking the drone or its owner — picked only with a clear line of sight.
 */
public final class TargetSelector {

    /** A picked target and the visible point to aim at. */
    public record Pick(LivingEntity target, Vec3 aimPoint) {}

    private TargetSelector() {}

    public static boolean isTarget(AbstractDroneEntity drone, LivingEntity e) {
        if (e == drone || !e.isAlive() || e.isSpectator() || e.isInvulnerable()) return false;
        if (e instanceof Player || e instanceof AbstractDroneEntity) return false; // never friendlies
        if (e instanceof ArmorStand || e instanceof AbstractVillager) return false;
        if (e instanceof TamableAnimal t && t.isTame()) return false;
        UUID owner = drone.getOwnerUuid();
        LivingEntity aggro = e instanceof Mob m ? m.getTarget() : null;
        // && binds tighter than ||. Aggression toward any drone counts, not just this owner's
        // drones.
        boolean attackingUs = aggro != null && (aggro instanceof AbstractDroneEntity || owner != null && owner.equals(aggro.getUUID()));
        // Retaliation comes before the neutral and passive filters, so a neutral mob that hit the
        // drone becomes a target. Players, villagers and tamed pets are still excluded above.
        if (attackingUs || e == drone.getLastHurtByMob()) return true;
        if (e instanceof NeutralMob) return false; // not provoked by us — not our call
        return e instanceof Enemy || (drone.targetsPassives() && isPassive(e));
    }

    /** Unnamed, unleashed, unridden mobs that are neither hostile nor neutral (tamed horses
     * excluded): animals, water and ambient creatures. */
    public static boolean isPassive(LivingEntity e) {
        if (!(e instanceof Mob m) || e instanceof Enemy || e instanceof NeutralMob) return false;
        if (e.hasCustomName() || m.isLeashed() || e.isVehicle()
                || e instanceof AbstractHorse h && h.isTamed()) return false;
        return e instanceof AgeableMob || e instanceof WaterAnimal || e instanceof AmbientCreature;
    }

    @Nullable
    public static Pick find(AbstractDroneEntity drone, Vec3 eye, double range, @Nullable LivingEntity current) {
        ServerLevel world = (ServerLevel) drone.level();
        // A cube of half-size range. The predicate then trims it to a sphere.
        AABB box = new AABB(eye, eye).inflate(range);
        List<LivingEntity> list = world.getEntitiesOfClass(LivingEntity.class, box,
                e -> isTarget(drone, e) && e.distanceToSqr(eye) <= range * range);
        if (list.isEmpty()) return null;
        list.sort(Comparator.comparingDouble(e -> e.distanceToSqr(eye)));
        Pick best = null;
        double bestScore = Double.MAX_VALUE;
        // LoS-check a bounded slice of the nearest candidates, not the whole mob zoo in range.
        int checks = 0;
        for (LivingEntity e : list) {
            // The cut-off after 12 candidates only applies once something visible has been picked.
            // Until then, the whole list is walked.
            if (checks++ >= 12 && best != null) break;
            double score = score(drone, world, eye, e, current);
            // Scoring is cheap, so line of sight is only cast for candidates that would beat the
            // current best.
            if (score >= bestScore) continue;
            Vec3 aim = aimPoint(drone, eye, e);
            if (aim == null) continue;
            best = new Pick(e, aim);
            bestScore = score;
        }
        return best;
    }

    /**
     * Lower is better. Distance, cut for mobs engaging a drone or the owner, creepers about to
     * blow, weak targets and the current target; raised for unprovoked passives and targets
     * already covered by enough other drones.
     */
    private static double score(AbstractDroneEntity drone, ServerLevel world, Vec3 eye, LivingEntity e, @Nullable LivingEntity current) {
        double s = Math.sqrt(e.distanceToSqr(eye));
        UUID owner = drone.getOwnerUuid();
        boolean attacking = false;
        if (e instanceof Mob m && m.getTarget() != null) {
            // engaged with a drone or our owner: jump the queue
            var t = m.getTarget();
            if (t instanceof AbstractDroneEntity || owner != null && owner.equals(t.getUUID())) {
                // For example, a mob 20 blocks away that is targeting the owner scores 11.
                s *= 0.55;
                attacking = true;
            }
        }
        if (!attacking && isPassive(e)) s *= 2.5; // unprovoked passive
        // Applies to a swelling creeper, or one within 8 blocks (64 squared) of the drone.
        if (e instanceof Creeper c && (c.getSwellDir() > 0 || c.distanceToSqr(drone) < 64.0)) s *= 0.35;
        if (e.getHealth() <= 6.0f) s *= 0.85; // finish kills
        // spread fire away from targets other drones already cover
        int others = TargetClaims.others(world, e, drone.getUUID());
        // A target already covered by enough other drones is pushed back, e.g. 10 becomes 19.
        if (others >= TargetClaims.needed(e)) s *= 1.9;
        // Keeps the current target unless another candidate is clearly better.
        if (e == current) s *= 0.65;
        return s;
    }

    /** First visible point among a few heights on the target's body. */
    @Nullable
    public static Vec3 aimPoint(AbstractDroneEntity drone, Vec3 eye, LivingEntity target) {
        double h = target.getBbHeight();
        Vec3 base = target.position();
        // Tried in order: middle, upper body, near the top, then low.
        double[] fractions = {0.5, 0.7, 0.9, 0.2};
        for (double f : fractions) {
            Vec3 p = base.add(0, h * f, 0);
            if (clear(drone, eye, p)) return p;
        }
        return null;
    }

    public static boolean clear(Entity from, Vec3 a, Vec3 b) {
        // Fluids never block a shot here, unlike Navigator.blocked.
        return from.level().clip(new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, from))
                .getType() == HitResult.Type.MISS;
    }
}
