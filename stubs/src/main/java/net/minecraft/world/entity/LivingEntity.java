// Stand-in for Minecraft's LivingEntity (the game is not available here): health, damage, death, effects, attributes, equipment and item use.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class LivingEntity extends Entity implements ItemOwner {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID =
            SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);

    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    /** Ticks left in which only damage above the last hit lands. */
    public int damageCooldownTime;
    /** Ticks left of the red hurt flash. */
    public int hurtTime;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    private float lastHurt;
    private int deathTime;
    private int airSupply = 300;
    @Nullable private LivingEntity lastHurtByMob;
    private ItemStack useItem = ItemStack.EMPTY;
    private int useItemRemaining;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        setHealth(getMaxHealth());
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return new AttributeSupplier.Builder();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HEALTH_ID, 1.0F);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putFloat("Health", getHealth());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        setHealth(input.getFloatOr("Health", getMaxHealth()));
    }

    public float getHealth() {
        return entityData.get(DATA_HEALTH_ID);
    }

    public void setHealth(float health) {
        entityData.set(DATA_HEALTH_ID, Math.max(0.0F, Math.min(health, getMaxHealth())));
    }

    public final float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public boolean isBaby() {
        return false;
    }

    public float getYHeadRot() {
        return yHeadRot;
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public boolean canBeAffected(MobEffectInstance effect) {
        // Every effect is accepted here, while the game refuses some effects for some entity
        // types.
        return true;
    }

    public boolean isAffectedByPotions() {
        return isAlive();
    }

    /** Adds the effect, or replaces a running one when the new amplifier is higher or, at the same amplifier, it lasts longer. */
    public boolean addEffect(MobEffectInstance effect) {
        if (!canBeAffected(effect)) return false;
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        // A weaker or shorter effect is dropped here, while the game keeps it as a hidden effect
        // that resumes when the stronger one ends.
        if (old != null && (effect.getAmplifier() < old.getAmplifier()
                || effect.getAmplifier() == old.getAmplifier() && effect.getDuration() <= old.getDuration())) {
            return false;
        }
        if (old != null) old.getEffect().value().removeAttributeModifiers(attributes);
        activeEffects.put(effect.getEffect(), effect);
        effect.getEffect().value().addAttributeModifiers(attributes, effect.getAmplifier());
        return true;
    }

    /** Sets the effect whatever runs already (the client taking the server's). */
    public void forceAddEffect(MobEffectInstance effect, @Nullable Entity source) {
        // The source is ignored and no attribute modifiers are applied here, while the game runs
        // the effect's added or updated handling.
        activeEffects.put(effect.getEffect(), effect);
    }

    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        // The effects' attribute modifiers stay in place here, while the game removes them with
        // the effects.
        activeEffects.clear();
        return any;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    private void tickEffects() {
        activeEffects.values().removeIf(e -> {
            if (e.tick()) return false;
            e.getEffect().value().removeAttributeModifiers(attributes);
            return true;
        });
    }

    public boolean attackable() {
        return true;
    }

    public boolean canBreatheUnderwater() {
        return false;
    }

    public boolean onClimbable() {
        return false;
    }

    /**
     * Takes the damage unless invulnerable or dead. Within the cooldown after a hit only the part
     * above that hit lands. Credits the attacker, knocks back from a direct attacker, then dies or
     * plays the hurt sound.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying()) return false;
        // Damage lands here without armour, absorption or shield blocking, which the game applies.
        if (damageCooldownTime > 10) {
            if (amount <= lastHurt) return false;
            actuallyHurt(level, source, amount - lastHurt);
        } else {
            damageCooldownTime = 20;
            hurtTime = 10;
            actuallyHurt(level, source, amount);
        }
        lastHurt = Math.max(lastHurt, amount);
        if (source.getEntity() instanceof LivingEntity attacker) setLastHurtByMob(attacker);
        if (source.getEntity() instanceof Player player) setLastHurtByPlayer(player, 100);
        Entity direct = source.getDirectEntity();
        if (direct != null && !source.is(net.minecraft.tags.DamageTypeTags.IS_EXPLOSION)) {
            knockback(0.4, direct.getX() - getX(), direct.getZ() - getZ(), source, 1.0F, false);
        }
        if (isDeadOrDying()) {
            playSound(getDeathSound(), 1.0F, 1.0F);
            die(source);
        } else {
            playSound(getHurtSound(source), 1.0F, 1.0F);
        }
        return true;
    }

    /** A fall of more than three blocks hurts one point per further block. */
    @Override
    public boolean causeFallDamage(double fallDistance, float damageMultiplier, DamageSource source) {
        // The safe distance is fixed at three blocks here, while the game reads the safe fall
        // distance and fall damage multiplier attributes.
        float damage = (float) Math.ceil((fallDistance - 3.0) * damageMultiplier);
        return damage > 0.0F && level() instanceof ServerLevel level && hurtServer(level, source, damage);
    }

    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        setHealth(getHealth() - amount);
    }

    public void knockback(double strength, double x, double z, DamageSource source, float damageFactor,
                          boolean attackerIsSweeping) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0 || x * x + z * z < 1.0E-5) return;
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x / 2.0 - push.x, onGround() ? Math.min(0.4, v.y / 2.0 + strength) : v.y, v.z / 2.0 - push.z);
        needsSync = true;
    }

    /**
     * Empty in this stub, while the game's die drops loot, credits the killer and marks the entity
     * dead.
     */
    public void die(DamageSource source) {
    }

    @Override
    public void kill(ServerLevel level) {
        hurtServer(level, damageSources().genericKill(), Float.MAX_VALUE);
    }

    @Nullable
    protected SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    @Nullable
    protected SoundEvent getDeathSound() {
        return null;
    }

    @Nullable
    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        lastHurtByMob = mob;
    }

    public void setLastHurtByPlayer(Player player, int memoryTime) {
        // The memory time is ignored here, while the game keeps the player as the attacker only
        // for that many ticks.
        setLastHurtByMob(player);
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public HumanoidArm getMainArm() {
        // Always the right arm here, while in the game players and mobs can be left-handed.
        return HumanoidArm.RIGHT;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        useItemRemaining = stack.getItem().getUseDuration(stack, this);
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? useItem.getItem().getUseDuration(useItem, this) - useItemRemaining : 0;
    }

    public void releaseUsingItem() {
        // The item's release handling never runs here, while the game lets the item act on
        // release, as a bow firing.
        stopUsingItem();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    /** Runs the held item's use tick while it is still in a hand; stops when it left the hands or its time ran out. */
    private void updatingUsingItem() {
        if (!isUsingItem()) return;
        if (getMainHandItem() != useItem && getOffhandItem() != useItem) {
            stopUsingItem();
            return;
        }
        useItem.getItem().onUseTick(level(), this, useItem, useItemRemaining);
        // Running out of time only stops the use here, while the game finishes the item's use, as
        // eating completing.
        if (isUsingItem() && --useItemRemaining <= 0) stopUsingItem();
    }

    public boolean hasLineOfSight(Entity other) {
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        // Only blocks are checked here, while the game also refuses entities in another level or
        // more than 128 blocks away.
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (damageCooldownTime > 0) damageCooldownTime--;
        else lastHurt = 0.0F;
        if (hurtTime > 0) hurtTime--;
        if (level() instanceof ServerLevel level && isAlive()) {
            if (isInWall()) hurtServer(level, damageSources().inWall(), 1.0F);
            if (getFluidHeight(FluidTags.WATER) > getEyeHeight() && !canBreatheUnderwater()) {
                if (--airSupply <= -20) {
                    airSupply = 0;
                    hurtServer(level, damageSources().drown(), 2.0F);
                }
            } else {
                // Air refills at once here, while the game refills it a few points per tick.
                airSupply = 300;
            }
            if (isInLava()) hurtServer(level, damageSources().lava(), 4.0F);
            tickEffects();
        }
        if (isDeadOrDying() && !isRemoved() && ++deathTime >= 20 && !(this instanceof Player)) {
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void tick() {
        super.tick();
        updatingUsingItem();
        aiStep();
        yHeadRotO = yHeadRot;
        yBodyRotO = yBodyRot;
    }

    /** On the client another side's entity only eases toward the positions the server sent. */
    public void aiStep() {
        if (level().isClientSide()) {
            InterpolationHandler interpolation = getInterpolation();
            if (interpolation != null) interpolation.interpolate();
            return;
        }
        // The input is always zero here and travel ignores it, so entities never walk on their
        // own, while the game moves them by their input at their speed.
        if (!isDeadOrDying()) travel(Vec3.ZERO);
        pushEntities();
    }

    /** Gravity, a move with collision, then air or ground drag. */
    public void travel(Vec3 input) {
        Vec3 v = getDeltaMovement();
        if (!isNoGravity()) v = v.add(0.0, -0.08, 0.0);
        setDeltaMovement(v);
        move(MoverType.SELF, getDeltaMovement());
        double drag = isInWater() ? 0.8 : onGround() ? 0.546 : 0.91;
        v = getDeltaMovement();
        setDeltaMovement(v.x * drag, v.y * (isInWater() ? 0.8 : 0.98), v.z * drag);
        calculateEntityAnimation(false);
    }

    /** Limb swing from the distance moved this tick, horizontal unless {@code includeHeight}. */
    public void calculateEntityAnimation(boolean includeHeight) {
        double dx = getX() - xo;
        double dy = includeHeight ? getY() - yo : 0.0;
        double dz = getZ() - zo;
        walkAnimation.update(Math.min((float) Math.sqrt(dx * dx + dy * dy + dz * dz) * 4.0F, 1.0F), 0.4F);
    }

    protected void pushEntities() {
        for (Entity e : level().getEntities(this, getBoundingBox())) {
            if (e.isPushable()) doPush(e);
        }
    }

    protected void doPush(Entity entity) {
        entity.push(this);
    }

    @Override
    public boolean isPushable() {
        return isAlive();
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }
}
