/*
 * Gun drone that keeps a synced round count and belt flag, lets players pull or swap belts by
 * hand, and fires hitscan rounds while the trigger is held. tickWeapon turns trigger state into a
 * fractional round budget and calls fireOnce for each whole round. fireOnce traces from the eye to
 * find an aim point, retraces from the barrel tips toward it, applies damage or breaks glass,
 * spends a round, adds recoil and sends a GunFire payload to nearby clients. Rounds and belt state
 * also travel through item data via writeItemData and readItemData.
 */
package net.solvatro.drones.gun;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.solvatro.drones.drone.AbstractDroneEntity;
import net.solvatro.drones.drone.DroneType;
import net.solvatro.drones.drone.flight.FlightModel;
import net.solvatro.drones.item.AmmoBeltItem;
import net.solvatro.drones.network.DronePayloads;
import net.solvatro.drones.network.DronesNetworking;
import net.solvatro.drones.registry.ModDamageTypes;
import net.solvatro.drones.registry.ModDrones;
import net.solvatro.drones.registry.ModItems;
import net.solvatro.drones.registry.ModSounds;

/** The gun drone: fires rounds from a swappable ammo belt. Using it with an empty hand
 *  takes the belt out, keeping its loaded rounds. */
public class GunDroneEntity extends AbstractDroneEntity {
    /**
     * Synced entity data, so clients see the same round count and belt presence as the server.
     */
    private static final EntityDataAccessor<Integer> AMMO =
            SynchedEntityData.defineId(GunDroneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> BELT =
            SynchedEntityData.defineId(GunDroneEntity.class, EntityDataSerializers.BOOLEAN);

    public static final int AMMO_CAPACITY = 500;
    public static final float MAX_HEALTH = 30.0f;

    /** Rounds per tick at full auto. */
    private static final float ROUNDS_PER_TICK = 0.6666666f;
    /**
     * Applied once per round through hurt, after the target's damage cooldown is cleared.
     */
    private static final float DAMAGE = 4.0f;
    /**
     * Length of both the eye trace and the muzzle trace, and the value reported as the weapon
     * range.
     */
    private static final double RANGE = 96.0;
    /** Barrel spread, degrees. */
    private static final float SPREAD_DEG = 0.35f;
    /**
     * Per-round push opposite the shot direction, added through addImpulse.
     */
    private static final double RECOIL = 0.012;
    /** Every Nth round is a tracer. */
    private static final int TRACER_EVERY = 4;

    /** Where the barrels hang relative to the drone origin: up, and just behind it
     *  along the facing direction. */
    private static final double PIVOT_Y = 2.55 / 12;
    /**
     * Negative, so the pivot sits behind the origin along the yaw facing; both pivot offsets are
     * written as twelfths of a block.
     */
    private static final double PIVOT_Z = -0.9 / 12;
    /** Distance from the pivot to the barrel tips along the look direction. */
    private static final double MUZZLE_DIST = 0.945;

    private static final FlightModel.Profile PROFILE =
            new FlightModel.Profile(0.75f, 0.045f, 0.07f, 0.4f, 0.3f, 0.05f);

    public static final float CAMERA_FORWARD = 0.2025f;

    /**
     * Fractional round budget; each whole unit is one round fired this tick. The rate constant is
     * just under 2/3, so a held trigger averages slightly fewer than two rounds every three ticks.
     */
    private float fireAccumulator;
    /**
     * Tells the first tick of a pull apart from a held trigger.
     */
    private boolean triggerWasDown;
    /**
     * Counts rounds fired by this entity and decides which round is a tracer.
     */
    private int shotsFired;
    /**
     * Ticks left before another dry-fire click may play.
     */
    private int dryFireCooldown;

    public GunDroneEntity(EntityType<? extends GunDroneEntity> type, Level world) {
        super(type, world);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(AMMO, 0);
        // Belt defaults to fitted with 0 rounds, so a fresh drone has an empty belt rather than
        // none.
        builder.define(BELT, true);
    }

    public int getAmmo() {
        return entityData.get(AMMO);
    }

    private void setAmmo(int rounds) {
        // Clamped so a belt reporting more than 500 rounds, or a negative count, cannot overfill
        // or go below zero.
        entityData.set(AMMO, Mth.clamp(rounds, 0, AMMO_CAPACITY));
    }

    public boolean hasBelt() {
        return entityData.get(BELT);
    }

    /** Eject the belt as an item stack carrying the loaded rounds. */
    public ItemStack removeBelt() {
        // With no belt nothing is produced, so callers get an empty stack instead of a zero-round
        // belt.
        if (!hasBelt()) return ItemStack.EMPTY;
        ItemStack belt = AmmoBeltItem.of(getAmmo());
        // Flag and count are cleared only after the stack is built, so the stack carries the old
        // count.
        entityData.set(BELT, false);
        setAmmo(0);
        return belt;
    }

    public void fitBelt(int rounds) {
        entityData.set(BELT, true);
        setAmmo(rounds);
    }

    @Override
    public DroneType getDroneType() {
        return ModDrones.GUN_DRONE;
    }

    @Override
    public FlightModel.Profile getFlightProfile() {
        return PROFILE;
    }

    @Override
    public boolean hasWeapon() {
        return true;
    }

    @Override
    public boolean canFire() {
        return hasBelt() && getAmmo() > 0;
    }

    @Override
    public float getCameraForward() {
        return CAMERA_FORWARD;
    }

    @Override
    public double getWeaponRange() {
        return RANGE;
    }

    @Override
    public ItemStack createItemStack() {
        return new ItemStack(ModItems.GUN_DRONE);
    }

    @Override
    protected void writeItemData(ValueOutput nbt) {
        nbt.putInt("Ammo", getAmmo());
        nbt.putBoolean("Belt", hasBelt());
    }

    @Override
    protected void readItemData(ValueInput nbt) {
        // A belt is fitted first and removed only when the flag is stored as false, so a missing
        // flag means a belt is present; the removed belt stack is discarded here and the rounds
        // end at zero.
        fitBelt(nbt.getIntOr("Ammo", 0));
        if (!nbt.getBooleanOr("Belt", true)) removeBelt();
    }

    /** The barrel tips: the tracer start and the origin of the second leg of every shot. */
    @Override
    public Vec3 getMuzzlePos() {
        // Yaw alone places the pivot, while pitch enters through the look vector, so the barrel
        // tips follow where the drone looks; e.g. yaw 0 gives facing (0, 0, 1) and a pivot at z -
        // 0.075.
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yaw);
        double fz = Mth.cos(yaw);
        Vec3 pivot = new Vec3(
                getX() + fx * PIVOT_Z,
                getY() + PIVOT_Y,
                getZ() + fz * PIVOT_Z);
        return pivot.add(getLookAngle().scale(MUZZLE_DIST));
    }

    @Override
    protected InteractionResult interactWithItem(Player player, InteractionHand hand, ItemStack stack) {
        // Sneaking or the off hand skips this branch; an empty stack then matches neither item
        // check below and returns PASS.
        if (stack.isEmpty() && hand == InteractionHand.MAIN_HAND && !player.isShiftKeyDown()) {
            // Take the belt out, keeping its loaded rounds.
            if (!hasBelt()) {
                player.sendOverlayMessage(Component.translatable(
                        "message.drones.belt.none", getName()).withStyle(ChatFormatting.YELLOW));
                return InteractionResult.PASS;
            }
            ItemStack belt = removeBelt();
            player.setItemInHand(hand, belt);
            playSound(ModSounds.BELT_OUT, 1.0f, 1.0f);
            player.sendOverlayMessage(Component.translatable(
                    "message.drones.belt.out", AmmoBeltItem.getRounds(belt), AMMO_CAPACITY)
                    .withStyle(ChatFormatting.GREEN));
            return InteractionResult.SUCCESS;
        }
        if (stack.is(ModItems.AMMO_BELT)) {
            // Swap belts: the old one (if any) goes back into the hand.
            ItemStack old = removeBelt();
            // Rounds above 500 are clamped by setAmmo, so the message shows the fitted count
            // rather than the belt's.
            fitBelt(AmmoBeltItem.getRounds(stack));
            player.setItemInHand(hand, old);
            playSound(ModSounds.AMMO_LOAD, 1.0f, 1.0f);
            player.sendOverlayMessage(Component.translatable(
                    "message.drones.belt.in", getAmmo(), AMMO_CAPACITY)
                    .withStyle(ChatFormatting.GREEN));
            return InteractionResult.SUCCESS;
        }
        // Loose rounds are refused; only a belt can load the gun.
        if (stack.is(ModItems.RIFLE_AMMO)) {
            player.sendOverlayMessage(Component.translatable(
                    "message.drones.belt.need_belt").withStyle(ChatFormatting.YELLOW));
            return InteractionResult.FAIL;
        }
        return InteractionResult.PASS;
    }

    @Override
    protected void tickWeapon(boolean trigger) {
        // Counts down on every tick, pressed or not, so the click limit runs in real ticks.
        if (dryFireCooldown > 0) dryFireCooldown--;
        if (!trigger) {
            triggerWasDown = false;
            // Releasing discards any leftover fraction, so the next pull starts from the pull rule
            // below.
            fireAccumulator = 0f;
            return;
        }
        // The pull-frame always fires (semi feel); the rate governs the hold (full auto).
        if (!triggerWasDown) {
            triggerWasDown = true;
            fireAccumulator = 1f;
        } else {
            fireAccumulator += ROUNDS_PER_TICK;
        }
        // The budget never reaches 2 at this rate, so at most one round fires per tick.
        while (fireAccumulator >= 1f) {
            fireAccumulator -= 1f;
            if (getAmmo() <= 0) {
                // Dry trigger: rate-limited click, and the next shot waits a whole round.
                if (dryFireCooldown == 0) {
                    playSound(ModSounds.GUN_DRY_FIRE, 0.8f, 1.0f);
                    // Ten ticks between clicks, half a second at 20 ticks per second.
                    dryFireCooldown = 10;
                }
                fireAccumulator = 0f;
                return;
            }
            fireOnce();
        }
    }

    /**
     * First trace down the eye ray to find the aim point, then fly the shot from the
     * barrel tips toward that point. Hits and damage are decided on the server and the
     * tracer is sent to nearby clients.
     */
    private void fireOnce() {
        // Friendly entities are only skipped when not firing by hand.
        boolean throughFriends = !isFiringByHand();
        // Requires the server side: level() must be a ServerLevel whenever tickWeapon fires.
        ServerLevel world = (ServerLevel) level();
        Vec3 eye = getEyePosition();
        // Spread is applied once to the eye ray, so the aim point itself is scattered and the
        // muzzle leg follows it.
        Vec3 look = spread(getLookAngle());
        Vec3 aimEnd = eye.add(look.scale(RANGE));

        // The eye trace stops at block colliders and ignores fluids, so rounds pass through water.
        BlockHitResult camBlock = world.clip(new ClipContext(eye, aimEnd,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 aimPoint = camBlock.getType() == HitResult.Type.MISS
                ? aimEnd : camBlock.getLocation();
        EntityHitResult camEntity = entityOnLine(eye, aimPoint, throughFriends);
        // An entity in front of the block hit becomes the aim point, so a close target pulls the
        // barrel ray onto it.
        if (camEntity != null) aimPoint = camEntity.getLocation();

        Vec3 muzzle = getMuzzlePos();
        Vec3 dir = aimPoint.subtract(muzzle);
        // If the aim point lies on the muzzle the direction would be zero, so the spread look
        // vector is used instead.
        if (dir.lengthSqr() < 1e-6) dir = look;
        dir = dir.normalize();
        // The second leg runs the full range from the muzzle instead of stopping at the aim point,
        // so it can hit past it.
        Vec3 end = muzzle.add(dir.scale(RANGE));

        BlockHitResult block = world.clip(new ClipContext(muzzle, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 stop = block.getType() == HitResult.Type.MISS
                ? end : block.getLocation();
        EntityHitResult entity = entityOnLine(muzzle, stop, throughFriends);
        // Hit type sent to clients: 0 miss, 1 block, 2 entity; stateId is filled only for block
        // hits.
        int hitType = 0;
        int stateId = 0;
        Vec3 hitPos = stop;
        // An entity hit wins because entityOnLine only searches up to the block stop point.
        if (entity != null) {
            hitPos = entity.getLocation();
            hitType = 2;
            hurt(entity.getEntity());
        } else if (block.getType() == HitResult.Type.BLOCK) {
            hitType = 1;
            BlockPos bp = block.getBlockPos();
            BlockState state = world.getBlockState(bp);
            // Read before any glass break, so the client still gets the block state that was hit.
            stateId = Block.getId(state);
            // Rounds break glass (keeps the drop, mobGriefing aware).
            if (state.getSoundType() == SoundType.GLASS
                    && state.getDestroySpeed(world, bp) >= 0f
                    && world.getGameRules().get(GameRules.MOB_GRIEFING)) {
                // Blocks with a negative destroy speed, which cannot be broken, fail the check
                // above and stay in place.
                world.destroyBlock(bp, true, this);
            }
        }

        // A round is spent whether or not anything is hit.
        setAmmo(getAmmo() - 1);
        // Incremented before the tracer check, so rounds 4, 8, 12 and so on of this entity are
        // tracers.
        shotsFired++;
        addImpulse(dir.scale(-RECOIL));
        // Payload goes to clients around the drone; the tracer runs from the muzzle to hitPos.
        DronesNetworking.sendAround(this,
                new DronePayloads.GunFire(
                        getId(), muzzle, hitPos, hitType,
                        shotsFired % TRACER_EVERY == 0, stateId));
    }

    /** Nearest pickable entity on the segment, found within an inflated query box. With
     *  {@code throughFriends}, friendly entities are skipped. */
    private EntityHitResult entityOnLine(Vec3 from, Vec3 to, boolean throughFriends) {
        // The box spans the segment plus one block each way, so entities whose boxes reach into
        // the line are found.
        AABB box = new AABB(from, to).inflate(1.0);
        // The search distance is the squared segment length plus one, so hits only slightly past
        // the endpoint still count; the nearest match is returned, or null if there is none.
        return ProjectileUtil.getEntityHitResult(
                this, from, to, box,
                e -> e != this && e.isPickable() && !e.isSpectator()
                        && !(throughFriends && isFriendly(e)),
                from.distanceToSqr(to) + 1.0);
    }

    private void hurt(Entity e) {
        ServerLevel world = (ServerLevel) level();
        DamageSource src = new DamageSource(
                world.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                        .getOrThrow(ModDamageTypes.GUN_DRONE_BULLET), this, this);
        if (e instanceof LivingEntity living) {
            living.damageCooldownTime = 0; // every round lands despite the damage cooldown
            // The owner is recorded as the last player attacker for 100 ticks; an owner shot by
            // their own drone is not credited.
            Player owner = getOwnerUuid() == null
                    ? null : world.getPlayerByUUID(getOwnerUuid());
            if (owner != null && owner != living) living.setLastHurtByPlayer(owner, 100);
        }
        // Non-living entities take the same damage without the cooldown reset or owner credit.
        e.hurtServer(world, src, DAMAGE);
    }

    /** Random cone spread around the look vector. */
    private Vec3 spread(Vec3 dir) {
        double r = Math.toRadians(SPREAD_DEG);
        // Half of SPREAD_DEG serves as the Gaussian standard deviation, about 0.175 degrees per
        // axis.
        double a = getRandom().nextGaussian() * r * 0.5;
        double b = getRandom().nextGaussian() * r * 0.5;
        // Build two axes perpendicular to the direction.
        Vec3 up = Math.abs(dir.y) > 0.95
                ? new Vec3(1, 0, 0)
                : new Vec3(0, 1, 0);
        // Near-vertical directions use the x axis as reference, since crossing with a nearly
        // parallel up vector would give a near-zero vector to normalize.
        Vec3 right = dir.cross(up).normalize();
        Vec3 realUp = right.cross(dir).normalize();
        // Small radian offsets along two perpendicular axes approximate an angular tilt, then the
        // result is renormalized to unit length.
        return dir.add(right.scale(a)).add(realUp.scale(b)).normalize();
    }
}
