package net.solvatro.drones.drone;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.solvatro.drones.DronesMod;
import net.solvatro.drones.block.entity.DroneDockBlockEntity;
import net.solvatro.drones.drone.ai.LandingSiteFinder;
import net.solvatro.drones.drone.ai.Navigator;
import net.solvatro.drones.drone.ai.TargetClaims;
import net.solvatro.drones.drone.ai.TargetSelector;
import net.solvatro.drones.drone.battery.DroneBattery;
import net.solvatro.drones.drone.flight.FlightModel;
import net.solvatro.drones.drone.link.DroneLink;
import net.solvatro.drones.drone.swarm.SwarmCoordinator;
import net.solvatro.drones.network.DronePayloads;
import net.solvatro.drones.network.DronesNetworking;
import net.solvatro.drones.registry.ModComponents;
import net.solvatro.drones.registry.ModParticles;
import net.solvatro.drones.registry.ModSounds;

import org.jetbrains.annotations.Nullable;

/**
 * The drone entity — a {@link LivingEntity} that flies under its own steering rather than vanilla
 * physics. It is either flown by a linked pilot ({@link #applyPilotState}) or runs an autonomous task
 * (hold, sentry, landing, docking, wingman).
 *
 * <p>All subtypes share this class; {@link #getDroneType()} tells you which. Weapons are delegated to
 * abstract hooks.
 */
public abstract class AbstractDroneEntity extends LivingEntity {

    // --- Synced fields -------------------------------------------------------------

    /** Status as a byte (see {@link DroneStatus}). */
    private static final EntityDataAccessor<Byte> STATUS =
            SynchedEntityData.defineId(AbstractDroneEntity.class, EntityDataSerializers.BYTE);
    /** What the drone is <em>doing</em>, as a byte (see {@link DroneTask}). */
    private static final EntityDataAccessor<Byte> TASK =
            SynchedEntityData.defineId(AbstractDroneEntity.class, EntityDataSerializers.BYTE);
    /** Absolute battery charge. */
    private static final EntityDataAccessor<Integer> CHARGE =
            SynchedEntityData.defineId(AbstractDroneEntity.class, EntityDataSerializers.INT);
    /**
     * True exactly when the battery stack is non-empty.
     */
    private static final EntityDataAccessor<Boolean> HAS_BATTERY =
            SynchedEntityData.defineId(AbstractDroneEntity.class, EntityDataSerializers.BOOLEAN);
    /** Per-owner drone number (0 = unnumbered). */
    private static final EntityDataAccessor<Byte> NUMBER =
            SynchedEntityData.defineId(AbstractDroneEntity.class, EntityDataSerializers.BYTE);
    /** Owner (empty = unclaimed). */
    private static final EntityDataAccessor<Optional<EntityReference<LivingEntity>>> OWNER =
            SynchedEntityData.defineId(AbstractDroneEntity.class, EntityDataSerializers.OPTIONAL_LIVING_ENTITY_REFERENCE);
    /** The current target (-1 = none). */
    private static final EntityDataAccessor<Integer> TARGET_ID =
            SynchedEntityData.defineId(AbstractDroneEntity.class, EntityDataSerializers.INT);
    /** Behaviour flags — see the {@code FLAG_*} constants. */
    private static final EntityDataAccessor<Byte> FLAGS =
            SynchedEntityData.defineId(AbstractDroneEntity.class, EntityDataSerializers.BYTE);

    /** Drone picks targets by itself. */
    public static final int FLAG_AUTO_TARGET = 0x01;
    /** Swarm leader. */
    public static final int FLAG_SWARM_LEADER = 0x02;
    /** An autopilot run is steering while a pilot is linked. */
    public static final int FLAG_AUTOPILOT = 0x04;
    /** The dock is rearming the drone. */
    public static final int FLAG_REARMING = 0x08;
    /** This autopilot run was forced by low battery. */
    public static final int FLAG_LOW_BATTERY = 0x10;
    /** A pilot is at the controls. */
    public static final int FLAG_LINKED = 0x20;
    /** Engages passive mobs too. */
    public static final int FLAG_TARGET_PASSIVES = 0x40;
    /** Settling into the dock (lid opening or descending onto the pad). */
    public static final int FLAG_DOCK_SETTLING = 0x80;

    /** Flags persisted in the save data. */
    private static final int SAVED_FLAGS = FLAG_AUTO_TARGET | FLAG_TARGET_PASSIVES;

    /** Sentry engagement search radius. */
    public static final double SENTRY_RANGE = 40.0;
    /** Automatic-target search radius for piloted drones. */
    public static final double AUTO_TARGET_RANGE = 48.0;
    /** Max distance of a sentry vantage spot from the post. */
    private static final double SENTRY_LEASH = 9.0;
    /** Obstacle clearance used while cruising to a destination. */
    private static final double CRUISE_CLEARANCE = 4.5;
    /** Max autonomous yaw/pitch rate, deg/tick. */
    private static final float AUTONOMOUS_TURN_RATE = 14.0f;
    /** Fire cone half-angle (deg) for autonomous fire. */
    private static final float FIRE_CONE_DEG = 3.5f;
    /** Charge fraction at or below which the battery is critical. */
    private static final float CRITICAL_FRACTION = 0.02f;
    /** Charge fraction kept in reserve for landing. */
    private static final float LANDING_RESERVE = 0.05f;
    /** Multiplier for fire-type damage. */
    private static final float FIRE_DAMAGE_MULT = 1.5f;

    /** Drone-on-drone closing speed at or below which an impact does no damage. */
    private static final double CRASH_SAFE_SPEED = 0.3;
    /** Drone-on-drone crash damage per block/tick of closing speed above the safe speed. */
    private static final float CRASH_DAMAGE = 27.0f;
    /** Wall strikes at or below this speed do no damage. */
    private static final double WALL_SAFE_SPEED = 0.35;
    /** Wall-strike damage per block/tick over {@link #WALL_SAFE_SPEED}. */
    private static final float WALL_DAMAGE = 30.0f;
    /** Ticks after takeoff/undock with crash damage suppressed. */
    private static final int CRASH_GRACE_TICKS = 60;
    /** An unpiloted HOLD/IDLE drone lands after hovering this many ticks. */
    private static final int IDLE_LAND_TICKS = 1200;
    /** Closing speed above which a drone-on-drone contact plays a thud. */
    private static final double BUMP_SPEED = 0.1;

    /** Explosions destroy a drone outright. */
    private static final float EXPLOSION_DAMAGE_MULT = 1000.0f;
    /** Power of the destruction blast. */
    private static final float EXPLOSION_POWER = 2.0f;

    /**
     * True only in a tick where the pilot's own trigger is held. Auto-target fire does not count.
     */
    public boolean isFiringByHand() {
        return handFire;
    }

    /** Friendly: the owner and every drone of the same owner. */
    public boolean isFriendly(Entity e) {
        UUID owner = getOwnerUuid();
        // With no owner nothing is friendly, not even this drone's own pilot. isFriendly(e) is
        // true for the owner entity itself and for drones with the same owner UUID.
        return owner != null && (owner.equals(e.getUUID())
                || (e instanceof AbstractDroneEntity d && owner.equals(d.getOwnerUuid())));
    }

    /** Client-facing animation state. */
    public final DroneVisualState visual = new DroneVisualState();

    /**
     * Never null: setBattery stores EMPTY for any empty stack.
     */
    private ItemStack battery = ItemStack.EMPTY;
    /** Fractional battery drain carried between ticks. Server-only. */
    private float drainCarry;

    private final Navigator nav = new Navigator(this);

    // --- High-level AI state (server) ------------------------------------------------------
    /** Hold point: the position the drone maintains when flying by itself. */
    private Vec3 holdPos;
    /** Sentry post: where the drone stands guard. */
    private Vec3 sentryPost;
    /** Chosen landing point while landing. */
    @Nullable private Vec3 landingSite;
    /**
     * Countdown until the next landing-site search. It falls only while no usable site is held,
     * and each search resets it to 20.
     */
    private int landingRetry;
    /** True once the approach point is reached and the drone is descending to its site. */
    private boolean landingDescent;
    /** Dock this drone is reserved at or seated in. */
    @Nullable private BlockPos dockPos;

    // --- Docking (server) ------------------------------------------------------------------
    private enum DockPhase { NONE, APPROACH, OPENING, DESCEND, UNDOCK }
    private DockPhase dockPhase = DockPhase.NONE;
    /**
     * Counts only lid-open climb ticks while undocking, up to the 120-tick limit.
     */
    private int undockTicks;
    /** Ticks spent docked — resume-sentry and pilot-undock both wait on it. */
    private int seatedTicks;
    /** The pilot is holding the trigger this tick. */
    private boolean handFire;
    /** Consecutive slow ticks a piloted drone has rested on the ground — triggers touchdown. */
    private int groundTicks;
    /** Where a sentry drone resumes guard after recharging at its dock. */
    @Nullable private Vec3 resumeSentryAt;

    // --- Auto-target runtime state ---------------------------------------------------------
    /** Current target (null = none). Runtime-only. */
    @Nullable private LivingEntity target;
    /** Consecutive ticks the target was out of sight or range. */
    private int targetLostTicks;
    /**
     * Ticks until the next forced re-pick of the target.
     */
    private int retargetTimer;
    /** Sentry waiting spot with line of fire on a nearby target, or null = at post. */
    @Nullable private Vec3 vantage;

    // --- Flight bookkeeping (server) -------------------------------------------------------
    /** Position at the end of the previous server tick. */
    private Vec3 lastTickPos;
    /** Position change over the previous server tick. */
    private Vec3 lastTickVel = Vec3.ZERO;
    /** Velocity at the end of the latest tick. */
    private Vec3 endVelocity = Vec3.ZERO;
    /**
     * The value of endVelocity before its last update.
     */
    private Vec3 endVelocityBefore = Vec3.ZERO;
    /**
     * The game tick in which endVelocity was last written; −1 before the first tick.
     */
    private long endVelocityTime = -1;
    /** Whether we were in the local-sim state last tick (client), to know when to re-sync. */
    private boolean wasLocallySimulated;
    /** Drones touched last tick (by id) — impact effects fire only on new contacts. */
    private final IntSet droneContacts = new IntOpenHashSet();
    /** Consecutive ticks hovering idle with no pilot. */
    private int idleHoverTicks;

    // --- Pilot input (server) --------------------------------------------------------------
    /** Ticks during which crash damage is suppressed. */
    private int crashGrace;
    private float inForward, inStrafe, inVertical;
    private boolean inTrigger;
    /**
     * Starts stale, so a PILOTED drone without a packet brakes at once.
     */
    private int inputAge = 999;
    /** Charge that must be exceeded before low-battery auto-return fires again (-1 = none). */
    private int autoReturnSuppressedAbove = -1;
    /**
     * Counts to 10 between registry syncs.
     */
    private int registryTimer;
    /** Wingman formation slot (null = none). */
    @Nullable private Vec3 wingSlot;
    /** Target assigned by the swarm plan. */
    @Nullable private LivingEntity wingTarget;
    /**
     * The formation facing a wingman turns to when it has no target.
     */
    private float wingYaw;
    /** The wingman has been ordered to land. */
    private boolean wingDown;
    /** RETURN_TO_DOCK started by the swarm; falls back to a wingman landing if the dock is lost. */
    private boolean wingDocking;

    protected AbstractDroneEntity(EntityType<? extends AbstractDroneEntity> type, Level world) {
        super(type, world);
        // Gravity stays off. Each status applies its own fall or sink through moveDrone.
        this.setNoGravity(true);
        // The start position seeds lastTickPos so the first tick's displacement is not measured
        // from the origin.
        this.lastTickPos = this.position();
    }

    // --- Abstract identity / capability hooks ----------------------------------------------

    public static AttributeSupplier.Builder createDroneAttributes(double airframeHealth) {
        // Step height 0 stops the drone from stepping up blocks during moves.
        return LivingEntity.createLivingAttributes()
                .add(Attributes.MAX_HEALTH, airframeHealth)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6)
                .add(Attributes.STEP_HEIGHT, 0.0);
    }

    public abstract DroneType getDroneType();

    /** This airframe's flight model profile. */
    public abstract FlightModel.Profile getFlightProfile();

    public abstract boolean hasWeapon();

    /** Whether the weapon can fire right now. Gates all engagement. */
    public abstract boolean canFire();

    /** Effective weapon range in blocks. */
    public abstract double getWeaponRange();

    /**
     * Defaults to 0; airframes may override it.
     */
    public float getCameraForward() { return 0.0F; }

    /** Fire this tick's shot, if the trigger is held and weapon rules allow. Server-side. */
    protected abstract void tickWeapon(boolean triggerHeld);

    /** World position of the weapon muzzle. */
    public abstract Vec3 getMuzzlePos();

    // --- Persistence / item round-trip (the drone-type hooks) ------------------------------

    /** Subtype data on save. */
    protected abstract void writeItemData(ValueOutput nbt);

    /** Subtype data on load. */
    protected abstract void readItemData(ValueInput nbt);

    /** Subtype interaction with the item in hand (owner only). */
    protected abstract InteractionResult interactWithItem(Player player, InteractionHand hand, ItemStack stack);

    /** A fresh, generic item of this drone (battery is restored by {@link #toItemStack()}). */
    public abstract ItemStack createItemStack();

    // --- Synced data + NBT -----------------------------------------------------------------

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(STATUS, (byte) DroneStatus.LANDED.ordinal());
        builder.define(TASK, (byte) DroneTask.IDLE.ordinal());
        builder.define(CHARGE, 0);
        builder.define(HAS_BATTERY, false);
        builder.define(NUMBER, (byte) 0);
        builder.define(OWNER, Optional.empty());
        builder.define(TARGET_ID, -1);
        builder.define(FLAGS, (byte) 0);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput nbt) {
        super.addAdditionalSaveData(nbt);
        nbt.putString("DroneStatus", getStatus().name());
        nbt.putString("DroneTask", getTask().name());
        nbt.putInt("DroneNumber", getDroneNumber());
        if (getOwnerUuid() != null) nbt.store("DroneOwner", UUIDUtil.CODEC, getOwnerUuid());
        if (!battery.isEmpty()) nbt.store("Battery", ItemStack.CODEC, battery);
        nbt.putByte("DroneFlags", (byte) (getDroneFlags() & SAVED_FLAGS));
        if (holdPos != null) writeVec(nbt, "Hold", holdPos);
        if (sentryPost != null) writeVec(nbt, "SentryPost", sentryPost);
        if (resumeSentryAt != null) writeVec(nbt, "ResumeSentry", resumeSentryAt);
        if (dockPos != null) nbt.putLong("DockPos", dockPos.asLong());
        writeItemData(nbt);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput nbt) {
        super.readAdditionalSaveData(nbt);
        // Status is restored first because the task mapping below reads getStatus().
        setStatus(parse(DroneStatus.class, nbt.getStringOr("DroneStatus", ""), DroneStatus.LANDED));
        DroneTask task = parse(DroneTask.class, nbt.getStringOr("DroneTask", ""), DroneTask.IDLE);
        // PILOTED/WINGMAN don't survive a reload: airborne drones hold, grounded ones idle.
        if (task == DroneTask.PILOTED || task == DroneTask.WINGMAN) {
            task = getStatus() == DroneStatus.FLYING ? DroneTask.HOLD : DroneTask.IDLE;
        }
        setTask(task);
        setDroneNumber(nbt.getIntOr("DroneNumber", 0));
        nbt.read("DroneOwner", UUIDUtil.CODEC).ifPresent(this::setOwnerUuid);
        // setBattery also refreshes the synced HAS_BATTERY and CHARGE from the stored stack.
        setBattery(nbt.read("Battery", ItemStack.CODEC).orElse(ItemStack.EMPTY));
        int saved = nbt.getByteOr("DroneFlags", (byte) 0);
        setDroneFlag(FLAG_AUTO_TARGET, (saved & FLAG_AUTO_TARGET) != 0);
        setDroneFlag(FLAG_TARGET_PASSIVES, (saved & FLAG_TARGET_PASSIVES) != 0);
        holdPos = readVec(nbt, "Hold");
        sentryPost = readVec(nbt, "SentryPost");
        resumeSentryAt = readVec(nbt, "ResumeSentry");
        dockPos = nbt.getLong("DockPos").map(BlockPos::of).orElse(null);
        // A drone saved in the dock must come back without physics, or it would collide with the
        // dock frame it sits in.
        if (getStatus() == DroneStatus.DOCKED) this.noPhysics = true;   // seated in the dock
        readItemData(nbt);
    }

    // --- State accessors -------------------------------------------------------------------

    public DroneStatus getStatus() {
        return DroneStatus.byId(entityData.get(STATUS));
    }

    protected void setStatus(DroneStatus status) {
        entityData.set(STATUS, (byte) status.ordinal());
    }

    public DroneTask getTask() {
        return DroneTask.byId(entityData.get(TASK));
    }

    protected void setTask(DroneTask task) {
        // IDLE keeps the swarm dock flag because isWingDocking still counts a drone seated in the
        // dock as IDLE.
        if (task != DroneTask.RETURN_TO_DOCK && task != DroneTask.IDLE) wingDocking = false;
        entityData.set(TASK, (byte) task.ordinal());
    }

    public int getCharge() {
        return entityData.get(CHARGE);
    }

    public float getChargeFraction() {
        return getCharge() / (float) DroneBattery.CAPACITY;
    }

    public boolean hasBattery() {
        return entityData.get(HAS_BATTERY);
    }

    public int getDroneNumber() {
        return entityData.get(NUMBER);
    }

    public void setDroneNumber(int number) {
        entityData.set(NUMBER, (byte) number);
    }

    @Nullable public UUID getOwnerUuid() {
        return entityData.get(OWNER).map(EntityReference::getUUID).orElse(null);
    }

    public void setOwnerUuid(@Nullable UUID uuid) {
        entityData.set(OWNER, Optional.ofNullable(uuid).map(EntityReference::of));
    }

    public boolean isOwner(Player player) {
        return player.getUUID().equals(getOwnerUuid());
    }

    public int getDroneFlags() {
        return entityData.get(FLAGS);
    }

    public boolean hasDroneFlag(int flag) {
        return (getDroneFlags() & flag) != 0;
    }

    protected void setDroneFlag(int flag, boolean on) {
        int f = getDroneFlags();
        entityData.set(FLAGS, (byte) (on ? (f | flag) : (f & ~flag)));
    }

    /** Current target's id (-1 = none). */
    public int getTargetId() {
        return entityData.get(TARGET_ID);
    }

    public boolean isAutoTargetEnabled() {
        return hasDroneFlag(FLAG_AUTO_TARGET);
    }

    /** Whether this drone also targets passive mobs. */
    public boolean targetsPassives() {
        return hasDroneFlag(FLAG_TARGET_PASSIVES);
    }

    public ItemStack getBattery() {
        return battery;
    }

    protected void setBattery(ItemStack stack) {
        this.battery = stack.isEmpty() ? ItemStack.EMPTY : stack;
        // HAS_BATTERY and CHARGE are always set together with the field, so the client never sees
        // a battery without its charge.
        entityData.set(HAS_BATTERY, !this.battery.isEmpty());
        entityData.set(CHARGE, DroneBattery.getCharge(this.battery));
    }

    /** Whether the rotors are running. */
    public boolean isPowered() {
        return getStatus() == DroneStatus.FLYING;
    }

    /** Whether this drone answers the link remote — needs a linkable status and a battery with charge. */
    public boolean isLinkable() {
        return getStatus().linkable && hasBattery() && getCharge() > 0;
    }

    /** Display name: the bare type name for unnumbered drones, the numbered name otherwise. */
    protected Component getTypeName() {
        int n = getDroneNumber();
        return n > 0
                ? getDroneType().numberedName(n)
                : getDroneType().displayName();
    }

    // --- No mainhand / offhand / armor -----------------------------------------------------

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) { return ItemStack.EMPTY; }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) { /* no equipment */ }
    @Override public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    // --- Game-system hooks -----------------------------------------------------------------

    /** A drone is hardware — no mob effects. */
    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        return false;
    }

    @Override
    public boolean canBreatheUnderwater() {
        return true;
    }

    /** No fall damage; a hard landing only makes a thud (and chips from a high one). */
    @Override
    public boolean causeFallDamage(double fallDistance, float damageMultiplier, DamageSource damageSource) {
        if (fallDistance > 1.2F && !level().isClientSide()) {
            // Volume grows with 0.3 + fall / 10 and reaches full at 7 blocks. Chip particles
            // appear only above 4 blocks.
            playSound(ModSounds.DRONE_THUD, Math.min(1.0F, 0.3F + (float) fallDistance / 10.0F),
                    0.9F + random.nextFloat() * 0.2F);
            if (fallDistance > 4 && level() instanceof ServerLevel sw)
                sw.sendParticles(ModParticles.CHIP, getX(), getY() + 0.1, getZ(), 4,
                        0.25, 0.05, 0.25, 0.08);
        }
        // Returning false means a landing never deals fall damage.
        return false;
    }

    @Override
    protected SoundEvent getSwimSplashSound() {
        return ModSounds.DRONE_SPLASH;
    }

    @Override
    protected SoundEvent getSwimHighSpeedSplashSound() {
        return ModSounds.DRONE_SPLASH;
    }

    @Override
    protected void doWaterSplashEffect() {
        Vec3 v = getDeltaMovement();
        // Vertical speed counts fully and horizontal speed at a weight of 0.2. Example: falling
        // 0.5 blocks per tick gives 0.5 × 1.6 + 0.25 = 1.05, capped to 1.0.
        float impact = (float) Math.min(1.0, Math.sqrt(
                v.x * v.x * 0.2 + v.y * v.y + v.z * v.z * 0.2) * 1.6 + 0.25);
        playSound(ModSounds.DRONE_SPLASH, impact, 0.9F + random.nextFloat() * 0.2F);
        if (level().isClientSide()) {
            // Splash ring on the water surface above the block the drone is in
            double surface = Math.floor(getY()) + 1.0;
            for (int i = 0; i < 18; i++) {
                double a = random.nextDouble() * Math.PI * 2.0;
                double r = random.nextDouble() * getBbWidth();
                level().addParticle(ModParticles.SPRAY, getX() + Math.cos(a) * r, surface,
                        getZ() + Math.sin(a) * r, Math.cos(a) * 0.08 * impact,
                        0.18 + random.nextDouble() * 0.2 * impact, Math.sin(a) * 0.08 * impact);
            }
        }
    }

    @Override
    protected void playSwimSound(float volume) {
        // no swim sound
    }

    /** A drone is not pushed by entities and pushes nothing. */
    @Override
    public boolean isPushable() { return false; }

    @Override
    public boolean canCollideWith(net.minecraft.world.entity.Entity other) {
        // Only other live drones count here. Blocks are handled separately by move().
        return other instanceof AbstractDroneEntity d && d.isAlive()
                && !this.isPassenger() && !passesThrough(d);
    }

    /**
     * Drones of the same owner pass through each other when either is a wingman or both run
     * autonomous tasks.
     */
    private boolean passesThrough(AbstractDroneEntity other) {
        UUID owner = getOwnerUuid();
        if (owner == null || !owner.equals(other.getOwnerUuid())) return false;
        boolean wingman = getTask() == DroneTask.WINGMAN || other.getTask() == DroneTask.WINGMAN;
        // && binds tighter than ||: either drone being a wingman is enough, otherwise both tasks
        // must be autonomous.
        return wingman || getTask().isAutonomous() && other.getTask().isAutonomous();
    }

    /** Not collidable while docked or without physics. */
    @Override
    public boolean canBeCollidedWith(@Nullable Entity other) {
        return isAlive() && getStatus() != DroneStatus.DOCKED && !this.noPhysics;
    }

    @Override public void push(Entity entity) { /* a drone does not shove back */ }
    @Override protected void doPush(Entity entity) { /* see isPushable */ }
    @Override protected void pushEntities() { /* never push nearby mobs */ }

    /** Never snap onto ladders/vines/scaffolding. */
    @Override
    public boolean onClimbable() {
        return false;
    }

    /** Drones never use portals. */
    @Override
    public boolean canUsePortal(boolean ignorePassenger) {
        return false;
    }

    @Override
    public boolean isAffectedByPotions() {
        return false;
    }

    // --- Damage ----------------------------------------------------------------------------

    /** A drone is not an attack target. */
    @Override
    public boolean attackable() {
        return false;
    }

    /** Immune to suffocation, drowning, fall, cramming and freezing damage. */
    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource damageSource) {
        if (damageSource.is(DamageTypes.IN_WALL) || damageSource.is(DamageTypes.DROWN)
                || damageSource.is(DamageTypes.FALL) || damageSource.is(DamageTypes.CRAMMING)
                || damageSource.is(DamageTypes.FREEZE)) {
            return true;
        }
        return super.isInvulnerableTo(level, damageSource);
    }

    /** Knockback is halved. */
    @Override
    public void knockback(double strength, double x, double z,
            DamageSource damageSource, float damageFactor, boolean attackerIsSweeping) {
        super.knockback(strength * 0.5, x, z, damageSource, damageFactor, attackerIsSweeping);
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return ModSounds.DRONE_HIT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return ModSounds.DRONE_HIT;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Render out to 96 blocks, scaled by the view scale
        double d = 96.0D * getViewScale();
        // Compared squared: 96 blocks × view scale.
        return distance < d * d;
    }

    /** Client drones interpolate with {@link DroneInterpolation}; the server does not interpolate. */
    @Override
    protected net.minecraft.world.entity.InterpolationHandler createInterpolationHandler() {
        // Interpolation runs only on the client. The server gets the no-op handler.
        return level().isClientSide() ? new DroneInterpolation(this) : net.minecraft.world.entity.InterpolationHandler.NO_OP;
    }

    /** Client: true when this drone is simulated locally. */
    protected boolean isLocalClientAuthoritative() {
        return clientHooks != null && clientHooks.isLocallySimulated(this);
    }

    /** Client: a locally simulated drone ignores velocity updates from the server. */
    @Override
    public void lerpMotion(Vec3 movement) {
        // A locally simulated drone would be dragged back by server velocity updates, so they are
        // ignored.
        if (clientHooks != null && clientHooks.isLocallySimulated(this)) return;
        super.lerpMotion(movement);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource damageSource, float damage) {
        // die() can run after destroy() already discarded the drone, so a removed drone takes no
        // further damage.
        if (isRemoved()) return false;
        // A bare-handed punch picks the drone up for its owner; anyone else is refused.
        if (damageSource.getEntity() instanceof Player player
                && damageSource.getDirectEntity() == player
                && player.getMainHandItem().isEmpty()
                && !player.isSpectator()) {
            // The punch ends here with false, so the bare-hand path never deals damage, even to a
            // non-owner.
            if (isOwner(player)) pickUp(player);
            else denyNotOwner(player);
            return false;
        }
        float mult = 1.0f;
        if (damageSource.is(DamageTypeTags.IS_EXPLOSION)) {
            // ×1000 makes any explosion lethal to the airframe.
            mult = EXPLOSION_DAMAGE_MULT;
        } else if (damageSource.is(DamageTypeTags.IS_FIRE)) {
            mult = FIRE_DAMAGE_MULT;
        }
        boolean hurt = super.hurtServer(level, damageSource, damage * mult);
        if (hurt) spawnHitFeedback();
        return hurt;
    }

    @Override
    public void die(DamageSource damageSource) {
        if (!level().isClientSide() && !isRemoved()) destroy();
    }

    /** Destroys the drone: drops the link, sends the wreck effect, and blasts nearby entities. */
    public void destroy() {
        // The isRemoved() guard stops a second destroy() from die() or from another blast in the
        // same tick.
        if (!(level() instanceof ServerLevel world) || isRemoved()) return;
        DroneLink.droneLost(this,
                Component.translatable("message.drones.link.destroyed", getName()));

        Vec3 centre = new Vec3(getX(), getY() + getBbHeight() / 2.0f, getZ());
        DronesNetworking.sendAround(this,
                new DronePayloads.DroneWreck(
                        position(), getYRot(), hasBattery()));
        // The attacker is read before discard(), so the blast's damage is credited to whoever last
        // hurt the drone.
        LivingEntity attacker = getLastHurtByMob();
        discard();

        world.playSound(null, centre.x, centre.y, centre.z, ModSounds.DRONE_EXPLODE,
                SoundSource.NEUTRAL, 4.0f, 0.92f + random.nextFloat() * 0.16f);
        blast(world, centre, attacker);
    }

    /** Entity-only blast with a 4 block radius: damages and pushes entities, breaks no blocks. */
    private void blast(ServerLevel world, Vec3 centre, @Nullable LivingEntity attacker) {
        final double radius = 4.0;
        // The box is inflated by radius + 1 to catch large entities. The exact cut is the distance
        // check below.
        AABB box = new AABB(centre, centre).inflate(radius + 1.0);
        DamageSource source = world.damageSources().explosion(this, attacker);
        // The explosion object is only passed to ignoreExplosion and is never run, so its DESTROY
        // setting breaks nothing here.
        ServerExplosion explosion = new ServerExplosion(
                world, this, source, null, centre, EXPLOSION_POWER, false,
                Explosion.BlockInteraction.DESTROY);
        for (Entity e : world.getEntities(this, box)) {
            if (e.ignoreExplosion(explosion) || e.isSpectator()) continue;
            // Distance as a fraction of the 4-block radius. Anything beyond 1.0 is skipped.
            double dist = Math.sqrt(e.distanceToSqr(centre)) / radius;
            if (dist > 1.0) continue;
            Vec3 to = new Vec3(e.getX(), e instanceof LivingEntity ? e.getEyeY() : e.getY(),
                    e.getZ()).subtract(centre);
            // Skipped when the offset is near zero, because normalize() on a zero vector would
            // give NaN below.
            if (to.lengthSqr() < 1.0e-6) continue;
            double impact = (1.0 - dist) * ServerExplosion
                    .getSeenPercent(centre, e);
            // Example, fully exposed: impact 1 gives (1 + 1) / 2 × 7 × 4 + 1 = 29, impact 0.5
            // gives 11.5, and the edge gives 1.
            e.hurtServer(world, source, (float) ((impact * impact + impact) / 2.0 * 7.0 * radius + 1.0));
            // Explosion knockback resistance scales the push only for living entities. Others get
            // the full impact.
            double push = e instanceof LivingEntity living
                    ? impact * (1.0 - living.getAttributeValue(
                            Attributes.EXPLOSION_KNOCKBACK_RESISTANCE))
                    : impact;
            e.setDeltaMovement(e.getDeltaMovement().add(to.normalize().scale(push)));
            // needsSync pushes the new velocity to clients, since it was set directly rather than
            // through a move.
            e.needsSync = true;
        }
    }

    /** Sparks, chips and smoke on every hit. */
    private void spawnHitFeedback() {
        if (level() instanceof ServerLevel sw) {
            double cx = getX(), cy = getY() + getBbHeight() / 2.0f, cz = getZ();
            sw.sendParticles(ModParticles.SPARK, cx, cy, cz, 10, 0.25, 0.2, 0.25, 0.12);
            sw.sendParticles(ModParticles.CHIP, cx, cy, cz, 3, 0.2, 0.15, 0.2, 0.1);
            sw.sendParticles(ModParticles.SMOKE, cx, cy, cz, 2, 0.15, 0.1, 0.15, 0.01);
        }
    }

    // --- Interaction branches --------------------------------------------------------------

    /**
     * Turn the drone back into its item (battery included) and give it to the player, or drop it
     * if there is no player or no room.
     */
    public void pickUp(@Nullable Player by) {
        if (!(level() instanceof ServerLevel)) return;
        // The link is dropped first, while the drone still exists and its name can be shown in the
        // message.
        DroneLink.droneLost(this,
                Component.translatable("message.drones.link.recovered", getName()));
        ItemStack stack = toItemStack();
        // addItem returning false (full inventory) falls through to dropping the stack in the
        // world.
        if (by != null && by.addItem(stack)) {
            level().playSound(null, getX(), getY(), getZ(), ModSounds.DRONE_PICKUP,
                    SoundSource.PLAYERS, 0.8f, 1.0f);
        } else {
            level().addFreshEntity(new ItemEntity(level(), getX(), getY() + 0.2, getZ(), stack));
        }
        discard();
    }

    /** Rebuild the carryable item, storing number, battery and subtype data. */
    public ItemStack toItemStack() {
        ItemStack stack = createItemStack();
        // The collector logs any problems writing subtype data; the try block closes it.
        try (ProblemReporter.ScopedCollector reporter =
                     new ProblemReporter.ScopedCollector(this.problemPath(), DronesMod.LOGGER)) {
            TagValueOutput data = TagValueOutput.createWithContext(reporter, this.registryAccess());
            data.putInt("Number", getDroneNumber());
            if (!battery.isEmpty()) data.store("Battery", ItemStack.CODEC, battery);
            writeItemData(data);
            stack.set(ModComponents.DRONE_DATA, CustomData.of(data.buildResult()));
        }
        return stack;
    }

    /** Apply a carried item's stored battery and subtype data — inverse of {@link #toItemStack()}. */
    public void loadFromItem(CompoundTag tag) {
        try (ProblemReporter.ScopedCollector reporter =
                     new ProblemReporter.ScopedCollector(this.problemPath(), DronesMod.LOGGER)) {
            ValueInput data = TagValueInput.create(reporter, this.registryAccess(), tag);
            data.read("Battery", ItemStack.CODEC).ifPresent(this::setBattery);
            readItemData(data);
        }
    }

    // --- Registry bookkeeping --------------------------------------------------------------

    @Override
    public void remove(Entity.RemovalReason reason) {
        if (!level().isClientSide() && level() instanceof ServerLevel world) {
            // Only a real removal forgets the drone. Unloading keeps the registry entry so the
            // owner still sees it.
            if (reason.shouldDestroy()) {
                DroneRegistry.get(world.getServer()).remove(getUUID());
                releaseDock();
                SwarmCoordinator.forget(this);
            } else {
                // Chunk unload / dimension change: keep the registry entry, re-sample it.
                DroneRegistry.get(world.getServer()).update(this);
            }
        }
        // The bookkeeping runs before super.remove, while the level and state are still readable.
        super.remove(reason);
    }

    // --- Interaction dispatch --------------------------------------------------------------

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        // A flying drone can't be interacted with.
        if (isPowered()) return InteractionResult.PASS;

        ItemStack stack = player.getItemInHand(hand);

        // The client doesn't predict; the server decides.
        if (level().isClientSide()) return InteractionResult.SUCCESS;

        if (!isOwner(player)) {
            // interact runs once per hand, so the refusal message and sound fire only on the
            // main-hand call.
            if (hand == InteractionHand.MAIN_HAND) denyNotOwner(player);
            return InteractionResult.FAIL;
        }

        // 1. Battery insertion.
        if (DroneBattery.isBattery(stack) && !hasBattery()) {
            // split(1) takes exactly one battery from the player's stack.
            setBattery(stack.split(1));
            playSound(ModSounds.BATTERY_IN, 1.0f, 1.0f);
            // A charged battery lifts a DEPLETED drone back to LANDED.
            if (getStatus() == DroneStatus.DEPLETED && getCharge() > 0) setStatus(DroneStatus.LANDED);
            syncRecord();
            return InteractionResult.SUCCESS;
        }

        // 2. Battery removal — sneaking with an empty main hand.
        if (stack.isEmpty() && player.isShiftKeyDown() && hasBattery()
                && hand == InteractionHand.MAIN_HAND) {
            ItemStack out = battery;
            setBattery(ItemStack.EMPTY);
            // The hand is known to be empty here, so the battery replaces nothing.
            player.setItemInHand(hand, out);
            playSound(ModSounds.BATTERY_OUT, 1.0f, 1.0f);
            DroneLink.droneLost(this,
                    Component.translatable("message.drones.link.no_battery", getName()));
            syncRecord();
            return InteractionResult.SUCCESS;
        }

        // 3. Subtype interaction with the item in hand.
        InteractionResult r = interactWithItem(player, hand, stack);
        // A registry sync happens only when the subtype interaction actually did something.
        if (r.consumesAction()) syncRecord();
        return r;
    }

    /** "Not your drone" — chat message and error sound. */
    public static void denyNotOwner(Player player) {
        player.sendSystemMessage(Component.translatable("message.drones.not_your_drone")
                .withStyle(ChatFormatting.RED));
        player.level().playSound(null, player.blockPosition(), ModSounds.REMOTE_ERROR,
                SoundSource.PLAYERS, 0.7f, 1.0f);
    }

    // --- Tick / movement -------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();

        // Body and head always follow the drone's yaw.
        this.yBodyRot = getYRot();
        this.yHeadRot = getYRot();
        // Setting the previous body and head yaw to the previous yaw keeps render interpolation
        // from showing any extra body spin.
        this.yBodyRotO = yRotO;
        this.yHeadRotO = yRotO;
    }

    /** Replaces vanilla AI and movement entirely. */
    @Override
    public void aiStep() {
        if (level().isClientSide()) {
            clientMovement();
        } else {
            serverMovement();
        }
    }

    /** Client: simulate locally when we hold the controls, otherwise interpolate toward the server. */
    private void clientMovement() {
        boolean local = clientHooks != null && clientHooks.isLocallySimulated(this);
        if (local) {
            clientHooks.simulate(this);
            // We own this drone's movement — no server snapshots to lag behind
            interpolation().cancel();
        } else if (wasLocallySimulated) {
            // Just gave the controls up: blend toward the server position
            net.minecraft.world.phys.Vec3 server = getPositionCodec().getBase();
            // The blend runs over 3 ticks, from the current local position to the last server
            // position.
            interpolation().set(server, getYRot(), getXRot(), 3);
        }
        wasLocallySimulated = local;

        // A locally simulated drone never steps the server interpolation, which stays cancelled.
        if (!local) interpolation().step();
        if (clientHooks != null) clientHooks.tickVisuals(this);
    }

    /** Client-side hooks, installed by the client so this class needn't reference client code. */
    public interface ClientHooks {
        /** We hold the controls of this drone. */
        boolean isLocallySimulated(AbstractDroneEntity drone);

        /** Advance the local simulation. */
        void simulate(AbstractDroneEntity drone);

        /** Per-tick visual state. */
        void tickVisuals(AbstractDroneEntity drone);
    }

    @Nullable public static ClientHooks clientHooks;

    private void serverMovement() {
        ServerLevel world = (ServerLevel) level();
        TargetClaims.prune(world);

        // Lava destroys the drone before any steering, and nothing else runs this tick.
        if (isInLava()) {
            destroy();
            return;
        }

        // --- 1. Derive effective status + compute this task's desired velocity --------------
        DroneStatus status = getStatus();
        // A docked or already sunk drone is exempt, so water reaching the dock does not sink a
        // seated drone.
        if (status != DroneStatus.SUNK && status != DroneStatus.DOCKED && isInWaterDeep()) {
            sink();
            status = DroneStatus.SUNK;
        }

        Vec3 desired = null;            // null = no steering this tick
        boolean trigger = false;
        handFire = false;

        DroneTask task = getTask();
        if (status == DroneStatus.FLYING) {
            switch (task) {
                case PILOTED -> {
                    // A pilot packet sets inputAge to 0. After 6 ticks without one the drone
                    // brakes to a hover. Until then desired stays null and the position comes only
                    // from applyPilotState.
                    if (++inputAge > 6) desired = Vec3.ZERO;   // pilot input stale: settle
                    // Manual trigger and auto-target fire both feed the weapon, but handFire
                    // reports only the manual one.
                    trigger = inTrigger || autoTargetWantsFire();
                    handFire = inTrigger;
                    tickAutoTarget();
                }
                case HOLD -> {
                    desired = holdPos == null ? Vec3.ZERO : nav.steer(holdPos, profile().maxSpeed() * 0.5, 0.0);
                }
                case SENTRY -> {
                    SentryOrder order = tickSentry();
                    desired = order.velocity;
                    trigger = order.fire;
                }
                case RETURN_HOME, LAND -> desired = tickLanding();
                case RETURN_TO_DOCK -> desired = tickDocking();
                case WINGMAN -> {
                    SentryOrder order = tickWingman();
                    desired = order.velocity;
                    trigger = order.fire;
                }
                default -> desired = Vec3.ZERO;
            }
            // The task ticks can land or seat the drone. Its old desired velocity must then not be
            // integrated as flight.
            if (getStatus() != DroneStatus.FLYING) desired = null;   // landed/docked mid-task
        } else if (status == DroneStatus.LANDED && task.isAutonomous()
                && (task != DroneTask.WINGMAN || !wingDown)) {
            // Autonomous task on a landed drone: take off and climb. Landed wingmen stay down.
            takeOff();
            desired = new Vec3(0, profile().climbRate(), 0);
        } else if (status == DroneStatus.DOCKED) {
            seatedTicks++;
            if (dockPhase == DockPhase.UNDOCK
                    || (task.isAutonomous() && task != DroneTask.RETURN_TO_DOCK)) {
                // A run toward the dock must not undock a drone already seated, so RETURN_TO_DOCK
                // is excluded.
                desired = tickUndock();
            } else if (task == DroneTask.IDLE && resumeSentryAt != null
                    && isBatteryFull() && seatedTicks > 30 && !hasDroneFlag(FLAG_REARMING)) {
                // Recharged: go back to the sentry post.
                commandSentryAt(resumeSentryAt);
                DroneLink.notify(this,
                        Component.translatable("message.drones.sentry_resume", getName()), false);
            }
        }

        // An unpiloted HOLD/IDLE drone lands after hovering long enough.
        boolean idle = getStatus() == DroneStatus.FLYING
                && (task == DroneTask.HOLD || task == DroneTask.IDLE)
                && DroneLink.getPilot(this) == null;
        idleHoverTicks = idle ? idleHoverTicks + 1 : 0;
        // 1200 ticks is one minute of unpiloted hovering.
        if (idleHoverTicks > IDLE_LAND_TICKS) {
            idleHoverTicks = 0;
            beginLanding(DroneTask.LAND, position());
        }

        // --- 2. Integrate flight ----------------------------------------------------------
        if (task == DroneTask.PILOTED && status == DroneStatus.FLYING && desired == null) {
            // Fresh pilot input: the position comes from applyPilotState.
        } else if (getStatus() == DroneStatus.FLYING && desired != null) {
            moveDrone(FlightModel.step(getDeltaMovement(), desired, profile()));
        } else if (getStatus() == DroneStatus.SUNK) {
            moveDrone(FlightModel.sink(getDeltaMovement()));
        } else if (getStatus() == DroneStatus.DEPLETED || getStatus() == DroneStatus.LANDED) {
            // An unpowered chassis falls and settles on the ground.
            if (onGround() && getDeltaMovement().y <= 0) setDeltaMovement(Vec3.ZERO);
            else moveDrone(FlightModel.fall(getDeltaMovement()));
        } else if (getStatus() == DroneStatus.DOCKED && desired != null) {
            moveDrone(desired);          // undocking climb
        }

        tickDroneCrashes(world);
        // A crash can destroy the drone. Nothing below may run on a removed entity.
        if (isRemoved()) return;   // destroyed in a crash

        setDroneFlag(FLAG_DOCK_SETTLING, getTask() == DroneTask.RETURN_TO_DOCK
                && getStatus() == DroneStatus.FLYING
                && (dockPhase == DockPhase.OPENING || dockPhase == DockPhase.DESCEND));

        // --- 3. Battery + weapon ------------------------------------------------------------
        tickBattery();
        if (isPowered() && hasWeapon()) {
            // Weapons tick every tick even unpowered, with the trigger forced off.
            tickWeapon(trigger);
        } else if (hasWeapon()) {
            tickWeapon(false);
        }

        // --- 3b. Touchdown for piloted drones resting on the ground -------------------------
        boolean grounded = task == DroneTask.PILOTED && getStatus() == DroneStatus.FLYING
                && restingOnGround();
        // lastTickVel here is still the previous tick's displacement: under 0.03 blocks per tick
        // horizontally (0.03² = 9e-4).
        if (grounded && inVertical <= 0.0f && lastTickVel.horizontalDistanceSqr() < 9.0e-4) groundTicks++;
        else groundTicks = 0;
        // Immediately while descending; after a short rest otherwise.
        if (grounded && (inVertical < -0.5f || groundTicks >= 10)) {
            groundTicks = 0;
            touchDown();
        }

        tickAutoReturn();

        // --- 4. Chunk loading; registry sync every 10 ticks ------------------------------
        if (keepsLandLoaded(world, task)) DroneChunkLoading.keep(world, chunkPosition());

        // The registry is refreshed every 10 ticks, on top of the syncs at each state change.
        if (++registryTimer >= 10) {
            registryTimer = 0;
            syncRecord();
        }
        // lastTickVel and lastTickPos change only here. Earlier in this tick they still describe
        // the previous tick, and tickBattery's position delta is this tick's move.
        lastTickVel = this.position().subtract(this.lastTickPos);
        lastTickPos = this.position();
        // These three must stay last. approachVelocity, tickWallCrash and tickBattery all read the
        // previous tick's values during this tick.
        endVelocityBefore = endVelocity;
        endVelocity = getDeltaMovement();
        endVelocityTime = world.getGameTime();
    }

    /** On owner login: keep chunks loaded for their drones that are on a job or docked. */
    public static void wakeOwned(ServerPlayer owner) {
        MinecraftServer server = owner.level().getServer();
        for (DroneRegistry.Record r
                : DroneRegistry.get(server).ownedBy(owner.getUUID())) {
            // Same job set as keepsLandLoaded, but read from registry records, since the drones'
            // chunks may not be loaded yet.
            boolean job = r.task == DroneTask.SENTRY || r.task == DroneTask.RETURN_TO_DOCK
                    || r.task == DroneTask.RETURN_HOME || r.task == DroneTask.LAND
                    || r.status == DroneStatus.DOCKED;
            ServerLevel world = server.getLevel(r.dimension);
            if (job && world != null)
                DroneChunkLoading.keep(world,
                        ChunkPos.containing(
                                BlockPos.containing(r.pos)));
        }
    }

    /**
     * Whether the drone keeps its chunk loaded: only while its owner is online, and only on a job,
     * while piloted, or as a wingman of an owner viewing through a drone camera.
     */
    private boolean keepsLandLoaded(ServerLevel world, DroneTask task) {
        // No owner online means no chunk loading, whatever the task.
        if (getOwnerUuid() == null || world.getServer().getPlayerList().getPlayer(getOwnerUuid()) == null)
            return false;
        if (resumeSentryAt != null || task == DroneTask.SENTRY
                || task == DroneTask.RETURN_TO_DOCK || task == DroneTask.RETURN_HOME
                || task == DroneTask.LAND || DroneLink.getPilot(this) != null) return true;
        if (task == DroneTask.WINGMAN && getOwnerUuid() != null) {
            ServerPlayer owner
                    = world.getServer().getPlayerList().getPlayer(getOwnerUuid());
            return owner != null && DroneLink.getCameraDrone(owner) != null;
        }
        return false;
    }

    /** Drone-on-drone impacts: a thud on new contacts, damage when a hand-flown drone rams another. */
    private void tickDroneCrashes(ServerLevel world) {
        if (crashGrace > 0) crashGrace--;
        // A docked or physics-free drone clears its contacts, so leaving the dock does not count
        // as an old contact.
        if (getStatus() == DroneStatus.DOCKED || this.noPhysics) {
            droneContacts.clear();
            return;
        }
        tickWallCrash(world);
        AABB box = getBoundingBox();
        IntSet now = new IntOpenHashSet();
        // The 0.06 inflate catches drones that are touching but not overlapping.
        for (AbstractDroneEntity other : world.getEntitiesOfClass(AbstractDroneEntity.class, box.inflate(0.06),
                d -> d != this && d.isAlive() && !d.isPassenger())) {
            now.add(other.getId());
            // Only contacts new this tick play effects or deal damage. A drone pressed against
            // another is hurt once, not every tick.
            if (droneContacts.contains(other.getId())) continue;
            double closing = approachVelocity().subtract(other.approachVelocity())
                    .dot(contactNormal(box, other.getBoundingBox()));
            // Only the drone with the lower id plays the effect for the pair
            if (closing > BUMP_SPEED && getId() < other.getId()) {
                Vec3 at = box.getCenter().add(other.getBoundingBox().getCenter()).scale(0.5);
                // Full force at a closing speed of 0.75 blocks per tick.
                float force = (float) Math.min(1.0, closing / 0.75);
                world.playSound(null, at.x, at.y, at.z, ModSounds.DRONE_THUD, SoundSource.NEUTRAL,
                        0.45f + 0.55f * force, 1.15f - 0.25f * force + random.nextFloat() * 0.1f);
                world.sendParticles(ModParticles.CHIP, at.x, at.y, at.z, 2 + (int) (6.0f * force), 0.15, 0.1, 0.15,
                        0.05 + 0.1 * force);
            }
            boolean handFlown = isHandFlown() || other.isHandFlown();
            if (closing > CRASH_SAFE_SPEED && handFlown && crashGrace == 0 && other.crashGrace == 0
                    && !DroneLink.sameSwarm(this, other)) {
                hurtServer(world, damageSources().flyIntoWall(), (float) ((closing - CRASH_SAFE_SPEED) * CRASH_DAMAGE));
            }
        }
        droneContacts.clear();
        droneContacts.addAll(now);
    }

    private boolean isHandFlown() {
        return getTask() == DroneTask.PILOTED && !isUnderAutopilot() && getStatus() == DroneStatus.FLYING;
    }

    /** Hand-flown drones take damage when they stop short against a block at speed. */
    private void tickWallCrash(ServerLevel world) {
        // Only a hand-flown drone outside its grace period can crash into a wall.
        if (!isHandFlown() || crashGrace > 0) return;
        Vec3 before = approachVelocity();
        double speed = before.length();
        Vec3 now = position().subtract(lastTickPos);
        // Only a sudden stop at speed, and not a steep descent, counts as a wall strike
        if (speed <= WALL_SAFE_SPEED || now.length() > speed * 0.4 || before.y < -speed * 0.7) return;
        Vec3 dir = before.scale(1.0 / speed);
        // The box is probed 0.2 blocks ahead along the old direction, so only a block in the way
        // counts.
        if (world.getBlockCollisions(this, getBoundingBox().move(dir.scale(0.2))).iterator().hasNext()) {
            // Example: stopping from 0.6 blocks per tick deals (0.6 − 0.35) × 30 = 7.5.
            hurtServer(world, damageSources().flyIntoWall(), (float) ((speed - WALL_SAFE_SPEED) * WALL_DAMAGE));
            playSound(ModSounds.DRONE_THUD, 1.0f, 0.9f + random.nextFloat() * 0.2f);
            world.sendParticles(ModParticles.CHIP, getX(), getY() + 0.3, getZ(), 6, 0.2, 0.15, 0.2, 0.1);
        }
    }

    /** Velocity going into this tick, even if this drone has already moved this tick. */
    private Vec3 approachVelocity() {
        // Once this drone has ticked in the current game tick, endVelocity already holds this
        // tick's value. The one from before is returned instead, so both drones of a pair compare
        // pre-tick velocities whichever ticked first.
        return endVelocityTime == level().getGameTime() ? endVelocityBefore : endVelocity;
    }

    /** Unit normal from box {@code a} toward box {@code b} along the axis of smallest separation. */
    private static Vec3 contactNormal(AABB a, AABB b) {
        // Overlapping boxes have negative gaps. The axis with the largest gap is the one with the
        // least overlap, and that becomes the normal.
        double gapY = Math.max(b.minY - a.maxY, a.minY - b.maxY);
        double gapLevel = Math.max(Math.max(b.minX - a.maxX, a.minX - b.maxX),
                Math.max(b.minZ - a.maxZ, a.minZ - b.maxZ));
        Vec3 c = b.getCenter().subtract(a.getCenter());
        if (gapY >= gapLevel) {
            // Example: a drone resting on another has gapY ≈ 0 against a horizontal gap ≈ −0.5, so
            // the normal is vertical. Equal centres give signum 0, so a zero normal.
            return new Vec3(0.0, Math.signum(c.y), 0.0);
        }
        Vec3 level = new Vec3(c.x, 0.0, c.z);
        return level.lengthSqr() < 1.0e-8 ? Vec3.ZERO : level.normalize();
    }

    private DroneInterpolation interpolation() {
        // The cast holds only on the client, where createInterpolationHandler installs
        // DroneInterpolation.
        return (DroneInterpolation) getInterpolation();
    }

    private FlightModel.Profile profile() {
        return getFlightProfile();
    }

    /** Move with collision; horizontal motion waits while the destination chunk isn't ready. */
    protected void moveDrone(Vec3 vel) {
        ServerLevel world = (ServerLevel) level();
        // The destination is probed 4 ticks ahead, so the chunk starts loading before the drone
        // reaches it.
        ChunkPos dest = ChunkPos.containing(BlockPos.containing(getX() + vel.x * 4.0, getY(), getZ() + vel.z * 4.0));
        if (!dest.equals(chunkPosition())) {
            DroneChunkLoading.keep(world, dest);
            if (!DroneChunkLoading.isReady(world, dest)) {
                // Climbing and sinking continue while horizontal motion waits for the chunk.
                vel = new Vec3(0.0, vel.y, 0.0);
            }
        }
        move(MoverType.SELF, vel);
        // A blocked axis is zeroed in the stored velocity, so the next step starts from rest on
        // that axis.
        double vx = horizontalCollision ? 0.0 : vel.x;
        double vz = horizontalCollision ? 0.0 : vel.z;
        double vy = verticalCollision ? 0.0 : vel.y;
        setDeltaMovement(vx, vy, vz);
    }

    private boolean isInWaterDeep() {
        // Water must cover more than 0.12 of the drone's height. Skimming the surface does not
        // sink it.
        return isInWater() && getFluidHeight(FluidTags.WATER) > 0.12;
    }

    /** Submerged: the drone shuts down and loses its link. */
    private void sink() {
        // The status is set before releaseDock() so that the dock position is cleared too.
        setStatus(DroneStatus.SUNK);
        setTask(DroneTask.IDLE);
        releaseDock();
        playSound(ModSounds.DRONE_SPLASH, 1.0f, 0.8f);
        DroneLink.droneLost(this,
                Component.translatable("message.drones.link.submerged", getName()));
        SwarmCoordinator.forget(this);
        syncRecord();
    }

    /** Battery empty: rotors spin down, the drone falls and loses its link. */
    private void deplete() {
        setStatus(DroneStatus.DEPLETED);
        releaseDockReservationIfRunning();
        this.noPhysics = false;
        setTask(DroneTask.IDLE);
        playSound(ModSounds.ROTOR_SPIN_DOWN, 1.2f, 0.8f);
        DroneLink.droneLost(this,
                Component.translatable("message.drones.link.battery_dead", getName()));
        SwarmCoordinator.forget(this);
        syncRecord();
    }

    /**
     * Battery drain while flying, scaled by load: horizontal speed, climbing and acceleration all
     * cost extra.
     */
    private void tickBattery() {
        boolean powered = isPowered();
        if (powered && !battery.isEmpty()) {
            FlightModel.Profile p = profile();
            Vec3 v = position().subtract(lastTickPos);   // applied THIS tick
            double hSpeed = Math.sqrt(v.x * v.x + v.z * v.z) / p.maxSpeed();      // 1.0 = at max speed
            double climb = Math.max(0.0, v.y) / p.climbRate();
            double accel = v.subtract(lastTickVel).length() / Math.max(0.001, p.accel());
            // Example: hovering still gives a load of 0.85, so 4.25 charge per tick. At full
            // horizontal speed it is 1.15, so 5.75 per tick. Acceleration counts at most 2.0,
            // which adds at most 0.5.
            double load = 0.85 + 0.30 * hSpeed * hSpeed + 0.35 * climb + 0.25 * Math.min(2.0, accel);
            // Whole units come off the battery while the fraction carries over. At a hover that is
            // 4 per tick, with a fifth unit every fourth tick.
            drainCarry += (float) (5.0 * load);   // accumulate fractions
            int whole = (int) drainCarry;
            if (whole > 0) {
                drainCarry -= whole;
                int charge = Math.max(0, DroneBattery.getCharge(battery) - whole);
                DroneBattery.setCharge(battery, charge);
                entityData.set(CHARGE, charge);
                // deplete() sets the task to IDLE and the status to DEPLETED in the same tick, so
                // the rest of serverMovement sees an unpowered drone.
                if (charge == 0) deplete();
            }
        } else if (powered && battery.isEmpty()) {
            deplete();          // flying without a battery
        }
    }

    /** Feed charge into the battery. @return how much was added. */
    public int receiveCharge(int amount) {
        if (battery.isEmpty()) return 0;
        int added = DroneBattery.charge(battery, amount);
        if (added > 0) {
            // The synced charge is re-read from the battery, which already holds the clamped
            // result.
            entityData.set(CHARGE, DroneBattery.getCharge(battery));
            // A recharged DEPLETED drone is LANDED again.
            if (getStatus() == DroneStatus.DEPLETED) setStatus(DroneStatus.LANDED);
        }
        return added;
    }

    /**
     * Set an exact charge (clamped to 0‥60000). No-op without a battery. A DEPLETED drone given
     * charge becomes LANDED again. @return whether a battery was present.
     */
    public boolean setCharge(int charge) {
        if (battery.isEmpty()) return false;
        int c = net.minecraft.util.Mth.clamp(charge, 0, DroneBattery.CAPACITY);
        DroneBattery.setCharge(battery, c);
        entityData.set(CHARGE, c);
        if (c > 0 && getStatus() == DroneStatus.DEPLETED) setStatus(DroneStatus.LANDED);
        syncRecord();
        return true;
    }

    /** Battery present AND full. */
    public boolean isBatteryFull() {
        return !battery.isEmpty() && DroneBattery.isFull(battery);
    }

    /**
     * Low-battery autonomy, checked once a second while flying: head for a dock when the charge
     * only just covers the trip there, otherwise land on the spot when critical or when no dock
     * exists and the landing reserve is reached. Running returns are aborted into a landing when
     * the charge turns critical and can no longer reach the destination.
     */
    private void tickAutoReturn() {
        // Runs once a second, and only for a flying drone with a battery.
        if (tickCount % 20 != 0 || getStatus() != DroneStatus.FLYING || battery.isEmpty()) return;
        DroneTask task = getTask();
        int charge = getCharge();
        // 1200 is 2% of a full 60000 charge.
        boolean critical = charge <= 1200.0F;
        if (task == DroneTask.LAND) return;
        if (task == DroneTask.RETURN_TO_DOCK || task == DroneTask.RETURN_HOME) {
            // Never abort once the drone is settling into the dock.
            boolean settled = task != DroneTask.RETURN_TO_DOCK
                    || (dockPhase != DockPhase.OPENING && dockPhase != DockPhase.DESCEND);
            if (critical && settled
                    && !canStillReach(returnDestination(task), charge))
                landOnTheSpot();
            return;
        }
        // After a cancelled low-battery return, wait for the charge to rise above the mark.
        if (autoReturnSuppressedAbove >= 0) {
            if (charge > autoReturnSuppressedAbove && !critical) return;
            autoReturnSuppressedAbove = -1;
        }
        ServerLevel world = (ServerLevel) level();
        UUID owner = getOwnerUuid();
        DroneDockBlockEntity dock = owner == null ? null : findDock(world, owner);
        if (dock != null) {
            double dist = Math.sqrt(dock.getBlockPos().distToCenterSqr(position()));
            double ticks = dist / (profile().maxSpeed() * 0.8);
            // Estimated drain for the trip with margins, plus the landing reserve
            double needed = ticks * 5.0 * 1.15 * 1.3 + 3000.0;
            if (charge <= needed) {
                startDockRun(dock, true);
                return;
            }
        }
        if (critical || (dock == null
                && charge <= 3000.0F))
            landOnTheSpot();
    }

    /**
     * Where a running return is headed — the dock, or the owner's position (falling back to the
     * landing site when the owner isn't here). Null = nowhere.
     */
    @Nullable
    private Vec3 returnDestination(DroneTask task) {
        if (task == DroneTask.RETURN_TO_DOCK)
            return dockPos == null ? null : Vec3.atCenterOf(dockPos);
        UUID owner = getOwnerUuid();
        Player p = owner == null ? null : level().getPlayerByUUID(owner);
        // Without the owner in this level, the landing site is the destination, or null before one
        // is chosen.
        return p != null ? p.position() : landingSite;
    }

    /** Whether {@code charge} covers the estimated drain of the trip to {@code dest}. */
    private boolean canStillReach(@Nullable Vec3 dest, int charge) {
        if (dest == null) return false;
        double ticks = dest.distanceTo(position()) / (profile().maxSpeed() * 0.8);
        // Same trip estimate as tickAutoReturn but without the 3000 reserve, since the run is
        // already under way.
        return charge > ticks * 5.0 * 1.15 * 1.3;
    }

    /** Low battery: tell the owner and land where the drone is. */
    private void landOnTheSpot() {
        setDroneFlag(FLAG_LOW_BATTERY, true);
        DroneLink.notify(this,
                Component.translatable("message.drones.battery.landing", getName()), true);
        beginLanding(DroneTask.LAND, position());
    }

    /** Nearest dock of the owner that accepts this drone, within 1024 blocks. */
    @Nullable
    private DroneDockBlockEntity findDock(ServerLevel world, UUID owner) {
        for (DroneRegistry.DockEntry e
                : DroneRegistry.get(world.getServer())
                        .docksFor(world.dimension(), owner, position())) {
            // Breaking instead of continuing assumes the entries come nearest first. Candidates
            // beyond 1024 blocks end the search.
            if (e.pos().distToCenterSqr(position()) > 1024.0 * 1024.0) break;
            // A candidate whose chunk is not loaded yet is skipped this time. Keeping it loaded
            // lets the next once-a-second check reach it.
            DroneChunkLoading.keep(world, ChunkPos.containing(e.pos()));
            BlockEntity be = world.hasChunkAt(e.pos()) ? world.getBlockEntity(e.pos()) : null;
            if (be instanceof DroneDockBlockEntity dock && dock.canAccept(getUUID())) return dock;
        }
        return null;
    }

    /**
     * The pilot takes back control from a return or landing run. A run already settling into the
     * dock can't be cancelled.
     */
    public void cancelAutopilot() {
        DroneTask task = getTask();
        boolean autopilot = task == DroneTask.RETURN_TO_DOCK || task == DroneTask.RETURN_HOME
                || task == DroneTask.LAND;
        if (!autopilot || DroneLink.getPilot(this) == null
                || getStatus() != DroneStatus.FLYING) return;
        if (task == DroneTask.RETURN_TO_DOCK) {
            // A run already settling cannot be taken back, because it may be passing through the
            // dock frame without physics.
            if (dockPhase == DockPhase.OPENING || dockPhase == DockPhase.DESCEND) return;
            // A cancelled low-battery return doesn't refire until the charge has risen again.
            if (hasDroneFlag(FLAG_LOW_BATTERY))
                autoReturnSuppressedAbove = Math.max(0, getCharge() - 1800);
            releaseDock();
            dockPhase = DockPhase.NONE;
        }
        landingSite = null;
        landingDescent = false;
        nav.reset();
        setTask(DroneTask.PILOTED);
        setDroneFlag(FLAG_AUTOPILOT, false);
    }

    /** Whether an autopilot run is steering while a pilot is linked. */
    public boolean isUnderAutopilot() {
        return hasDroneFlag(FLAG_AUTOPILOT);
    }

    /**
     * Reserve {@code dock} and fly there. An automatic run is a low-battery return; a sentry
     * resumes its post after recharging.
     */
    private void startDockRun(DroneDockBlockEntity dock, boolean automatic) {
        if (automatic && getTask() == DroneTask.SENTRY && sentryPost != null)
            resumeSentryAt = sentryPost;
        // Any earlier reservation is released before the new dock position overwrites it.
        releaseDock();
        dockPos = dock.getBlockPos().immutable();
        dock.reserve(getUUID());
        dockPhase = DockPhase.APPROACH;
        nav.reset();
        setTask(DroneTask.RETURN_TO_DOCK);
        boolean piloted = DroneLink.getPilot(this) != null;
        // The autopilot flag marks a run steered while a pilot is linked. An unpiloted run leaves
        // it off.
        setDroneFlag(FLAG_AUTOPILOT, piloted);
        if (automatic) {
            setDroneFlag(FLAG_LOW_BATTERY, true);
            if (!piloted)
                DroneLink.notify(this,
                        Component.translatable("message.drones.battery.returning", getName()), true);
        }
    }

    @Nullable
    private DroneDockBlockEntity dock() {
        if (dockPos == null || !level().hasChunkAt(dockPos)) return null;
        return level().getBlockEntity(dockPos) instanceof DroneDockBlockEntity d ? d : null;
    }

    /**
     * Fly above the dock, wait for the lid to open while facing the dock, then descend onto the
     * pad. If the dock is gone, try another one, else land.
     */
    private Vec3 tickDocking() {
        DroneDockBlockEntity dock = dock();
        // A dock that is gone or that now refuses this drone sends it to another dock, to a
        // wingman landing, or to a landing in place, in that order.
        if (dock == null || !dock.canAccept(getUUID())) {
            dockPhase = DockPhase.NONE;
            DroneDockBlockEntity other = getOwnerUuid() == null ? null
                    : findDock((ServerLevel) level(), getOwnerUuid());
            if (other != null) startDockRun(other, false);
            else if (wingDocking) {
                // Swarm dock run without a dock: land as a wingman instead.
                wingDocking = false;
                setTask(DroneTask.WINGMAN);
                assignWingLanding(position());
            } else beginLanding(DroneTask.LAND, position());
            return Vec3.ZERO;
        }

        Vec3 pad = dock.padPos();
        Vec3 above = pad.add(0, 2.2, 0);
        switch (dockPhase) {
            case APPROACH -> {
                Vec3 v = nav.steer(above, profile().maxSpeed() * 0.85, CRUISE_CLEARANCE);
                // 0.09 is within 0.3 blocks of the point above the pad.
                if (position().distanceToSqr(above) < 0.09) dockPhase = DockPhase.OPENING;
                return v;
            }
            case OPENING -> {
                dock.requestOpen();
                // The descent starts only when the lid is open and the yaw is within 1° of the
                // dock's facing.
                if (turnToYaw(dock.facingYaw(), 6.0f) < 1.0f && dock.isLidOpen()) {
                    dockPhase = DockPhase.DESCEND;
                    // Physics goes off before the descent so the drone can pass through the dock
                    // frame.
                    this.noPhysics = true;     // pass through the dock frame
                }
                // Hold position above the pad
                return above.subtract(position()).scale(0.3);
            }
            case DESCEND -> {
                dock.requestOpen();
                turnToYaw(dock.facingYaw(), 6.0f);
                Vec3 to = pad.subtract(position());
                // 0.0004 is a 2 cm distance squared.
                if (to.lengthSqr() < 0.0004) {     // 2 cm
                    seatInDock(dock);
                    return Vec3.ZERO;
                }
                // Capped descent speed
                double sp = Math.min(0.07, to.length());
                return to.normalize().scale(sp);
            }
            default -> {
                dockPhase = DockPhase.APPROACH;
                return Vec3.ZERO;
            }
        }
    }

    private void seatInDock(DroneDockBlockEntity dock) {
        Vec3 pad = dock.padPos();
        this.snapTo(pad.x, pad.y, pad.z, dock.facingYaw(), 0);
        this.setDeltaMovement(Vec3.ZERO);
        this.noPhysics = true;
        dock.seat(getUUID());
        // With the status DOCKED, releaseDock keeps dockPos, so the drone still knows its dock.
        setStatus(DroneStatus.DOCKED);
        dockPhase = DockPhase.NONE;
        seatedTicks = 0;
        setDroneFlag(FLAG_AUTOPILOT, false);
        setDroneFlag(FLAG_LOW_BATTERY, false);
        autoReturnSuppressedAbove = -1;
        // A piloted drone stays PILOTED; only unpiloted drones notify the owner.
        boolean piloted = DroneLink.getPilot(this) != null;
        setTask(piloted ? DroneTask.PILOTED : DroneTask.IDLE);
        playSound(ModSounds.ROTOR_SPIN_DOWN, 0.9f, 1.0f);
        if (!piloted) DroneLink.notify(this,
                Component.translatable("message.drones.docked", getName()), false);
        syncRecord();
    }

    /** Rearming flag, set by the dock. */
    public void setRearming(boolean rearming) { setDroneFlag(FLAG_REARMING, rearming); }

    // --- Undock ----------------------------------------------------------------------------

    public boolean isUndocking() { return dockPhase == DockPhase.UNDOCK; }

    /** Start leaving the dock. Without a dock the drone simply becomes LANDED in place. */
    private void beginUndock() {
        DroneDockBlockEntity dock = dock();
        if (dock == null) {
            // With no dock to leave, the drone just becomes LANDED with physics back on, and no
            // undock phase starts.
            setStatus(DroneStatus.LANDED);
            this.noPhysics = false;
            return;
        }
        dockPhase = DockPhase.UNDOCK;
        undockTicks = 0;
        // The grace period covers the climb out, which is likely to touch other drones at the
        // dock.
        crashGrace = CRASH_GRACE_TICKS;
        dock.requestOpen();
        dock.abortService(this);
        setDroneFlag(FLAG_AUTOPILOT, true);
        playSound(ModSounds.ROTOR_SPIN_UP, 1.0f, 1.0f);
    }

    /**
     * Wait for the lid, then climb straight up until clear of the dock (or 120 ticks pass), then
     * release the dock and start flying, holding just above.
     */
    private Vec3 tickUndock() {
        if (dockPhase != DockPhase.UNDOCK) beginUndock();
        DroneDockBlockEntity dock = dock();
        if (dock != null) {
            dock.requestOpen();
            // While the lid is closed the drone waits, and undockTicks does not count.
            if (!dock.isLidOpen()) return Vec3.ZERO;
        }
        undockTicks++;
        // 1.15 blocks above the dock block clears the frame. Without a dock position the current
        // height already counts as clear.
        double clearY = dockPos != null ? dockPos.getY() + 1.15 : getY();
        // 120 ticks caps the climb at six seconds if the clearance height is never reached.
        if (getY() >= clearY || undockTicks > 120) {
            releaseDock();
            this.noPhysics = false;
            dockPhase = DockPhase.NONE;
            setStatus(DroneStatus.FLYING);
            setDroneFlag(FLAG_AUTOPILOT, false);
            holdPos = position().add(0, 1.0, 0);
            return new Vec3(0, 0.10, 0);
        }
        return new Vec3(0, 0.08, 0);
    }

    private void releaseDock() {
        DroneDockBlockEntity dock = dock();
        if (dock != null) dock.release(getUUID());
        // Keep dockPos while docked so the drone still knows its dock after a reload.
        if (getStatus() != DroneStatus.DOCKED) dockPos = null;
    }

    private void beginLanding(DroneTask task, Vec3 near) {
        releaseDock();
        dockPhase = DockPhase.NONE;
        setTask(task);
        setDroneFlag(FLAG_AUTOPILOT, DroneLink.getPilot(this) != null);
        landingSite = null;
        // landingRetry set to 0 makes the first tick search for a site at once.
        landingRetry = 0;
        landingDescent = false;
        holdPos = near;
        nav.reset();
    }

    /**
     * Find a landing site near the anchor, fly above it, then descend. RETURN_HOME anchors just in
     * front of the owner and avoids landing on them; without the owner here it becomes LAND.
     */
    private Vec3 tickLanding() {
        ServerLevel world = (ServerLevel) level();
        Vec3 anchor = holdPos == null ? position() : holdPos;
        Vec3 avoid = null;

        if (getTask() == DroneTask.RETURN_HOME) {
            ServerPlayer owner = getOwnerUuid() == null ? null
                    : world.getServer().getPlayerList().getPlayer(getOwnerUuid());
            if (owner != null && owner.level() == world) {
                Vec3 look = owner.getLookAngle();
                Vec3 flat = new Vec3(look.x, 0.0, look.z);
                // If the owner looks straight up or down there is no horizontal facing, so +Z is
                // used.
                flat = flat.lengthSqr() < 0.0001 ? new Vec3(0.0, 0.0, 1.0) : flat.normalize();
                anchor = owner.position().add(flat.scale(2.5));
                avoid = owner.position();
                // Re-pick the site when the owner has moved away from it, unless already descending.
                if (!landingDescent && landingSite != null && landingSite.distanceToSqr(anchor) > 3.0 * 3.0) landingSite = null;
            } else {
                setTask(DroneTask.LAND);    // owner not here → land in place
            }
        }

        // (Re)select a site if there is none, or once a second if the current one became unsafe.
        if (landingSite == null || (tickCount % 20 == 0 && !LandingSiteFinder.stillSafe(world, landingSite))) {
            // A failed search waits about 20 ticks before the next one, so the finder is not run
            // every tick.
            if (landingRetry-- <= 0) {
                landingSite = LandingSiteFinder.find(world, anchor, 10, avoid, 1.6);
                landingRetry = 20;
                landingDescent = false;
            }
            if (landingSite == null) {
                // No site: wait above the anchor
                return nav.steer(anchor.add(0, 4, 0), profile().maxSpeed() * 0.8, CRUISE_CLEARANCE);
            }
        }

        Vec3 above = landingSite.add(0, 2.5, 0);
        if (!landingDescent) {
            Vec3 v = nav.steer(above, profile().maxSpeed() * 0.9, CRUISE_CLEARANCE);
            double h = Math.hypot(above.x - getX(), above.z - getZ());
            // Start descending only once right above the site.
            if (h < 0.35 && Math.abs(above.y - getY()) < 0.8) landingDescent = true;
            return v;
        }
        if (onGround()) {
            touchDown();
            return Vec3.ZERO;
        }
        // Descend onto the site, slower for the last block.
        double cx = (landingSite.x - getX()) * 0.2, cz = (landingSite.z - getZ()) * 0.2;
        // 0.12 blocks per tick down, halved for the last block. The 0.2 factor pulls the drone
        // sideways onto the site.
        double vy = getY() - landingSite.y > 1.0 ? -0.12 : -0.06;
        return new Vec3(cx, vy, cz);
    }

    /** Whether the drone is sitting on a surface: on ground, or within a hair above a collision. */
    private boolean restingOnGround() {
        if (onGround()) return true;
        AABB b = getBoundingBox();
        // A 0.04-block slab under the box, inset by 0.01 so that a wall beside the drone does not
        // count as ground.
        AABB under = new AABB(b.minX + 0.01, b.minY - 0.04, b.minZ + 0.01,
                b.maxX - 0.01, b.minY, b.maxZ - 0.01);
        return !level().noCollision(this, under);
    }

    /** Land: rotors stop; a piloted drone stays PILOTED, everything else goes IDLE. */
    private void touchDown() {
        setStatus(DroneStatus.LANDED);
        this.setDeltaMovement(Vec3.ZERO);
        // The task is captured before it changes, so autopilotLanded fires only for drones that
        // were on a landing run.
        DroneTask task = getTask();
        // A landing with a pilot linked still ends IDLE unless the task was PILOTED.
        boolean piloted = DroneLink.getPilot(this) != null
                && task == DroneTask.PILOTED;
        setTask(piloted ? DroneTask.PILOTED : DroneTask.IDLE);
        setDroneFlag(FLAG_LOW_BATTERY, false);
        setDroneFlag(FLAG_AUTOPILOT, false);
        landingSite = null;
        playSound(ModSounds.ROTOR_SPIN_DOWN, 1.0f, 1.0f);
        syncRecord();
        if (task == DroneTask.RETURN_HOME || task == DroneTask.LAND)
            DroneLink.autopilotLanded(this);
    }

    /** Start flying, if the battery has charge. */
    private void takeOff() {
        if (battery.isEmpty() || getCharge() <= 0) return;
        setStatus(DroneStatus.FLYING);
        crashGrace = CRASH_GRACE_TICKS;
        playSound(ModSounds.ROTOR_SPIN_UP, 1.0f, 1.0f);
        // An existing hold point is kept for other tasks. HOLD always re-anchors 2 blocks above
        // the takeoff spot.
        if (holdPos == null || getTask() == DroneTask.HOLD)
            holdPos = position().add(0, 2, 0);
    }

    /** "Stay here": the drone holds its current position. Clears any pending sentry resume. */
    public void commandHold() {
        resumeSentryAt = null;
        hold();
    }

    private void hold() {
        wingDown = false;
        releaseDockReservationIfRunning();
        setDroneFlag(FLAG_AUTOPILOT, false);
        // Hold in the air; a drone on the ground just idles.
        if (getStatus() == DroneStatus.FLYING) {
            holdPos = position();
            setTask(DroneTask.HOLD);
        } else {
            setTask(DroneTask.IDLE);
        }
        nav.reset();
    }

    /** "Take up sentry" where the drone is — or 3 blocks above it when not flying. */
    public void commandSentry() {
        // A grounded drone's post is 3 blocks up, so it does not guard from the ground.
        commandSentryAt(getStatus() == DroneStatus.FLYING ? position() : position().add(0, 3, 0));
    }

    /** Guard the given post. */
    public void commandSentryAt(Vec3 post) {
        releaseDockReservationIfRunning();
        setDroneFlag(FLAG_AUTOPILOT, false);
        resumeSentryAt = null;
        sentryPost = post;
        target = null;
        vantage = null;
        nav.reset();
        setTask(DroneTask.SENTRY);
    }

    /** Fly to the owner and land next to them. */
    public void commandReturnHome() {
        resumeSentryAt = null;
        beginLanding(DroneTask.RETURN_HOME, position());
    }

    /** Swarm: send this wingman to a dock, or land it near {@code near} when there is none. */
    public void assignWingDock(Vec3 near) {
        // A second swarm order while already heading to a dock, or seated there, is ignored.
        if (isWingDocking()) return;                        // already on its way
        if (!(level() instanceof ServerLevel world) || getOwnerUuid() == null) return;
        DroneDockBlockEntity dock = findDock(world, getOwnerUuid());
        if (dock == null) { assignWingLanding(near); return; }
        wingDown = false;
        startDockRun(dock, false);
        // This is set after startDockRun, whose setTask(RETURN_TO_DOCK) leaves the flag alone.
        wingDocking = true;
    }

    public boolean isWingDocking() {
        DroneTask task = getTask();
        return wingDocking && (task == DroneTask.RETURN_TO_DOCK
                || (task == DroneTask.IDLE && getStatus() == DroneStatus.DOCKED));
    }

    /** Send the drone to the nearest accepting dock. @return false when there is none. */
    public boolean commandReturnToDock() {
        if (!(level() instanceof ServerLevel world) || getOwnerUuid() == null) return false;
        DroneDockBlockEntity dock = findDock(world, getOwnerUuid());
        if (dock == null) return false;
        resumeSentryAt = null;
        wingDown = false;
        setDroneFlag(FLAG_LOW_BATTERY, false);
        startDockRun(dock, false);
        return true;
    }

    /** Land where the drone is. */
    public void commandLand() {
        resumeSentryAt = null;
        beginLanding(DroneTask.LAND, position());
    }

    /** Join the owner's swarm as a wingman. */
    public void commandWingman() {
        resumeSentryAt = null;
        releaseDockReservationIfRunning();
        setDroneFlag(FLAG_AUTOPILOT, false);
        nav.reset();
        setTask(DroneTask.WINGMAN);
    }

    /** Also engage passive mobs. */
    public void setTargetPassives(boolean on) {
        setDroneFlag(FLAG_TARGET_PASSIVES, on);
        // Turning it off drops a target that is no longer valid.
        if (!on && target != null && !TargetSelector.isTarget(this, target)) setTarget(null);
    }

    /** Toggle engaging targets on its own. */
    public void setAutoTarget(boolean on) {
        setDroneFlag(FLAG_AUTO_TARGET, on);
        // TARGET_ID is cleared directly, without going through setTarget.
        if (!on) { target = null; entityData.set(TARGET_ID, -1); }
    }

    /** Drop the dock reservation if the drone is on a dock run. */
    private void releaseDockReservationIfRunning() {
        if (getTask() == DroneTask.RETURN_TO_DOCK) {
            releaseDock();
            dockPhase = DockPhase.NONE;
        }
    }

    /** A pilot takes control. A drone on a dock run keeps going under autopilot. */
    public void beginPiloting() {
        // A dock run started before the link keeps its task. Its autopilot flag now says a pilot
        // is watching.
        if (getTask() != DroneTask.RETURN_TO_DOCK) {
            releaseDockReservationIfRunning();
            setTask(DroneTask.PILOTED);
            setDroneFlag(FLAG_AUTOPILOT, false);
        } else {
            setDroneFlag(FLAG_AUTOPILOT, true);
        }
        setDroneFlag(FLAG_LINKED, true);
        inputAge = 0;
        // Stick input is zeroed so that a stale input does not move the drone before the first
        // packet.
        inVertical = inStrafe = inForward = 0;
        inTrigger = false;
        // A piloted drone is taken out of any swarm plan.
        SwarmCoordinator.forget(this);
    }

    /** The pilot let go. */
    public void endPiloting() {
        setDroneFlag(FLAG_LINKED, false);
        setDroneFlag(FLAG_SWARM_LEADER, false);
        inTrigger = false;
        // A hand-flown drone becomes HOLD in the air or IDLE on the ground. Autopilot landings
        // keep their task.
        if (getTask() == DroneTask.PILOTED) hold();   // hands off → hold
        else if (getTask() == DroneTask.RETURN_TO_DOCK) {
            // The dock run continues without a pilot.
            setDroneFlag(FLAG_AUTOPILOT, false);
        }
    }

    public void setLinkedFlag(boolean linked) { setDroneFlag(FLAG_LINKED, linked); }

    public void setSwarmLeaderFlag(boolean leader) { setDroneFlag(FLAG_SWARM_LEADER, leader); }

    // --- Pilot input (server-authoritative) ------------------------------------------------

    /**
     * Apply a pilot packet: store the stick input, adopt the pilot's yaw/pitch, and move toward the
     * reported position, limited to a plausible step and to loaded chunks. Jump cancels an autopilot
     * run or undocks; climbing input takes off a landed drone. Returns the server position when the
     * client must be corrected, otherwise {@code null}.
     */
    @Nullable
    public Vec3 applyPilotState(ServerPlayer pilot, Vec3 pos, float yaw, float pitch, float forward, float strafe,
                                float vertical, boolean trigger, boolean jumpPressed) {
        // Input is clamped to −1..1 so a crafted packet cannot exceed the stick range.
        this.inForward = net.minecraft.util.Mth.clamp(forward, -1, 1);
        this.inStrafe = net.minecraft.util.Mth.clamp(strafe, -1, 1);
        this.inVertical = net.minecraft.util.Mth.clamp(vertical, -1, 1);
        this.inTrigger = trigger;
        this.inputAge = 0;
        // Yaw and pitch come from the pilot only when hand-flying and not docked. Autopilot and
        // the dock control the heading otherwise.
        if (getTask() == DroneTask.PILOTED && !isUnderAutopilot()
                && getStatus() != DroneStatus.DOCKED) {
            setYRot(yaw);
            setXRot(net.minecraft.util.Mth.clamp(pitch, -89.9f, 89.9f));
        }

        DroneTask current = getTask();
        if (jumpPressed && (current == DroneTask.RETURN_TO_DOCK
                || current == DroneTask.RETURN_HOME || current == DroneTask.LAND)) {
            cancelAutopilot();
            return null;
        }
        if (getTask() != DroneTask.PILOTED) return null;
        DroneStatus status = getStatus();
        if (status == DroneStatus.DOCKED) {
            // A jump undocks only after 20 seated ticks, and only if no undock is already running.
            if (jumpPressed && seatedTicks > 20 && dockPhase != DockPhase.UNDOCK) {
                resumeSentryAt = null;
                beginUndock();
            }
            return null;
        }
        if (status == DroneStatus.LANDED) {
            // 0.5 is a deliberate up-stick. Takeoff needs a charged battery.
            if (inVertical > 0.5f && hasBattery() && getCharge() > 0) takeOff();
            return null;
        }
        if (status != DroneStatus.FLYING) return null;

        if (getTask() != DroneTask.PILOTED) return null;
        // Limit the step to a plausible distance.
        Vec3 delta = pos.subtract(position());
        // Example with maxSpeed 0.5: a single packet moves the drone at most 1.15 blocks.
        double max = profile().maxSpeed() * 1.6 + 0.35;
        boolean clamped = false;
        if (delta.length() > max) { delta = delta.normalize().scale(max); clamped = true; }

        ServerLevel world = (ServerLevel) level();
        ChunkPos dest = ChunkPos.containing(BlockPos.containing(getX() + delta.x, getY(), getZ() + delta.z));
        DroneChunkLoading.keep(world, dest);
        if (!dest.equals(chunkPosition()) && !DroneChunkLoading.isReady(world, dest)) {
            // Destination chunk not ready — hold the horizontal move, keep altitude.
            delta = new Vec3(0, delta.y, 0);
            clamped = true;
        }
        move(net.minecraft.world.entity.MoverType.SELF, delta);
        // Storing the step as velocity lets the crash checks see the pilot's speed.
        setDeltaMovement(delta);
        // Updates chunk tracking for the pilot as the drone moves.
        world.getChunkSource().move(pilot);   // update chunk tracking for the pilot

        // Correct the client when its position was clamped or ended up too far off.
        if (clamped || position().distanceToSqr(pos) > 0.5 * 0.5) return position();
        return null;
    }

    /** Cap-limited yaw turn toward {@code yaw}; returns the remaining heading error (deg). */
    private float turnToYaw(float yaw, float maxStep) {
        // wrapDegrees turns the short way. Example: from 170° toward −170° the error is +20°, so
        // one step of at most 6° goes to 176°.
        float d = net.minecraft.util.Mth.wrapDegrees(yaw - getYRot());
        setYRot(getYRot() + net.minecraft.util.Mth.clamp(d, -maxStep, maxStep));
        return Math.abs(net.minecraft.util.Mth.wrapDegrees(yaw - getYRot()));
    }

    // --- Weapon aiming ---------------------------------------------------------------------

    /** Cap-limited turn toward {@code point}; returns the aim error after turning. */
    public float turnToward(Vec3 point, float maxStep, boolean pitchToo) {
        Vec3 from = getMuzzlePos();
        Vec3 d = point.subtract(from);
        double h = Math.sqrt(d.x * d.x + d.z * d.z);
        // 57.2957763671875 is 180/π as a float. The −90 shifts atan2 to Minecraft yaw, where 0
        // faces +Z.
        float wantYaw = (float) (net.minecraft.util.Mth.atan2(d.z, d.x) * 57.2957763671875) - 90.0f;
        // Minecraft pitch is negative when looking up, hence the minus.
        float wantPitch = (float) -(net.minecraft.util.Mth.atan2(d.y, h) * 57.2957763671875);
        float dy = net.minecraft.util.Mth.wrapDegrees(wantYaw - getYRot());
        float dp = wantPitch - getXRot();
        setYRot(getYRot() + net.minecraft.util.Mth.clamp(dy, -maxStep, maxStep));
        if (pitchToo) {
            setXRot(net.minecraft.util.Mth.clamp(getXRot() + net.minecraft.util.Mth.clamp(dp, -maxStep, maxStep), -89.0f, 89.0f));
        }
        // The error returned is the larger of the yaw and pitch errors left after this turn. Pitch
        // counts only when it was turned.
        return Math.max(Math.abs(net.minecraft.util.Mth.wrapDegrees(wantYaw - getYRot())),
                pitchToo ? Math.abs(wantPitch - getXRot()) : 0.0f);
    }

    /** Angle (deg) between the drone's look direction and the direction from the muzzle to {@code point}. */
    public float aimError(Vec3 point) {
        Vec3 look = getLookAngle();
        Vec3 to = point.subtract(getMuzzlePos()).normalize();
        // The dot product is clamped because rounding can push it just past ±1, and acos would
        // return NaN.
        double dot = net.minecraft.util.Mth.clamp(look.dot(to), -1.0, 1.0);
        return (float) Math.toDegrees(Math.acos(dot));
    }

    // --- Auto-target -----------------------------------------------------------------------

    @Nullable
    public LivingEntity getCurrentTarget() {
        return target != null && target.isAlive() && !target.isRemoved() ? target : null;
    }

    private void setTarget(@Nullable LivingEntity t) {
        target = t;
        entityData.set(TARGET_ID, t == null ? -1 : t.getId());
        if (t != null && level() instanceof ServerLevel sw) TargetClaims.claim(sw, t, getUUID());
    }

    /**
     * Keep or (re)pick a target within {@code range}; a target out of sight for more than 30
     * ticks is dropped. Returns whether a target is locked.
     */
    private boolean refreshTarget(double range) {
        LivingEntity cur = getCurrentTarget();
        if (cur != null) {
            boolean visible = TargetSelector.isTarget(this, cur)
                    && cur.distanceToSqr(this) < range * range * 1.2
                    && TargetSelector.aimPoint(this, getMuzzlePos(), cur) != null;
            targetLostTicks = visible ? 0 : targetLostTicks + 1;
            // More than 30 ticks lost drops the target, and the search below runs in the same
            // tick.
            if (targetLostTicks > 30) cur = null;
        }
        if (--retargetTimer <= 0 || cur == null) {
            // The target is re-picked every 6 ticks even while locked. The current one is passed
            // to the search.
            retargetTimer = 6;
            TargetSelector.Pick pick = TargetSelector.find(this, getMuzzlePos(), range, cur);
            if (pick != null) { cur = pick.target(); targetLostTicks = 0; }
        }
        // setTarget runs every tick, so a kept target is claimed again each tick.
        setTarget(cur);
        return cur != null;
    }

    /** Auto-target for piloted drones: track a target whenever auto-target is on. */
    private void tickAutoTarget() {
        if (!isAutoTargetEnabled() || !hasWeapon()) {
            if (target != null) setTarget(null);
            return;
        }
        refreshTarget(AUTO_TARGET_RANGE);
    }

    /** Whether a piloted drone's auto-target is lined up and in range to fire. */
    private boolean autoTargetWantsFire() {
        LivingEntity t = getCurrentTarget();
        if (!isAutoTargetEnabled() || t == null || !canFire()) return false;
        Vec3 aim = TargetSelector.aimPoint(this, getMuzzlePos(), t);
        // A piloted drone fires automatically within 5°, a wider cone than the 3.5° used by sentry
        // and wingman.
        return aim != null && aimError(aim) < 5.0f
                && aim.distanceTo(getMuzzlePos()) <= getWeaponRange();
    }

    // --- Sentry controller (server) --------------------------------------------------------

    /** One-tick output of a controller: where to fly, and whether to fire. */
    private record SentryOrder(Vec3 velocity, boolean fire) {}

    private SentryOrder tickSentry() {
        Vec3 post = sentryPost == null ? position() : sentryPost;
        boolean engaged = hasWeapon() && canFire() && refreshTarget(SENTRY_RANGE);

        if (!engaged) {
            if (hasWeapon() && !canFire()) setTarget(null);   // can't shoot: drop the lock
            // Re-pick a vantage every 2 seconds and slowly scan around.
            vantage = (tickCount % 40 == 0) ? findVantage(post) : vantage;
            Vec3 goal = vantage != null ? vantage : post;
            setYRot(getYRot() + 1.2f);
            setXRot(net.minecraft.util.Mth.lerp(0.1f, getXRot(), 12.0f));
            return new SentryOrder(nav.steer(goal, profile().maxSpeed() * 0.6, 0), false);
        }

        vantage = null;
        LivingEntity t = getCurrentTarget();
        Vec3 aim = TargetSelector.aimPoint(this, getMuzzlePos(), t);

        // Stay above a close target unless it's a tall hostile.
        Vec3 goal = post;
        // Within 6 blocks (36 squared) the drone climbs to 2.5 above the target's top. Hostiles
        // taller than 2.5 blocks are exempt.
        if (t != null && !(t instanceof Enemy && t.getBbHeight() > 2.5)) {
            double minY = t.getY() + t.getBbHeight() + 2.5;
            if (t.distanceToSqr(this) < 36.0 && getY() < minY) {
                goal = new Vec3(getX(), minY, getZ());
            }
        }
        Vec3 v = nav.steer(goal, profile().maxSpeed() * 0.6, 0);

        if (aim == null) return new SentryOrder(v, false);   // no aim point: never fire blind
        float err = turnToward(aim, AUTONOMOUS_TURN_RATE, true);
        boolean fire = err < FIRE_CONE_DEG
                && aim.distanceTo(getMuzzlePos()) <= getWeaponRange() && lineOfFireClear(aim, t);
        return new SentryOrder(v, fire);
    }

    /**
     * A free spot near the post from which the muzzle can aim at the nearest target within sentry
     * range. Null = no target or no such spot.
     */
    @Nullable
    private Vec3 findVantage(Vec3 post) {
        ServerLevel world = (ServerLevel) level();
        LivingEntity nearest = world.getNearestEntity(LivingEntity.class, TargetingConditions.forNonCombat()
                .selector((e, lvl) -> TargetSelector.isTarget(this, e)), null, post.x, post.y, post.z, new AABB(post, post).inflate(SENTRY_RANGE));
        if (nearest == null) return null;
        Vec3 muzzleOffset = getMuzzlePos().subtract(position());   // where the gun sits relative to the body
        for (int i = 0; i < 16; i++) {
            // 16 candidates 22.5° apart, with radius cycling 3, 5.5, 8 and height cycling 0, 1.5,
            // 3, 4.5. Example: i = 11 has r 8 and height 4.5, about 9.18 from the post, so the
            // leash always rejects it.
            double a = i * (Math.PI / 8.0), r = 3.0 + (i % 3) * 2.5, up = (i % 4) * 1.5;
            Vec3 cand = post.add(Math.cos(a) * r, up, Math.sin(a) * r);
            if (cand.distanceTo(post) > SENTRY_LEASH) continue;
            if (!world.noCollision(this, getBoundingBox().move(cand.subtract(position())))) continue;
            Vec3 muzzleAtCand = cand.add(muzzleOffset);
            // The first candidate with an aim point wins, not the best one.
            if (TargetSelector.aimPoint(this, muzzleAtCand, nearest) != null) return cand;
        }
        return null;
    }

    /**
     * Whether no non-friendly drone or player other than {@code target} is in the line of fire
     * from the muzzle to {@code aim}.
     */
    public boolean lineOfFireClear(Vec3 aim, @Nullable Entity target) {
        Vec3 from = getMuzzlePos();
        AABB sweep = new AABB(from, aim).inflate(1.0);
        // Only non-friendly drones and players block the shot. Mobs other than the target never
        // do.
        for (Entity e : level().getEntities(this, sweep, candidate -> candidate != target && !isFriendly(candidate)
                && (candidate instanceof AbstractDroneEntity || candidate instanceof Player))) {
            // Each blocker's box is grown by 0.3 so that near misses also hold fire.
            if (e.getBoundingBox().inflate(0.3).clip(from, aim).isPresent()) return false;
        }
        return true;
    }

    // --- Swarm wingman (server; slots from SwarmCoordinator) ------------------------------

    /** Formation slot, target and facing from the swarm plan. */
    public void assignWing(Vec3 slot, @Nullable LivingEntity shootAt, float faceYaw) {
        if (wingDown) { wingDown = false; landingSite = null; }   // flying again
        wingSlot = slot;
        wingTarget = shootAt;
        wingYaw = faceYaw;
    }

    /** Land near {@code near}. */
    public void assignWingLanding(Vec3 near) {
        if (!wingDown) {
            wingDown = true;
            landingSite = null;
            landingRetry = 0;
            landingDescent = false;
            setTarget(null);
        }
        wingSlot = near;
        wingTarget = null;
    }

    private SentryOrder tickWingman() {
        // Without a slot from the swarm plan, a wingman brakes to a hover.
        if (wingSlot == null) return new SentryOrder(Vec3.ZERO, false);
        if (wingDown) return new SentryOrder(tickWingLanding(), false);

        Vec3 v = nav.steer(wingSlot, profile().maxSpeed(), 0);
        LivingEntity t = wingTarget != null && wingTarget.isAlive() ? wingTarget : null;
        if (t == null) {            // no target: turn to the formation facing, nose level
            setTarget(null);
            // The drone turns at most 8° per tick toward the formation facing, with the nose
            // easing to 5° down.
            setYRot(getYRot() + net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.wrapDegrees(wingYaw - getYRot()), -8f, 8f));
            setXRot(net.minecraft.util.Mth.lerp(0.15f, getXRot(), 5.0f));
            return new SentryOrder(v, false);
        }

        setTarget(t);
        Vec3 aim = TargetSelector.aimPoint(this, getMuzzlePos(), t);
        // Without an aim point the drone turns toward the target's middle but never fires.
        if (aim == null) { turnToward(t.position().add(0, t.getBbHeight() * 0.5, 0), AUTONOMOUS_TURN_RATE, true); return new SentryOrder(v, false); }
        float err = turnToward(aim, AUTONOMOUS_TURN_RATE, true);
        boolean fire = canFire() && err < FIRE_CONE_DEG && aim.distanceTo(getMuzzlePos()) <= getWeaponRange()
                && lineOfFireClear(aim, t);
        return new SentryOrder(v, fire);
    }

    private Vec3 tickWingLanding() {
        ServerLevel world = (ServerLevel) level();
        if (landingSite == null || (tickCount % 20 == 0 && !LandingSiteFinder.stillSafe(world, landingSite))) {
            if (landingRetry-- <= 0) {
                // The site search stays within 6 blocks of the slot.
                landingSite = LandingSiteFinder.find(world, wingSlot, 6, null, 1.6);
                landingRetry = 20;
                landingDescent = false;
            }
            // No site: wait at the slot.
            if (landingSite == null) return nav.steer(wingSlot, profile().maxSpeed() * 0.8, CRUISE_CLEARANCE);
        }
        Vec3 above = landingSite.add(0, 2.5, 0);
        if (!landingDescent) {
            Vec3 v = nav.steer(above, profile().maxSpeed() * 0.9, CRUISE_CLEARANCE);
            if (Math.hypot(above.x - getX(), above.z - getZ()) < 0.35
                    && Math.abs(above.y - getY()) < 0.8) landingDescent = true;
            return v;
        }
        // Landed: the task stays WINGMAN so the drone can take off again.
        if (onGround()) {
            // The task stays WINGMAN with wingDown set. serverMovement then keeps it on the ground
            // until assignWing lifts wingDown.
            setStatus(DroneStatus.LANDED);
            this.setDeltaMovement(Vec3.ZERO);
            landingSite = null;
            playSound(ModSounds.ROTOR_SPIN_DOWN, 1.0f, 1.0f);
            syncRecord();
            return Vec3.ZERO;
        }
        double cx = (landingSite.x - getX()) * 0.2, cz = (landingSite.z - getZ()) * 0.2;
        return new Vec3(cx, getY() - landingSite.y > 1.0 ? -0.12 : -0.06, cz);
    }

    public void syncRecord() {
        // Only owned drones have a registry record.
        if (level() instanceof ServerLevel world && getOwnerUuid() != null && !isRemoved()) {
            DroneRegistry.get(world.getServer()).update(this);
        }
    }

    /** Add an instantaneous impulse to the velocity. */
    public void addImpulse(Vec3 impulse) {
        // Only the velocity is changed. The next step moves the drone with it.
        this.setDeltaMovement(this.getDeltaMovement().add(impulse));
    }

    private static void writeVec(ValueOutput nbt, String key, Vec3 v) {
        ValueOutput c = nbt.child(key);
        c.putDouble("X", v.x);
        c.putDouble("Y", v.y);
        c.putDouble("Z", v.z);
    }

    @Nullable
    private static Vec3 readVec(ValueInput nbt, String key) {
        // An absent child gives null. Missing axes inside a present child read as 0.
        return nbt.child(key).map(c -> new Vec3(
                c.getDoubleOr("X", 0), c.getDoubleOr("Y", 0), c.getDoubleOr("Z", 0))).orElse(null);
    }

    private static <E extends Enum<E>> E parse(Class<E> type, String name, E fallback) {
        // Missing or unknown names, including the empty default, fall back rather than throw.
        try { return Enum.valueOf(type, name); } catch (IllegalArgumentException e) { return fallback; }
    }

    public boolean isTriggerHeld() {
        return inTrigger;
    }
}
