// Stand-in for Minecraft's Entity (the game is not available here): position, motion, collision, synched data and saving.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.VecDeltaCodec;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

public abstract class Entity implements EntityAccess {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final Direction[] HORIZONTALS = {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST};

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private AABB bb;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    public int tickCount;
    public boolean noPhysics;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean needsSync;
    public double fallDistance;
    private boolean onGround;
    private boolean noGravity;
    private boolean shiftKeyDown;
    private boolean wasTouchingWater;
    private boolean wasTouchingLava;
    private double waterHeight;
    private double lavaHeight;
    @Nullable private Component customName;
    @Nullable private RemovalReason removalReason;
    @Nullable private InterpolationHandler interpolation;
    private final VecDeltaCodec packetPositionCodec = new VecDeltaCodec();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = new UUID(random.nextLong(), random.nextLong());
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    protected void setLevel(Level level) {
        this.level = level;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public ProblemReporter.PathElement problemPath() {
        return new ProblemReporter.FieldPathElement("entity " + id);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public RandomSource getRandom() {
        return random;
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public int getBlockX() {
        return blockPosition.getX();
    }

    public int getBlockY() {
        return blockPosition.getY();
    }

    public int getBlockZ() {
        return blockPosition.getZ();
    }

    /** The position between last tick's and this tick's. */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()),
                Mth.lerp(partialTick, zo, getZ()));
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public ChunkPos chunkPosition() {
        return ChunkPos.containing(blockPosition);
    }

    public float getEyeHeight() {
        return type.eyeHeight();
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(position.x, getEyeY(), position.z);
    }

    public Vec3 getEyePosition(float partialTick) {
        // The partial tick is ignored here, while the game interpolates the eye position between
        // ticks.
        return getEyePosition();
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        blockPosition = BlockPos.containing(x, y, z);
        float w = getBbWidth() / 2.0F;
        bb = new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void snapTo(Vec3 pos) {
        snapTo(pos.x, pos.y, pos.z, getYRot(), getXRot());
    }

    public void snapTo(Vec3 pos, float yRot, float xRot) {
        snapTo(pos.x, pos.y, pos.z, yRot, xRot);
    }

    public void absSnapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(Mth.clamp(x, -3.0E7, 3.0E7), y, Mth.clamp(z, -3.0E7, 3.0E7));
        setYRot(yRot % 360.0F);
        setXRot(Mth.clamp(xRot, -90.0F, 90.0F) % 360.0F);
        setOldPosAndRot();
    }

    public void setOldPosAndRot() {
        xo = position.x;
        yo = position.y;
        zo = position.z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getViewYRot(float partialTick) {
        return Mth.lerp(partialTick, yRotO, yRot);
    }

    public float getViewXRot(float partialTick) {
        return Mth.lerp(partialTick, xRotO, xRot);
    }

    /** Mouse look: 0.15 degrees per unit, pitch kept within straight up and down. */
    public void turn(double dy, double dx) {
        float dPitch = (float) dx * 0.15F;
        float dYaw = (float) dy * 0.15F;
        setXRot(Mth.clamp(getXRot() + dPitch, -90.0F, 90.0F));
        setYRot(getYRot() + dYaw);
        xRotO = Mth.clamp(xRotO + dPitch, -90.0F, 90.0F);
        yRotO += dYaw;
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    public Vec3 getViewVector(float partialTick) {
        // Ignores partialTick, while the game uses the interpolated view rotations.
        return calculateViewVector(getXRot(), getYRot());
    }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * Mth.DEG_TO_RAD;
        float yaw = -yRot * Mth.DEG_TO_RAD;
        float cosYaw = Mth.cos(yaw);
        float sinYaw = Mth.sin(yaw);
        float cosPitch = Mth.cos(pitch);
        return new Vec3(sinYaw * cosPitch, -Mth.sin(pitch), cosYaw * cosPitch);
    }

    public Direction getHorizontalDirection() {
        return HORIZONTALS[Mth.floor(getYRot() / 90.0F + 0.5F) & 3];
    }

    public VecDeltaCodec getPositionCodec() {
        return packetPositionCodec;
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public float getBbWidth() {
        return type.width();
    }

    public float getBbHeight() {
        return type.height();
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 v) {
        deltaMovement = v;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    /** Moves by {@code movement}, clipped against block shapes and collidable entities one axis at a time (Y first). */
    public void move(MoverType type, Vec3 movement) {
        if (noPhysics) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            horizontalCollision = verticalCollision = onGround = false;
            return;
        }
        // No step-up here: the game lifts the entity over ledges up to its step height, and this
        // stub never does.
        Vec3 moved = collide(movement);
        setPos(getX() + moved.x, getY() + moved.y, getZ() + moved.z);
        boolean xHit = Math.abs(movement.x - moved.x) > 1.0E-5;
        boolean zHit = Math.abs(movement.z - moved.z) > 1.0E-5;
        horizontalCollision = xHit || zHit;
        verticalCollision = movement.y != moved.y;
        boolean landed = verticalCollision && movement.y < 0.0;
        if (!level.isClientSide()) checkFallDamage(moved.y, landed);
        onGround = landed;
        if (horizontalCollision || verticalCollision) {
            Vec3 v = getDeltaMovement();
            setDeltaMovement(xHit ? 0.0 : v.x, verticalCollision ? 0.0 : v.y, zHit ? 0.0 : v.z);
        }
    }

    private Vec3 collide(Vec3 movement) {
        AABB box = getBoundingBox();
        AABB reach = box.expandTowards(movement);
        List<AABB> solids = new ArrayList<>();
        for (VoxelShape shape : level.getBlockCollisions(this, reach)) solids.addAll(shape.toAabbs());
        for (Entity e : level.getEntities(this, reach.inflate(1.0E-7))) {
            if (canCollideWith(e)) solids.add(e.getBoundingBox());
        }
        double dy = clip(solids, box, movement.y, 1);
        box = box.move(0, dy, 0);
        double dx;
        double dz;
        if (Math.abs(movement.x) < Math.abs(movement.z)) {
            dz = clip(solids, box, movement.z, 2);
            box = box.move(0, 0, dz);
            dx = clip(solids, box, movement.x, 0);
        } else {
            dx = clip(solids, box, movement.x, 0);
            box = box.move(dx, 0, 0);
            dz = clip(solids, box, movement.z, 2);
        }
        return new Vec3(dx, dy, dz);
    }

    /** How far {@code box} may travel by {@code d} along axis 0/1/2 (x/y/z) before touching a solid. */
    private static double clip(List<AABB> solids, AABB box, double d, int axis) {
        if (d == 0.0) return 0.0;
        double eps = 1.0E-7;
        for (AABB s : solids) {
            boolean overlapX = axis == 0 || (s.maxX > box.minX + eps && s.minX < box.maxX - eps);
            boolean overlapY = axis == 1 || (s.maxY > box.minY + eps && s.minY < box.maxY - eps);
            boolean overlapZ = axis == 2 || (s.maxZ > box.minZ + eps && s.minZ < box.maxZ - eps);
            if (!overlapX || !overlapY || !overlapZ) continue;
            double sMin = axis == 0 ? s.minX : axis == 1 ? s.minY : s.minZ;
            double sMax = axis == 0 ? s.maxX : axis == 1 ? s.maxY : s.maxZ;
            double bMin = axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ;
            double bMax = axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
            if (d > 0.0 && sMin >= bMax - eps) d = Math.min(d, sMin - bMax);
            else if (d < 0.0 && sMax <= bMin + eps) d = Math.max(d, sMax - bMin);
        }
        return d;
    }

    protected void checkFallDamage(double dy, boolean landed) {
        if (landed) {
            if (fallDistance > 0.0) causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            fallDistance = 0.0;
        } else if (dy < 0.0) {
            fallDistance -= dy;
        }
    }

    public void doCheckFallDamage(double dx, double dy, double dz, boolean onGround) {
        checkFallDamage(dy, onGround);
    }

    public boolean causeFallDamage(double fallDistance, float damageMultiplier, DamageSource source) {
        return false;
    }

    public boolean canCollideWith(Entity other) {
        // The game excludes only entities riding the same vehicle; here every passenger is
        // excluded, though isPassenger is always false.
        return other.canBeCollidedWith(this) && !isPassenger();
    }

    public boolean canBeCollidedWith(@Nullable Entity other) {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public void push(Entity entity) {
        double dx = entity.getX() - getX();
        double dz = entity.getZ() - getZ();
        double d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d < 0.01) return;
        d = Math.sqrt(d);
        dx = dx / d * Math.min(1.0, 1.0 / d) * 0.05;
        dz = dz / d * Math.min(1.0, 1.0 / d) * 0.05;
        // The game also skips pushing a vehicle and entities riding together, and ignores
        // noPhysics entities; this stub checks only isPushable.
        if (isPushable()) setDeltaMovement(getDeltaMovement().add(-dx, 0.0, -dz));
        if (entity.isPushable()) entity.setDeltaMovement(entity.getDeltaMovement().add(dx, 0.0, dz));
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(getDeltaMovement().add(x, y, z));
    }

    public boolean isPickable() {
        return false;
    }

    public boolean canBeHitByProjectile() {
        return isPickable();
    }

    public boolean isPassenger() {
        return false;
    }

    public boolean isVehicle() {
        return false;
    }

    public boolean touchingUnloadedChunk() {
        AABB b = getBoundingBox().inflate(1.0);
        return !level.hasChunksAt(BlockPos.containing(b.minX, b.minY, b.minZ), BlockPos.containing(b.maxX, b.maxY, b.maxZ));
    }

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        // The game's baseTick also handles fire, portals and freezing, none of which runs here.
        setOldPosAndRot();
        tickCount++;
        updateFluidState();
        if (getY() < level.getMinY() - 64) onBelowWorld();
    }

    protected void onBelowWorld() {
        discard();
    }

    private void updateFluidState() {
        boolean wasInWater = wasTouchingWater;
        waterHeight = fluidHeight(FluidTags.WATER);
        lavaHeight = fluidHeight(FluidTags.LAVA);
        wasTouchingWater = waterHeight > 0.0;
        wasTouchingLava = lavaHeight > 0.0;
        if (wasTouchingWater) {
            fallDistance = 0.0;
            if (!wasInWater) doWaterSplashEffect();
        }
    }

    private double fluidHeight(TagKey<Fluid> tag) {
        AABB b = getBoundingBox().inflate(-0.001);
        double height = 0.0;
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(b.minX, b.minY, b.minZ),
                BlockPos.containing(b.maxX, b.maxY, b.maxZ))) {
            FluidState fluid = level.getFluidState(p);
            if (fluid.isEmpty() || !fluid.is(tag)) continue;
            double top = p.getY() + fluid.getShape(level, p).max(Direction.Axis.Y);
            if (top >= b.minY) height = Math.max(height, top - b.minY);
        }
        return height;
    }

    public boolean isInWater() {
        return wasTouchingWater;
    }

    public boolean isInLava() {
        return wasTouchingLava;
    }

    public double getFluidHeight(TagKey<Fluid> tag) {
        return tag == FluidTags.LAVA ? lavaHeight : tag == FluidTags.WATER ? waterHeight : 0.0;
    }

    /** Whether the eyes are inside a block that collides and blocks the view (such as stone, not glass). */
    public boolean isInWall() {
        if (noPhysics) return false;
        Vec3 eyes = getEyePosition();
        BlockPos p = BlockPos.containing(eyes);
        BlockState state = level.getBlockState(p);
        return state.canOcclude() && state.getCollisionShape(level, p).move(p.getX(), p.getY(), p.getZ()).toAabbs().stream()
                .anyMatch(b -> b.contains(eyes.x, eyes.y, eyes.z));
    }

    protected void doWaterSplashEffect() {
        Vec3 v = getDeltaMovement();
        // The game also spawns bubble and splash particles; this stub only plays the sound.
        float speed = (float) Math.min(1.0, Math.sqrt(v.x * v.x * 0.2 + v.y * v.y + v.z * v.z * 0.2) * 0.2);
        playSound(speed < 0.25F ? getSwimSplashSound() : getSwimHighSpeedSplashSound(), speed, 1.0F);
    }

    protected SoundEvent getSwimSplashSound() {
        // The game returns a generic splash sound here; null makes playSound do nothing, so no
        // splash is ever heard.
        return null;
    }

    protected SoundEvent getSwimHighSpeedSplashSound() {
        return null;
    }

    protected void playSwimSound(float volume) {
        playSound(getSwimSplashSound(), volume, 1.0F);
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    @Nullable
    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public void remove(RemovalReason reason) {
        // The game also detaches riders and notifies the level's entity callback; here only the
        // first reason is recorded.
        if (removalReason == null) removalReason = reason;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill(ServerLevel level) {
        remove(RemovalReason.KILLED);
    }

    public enum RemovalReason {
        KILLED(true),
        DISCARDED(true),
        UNLOADED_WITH_PLAYER(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean shouldDestroy() {
            return destroy;
        }
    }

    public boolean isInvulnerable() {
        // Always false here; the game returns a flag set through setInvulnerable.
        return false;
    }

    public final boolean isInvulnerableToBase(DamageSource source) {
        // The game also lets bypasses_invulnerability sources through and makes fall-immune entity
        // types invulnerable to fall damage; neither check is made here.
        return isRemoved() || isInvulnerable() && !source.isCreativePlayer()
                || source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE) && getType().fireImmune();
    }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return isInvulnerableToBase(source);
    }

    public boolean ignoreExplosion(Explosion explosion) {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isAlliedTo(Entity other) {
        return false;
    }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        return InteractionResult.PASS;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        shiftKeyDown = down;
    }

    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    protected Component getTypeName() {
        return type.getDescription();
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public void setCustomName(@Nullable Component name) {
        customName = name;
    }

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        // The game skips silent entities; this stub has no silent flag and skips only a null
        // sound.
        if (sound != null) level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    public double distanceTo(Entity other) {
        return Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        return position.distanceToSqr(pos);
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(new Vec3(x, y, z));
    }

    public static double getViewScale() {
        return 1.0;
    }

    public boolean shouldRenderAtSqrDistance(double distance) {
        // The game scales this by the bounding box size; here the limit is always 64 blocks.
        double d = 64.0 * getViewScale();
        return distance < d * d;
    }

    public boolean canUsePortal(boolean ignorePassenger) {
        // Always false here, while the game allows any living entity that is not a passenger, or
        // any living one when ignorePassenger is true.
        return false;
    }

    @Nullable
    protected InterpolationHandler createInterpolationHandler() {
        return null;
    }

    @Nullable
    public InterpolationHandler getInterpolation() {
        if (interpolation == null) interpolation = createInterpolationHandler();
        return interpolation;
    }

    public void lerpMotion(Vec3 movement) {
        setDeltaMovement(movement);
    }
}
