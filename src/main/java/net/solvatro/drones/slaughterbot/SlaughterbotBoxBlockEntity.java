package net.solvatro.drones.slaughterbot;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.solvatro.drones.block.entity.SyncedBlockEntity;
import net.solvatro.drones.registry.ModBlockEntities;
import net.solvatro.drones.registry.ModComponents;
import net.solvatro.drones.registry.ModEntities;
import net.solvatro.drones.registry.ModSounds;
import net.solvatro.drones.slaughterbot.mission.Mission;
import net.solvatro.drones.slaughterbot.mission.Missions;

import org.jetbrains.annotations.Nullable;

/**
 * The box's state: how many Slaughterbots it holds, whether the lid is up, and the
 * launch / pour timers — kept on the server and synced to the client as start-times the
 * renderer plays out. A launch opens the lid itself, then the Slaughterbots come out two
 * ticks apart in the {@link BoxPile} visual order.
 */
public class SlaughterbotBoxBlockEntity extends SyncedBlockEntity {
    /**
     * Durations in game ticks.
     */
    public static final int LID_TICKS = 16;     // lid swing
    public static final int POUR_TICKS = 26;    // top-up drop
    /** Ticks between successive Slaughterbots leaving the box. */
    public static final int LAUNCH_INTERVAL = 2;

    /**
     * Weak keys, so a box dropped without setRemoved does not stay reachable through this set.
     */
    private static final Set<SlaughterbotBoxBlockEntity> LOADED = Collections.newSetFromMap(new WeakHashMap<>());

    @Nullable private UUID owner;
    private int count;
    private boolean lidOpen;
    /**
     * -1000 puts a start time far in the past, so a new box shows no animation: gameTime minus
     * -1000 is already past POUR_TICKS.
     */
    private long lidChanged = -1000L;    // game time the lid last moved
    private long placedAt = -1000L;      // game time the box was placed
    private long pourStart = -1000L;
    private int pourFrom;

    // Mission launch in progress.
    @Nullable private UUID missionId;
    private int launchSize;
    private int launched;
    private long launchStart = -1000L;

    public SlaughterbotBoxBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SLAUGHTERBOTS_BOX, pos, state);
    }

    /** Slaughterbots held — during a launch this still includes the ones already out, until the launch ends. */
    public int getCount() { return count; }

    /** Slaughterbots drawn in the pile: held minus the ones already launched in the current launch. */
    public int getCountShown() { return count - launched; }
    public boolean isLidOpen() { return lidOpen; }
    public long getLidChanged() { return lidChanged; }
    public long getPlacedAt() { return placedAt; }
    public long getPourStart() { return pourStart; }
    public int getPourFrom() { return pourFrom; }
    public int getLaunchSize() { return launchSize; }
    public int getLaunched() { return launched; }
    /**
     * launchSize above 0 is the launching flag; 0 means no launch is armed.
     */
    public boolean isLaunching() { return launchSize > 0; }

    /** Busy while launching or while a pour is still playing. */
    public boolean isBusy() {
        // A pour counts as busy for POUR_TICKS after pourStart; without a level, only a launch
        // makes the box busy.
        return launchSize > 0 || (level != null && level.getGameTime() - pourStart < POUR_TICKS);
    }

    @Nullable public UUID getOwner() { return owner; }
    /**
     * A box with no owner treats every player as its owner.
     */
    public boolean isOwner(UUID player) { return owner == null || owner.equals(player); }

    /** Boxes currently loaded on the server side. */
    public static Set<SlaughterbotBoxBlockEntity> loaded() { return LOADED; }

    void onPlaced(@Nullable LivingEntity placer, long now) {
        if (placer != null) owner = placer.getUUID();
        placedAt = now;
        // A placed box always starts closed.
        lidOpen = false;
        if (level != null && !level.isClientSide())
            level.playSound(null, worldPosition, ModSounds.BOX_PLACE, SoundSource.BLOCKS, 0.8f, 1f);
        sync();
    }

    public void setLidOpen(boolean open, long now) {
        // No change means no sound and no sync.
        if (open == lidOpen) return;
        lidOpen = open;
        lidChanged = now;
        if (level != null) {
            level.playSound(null, worldPosition, open ? ModSounds.BOX_LATCH : ModSounds.BOX_LID_CLOSE,
                    SoundSource.BLOCKS, 0.7f, 1f);
            // Opening plays both the latch and the lid-open sound; closing plays one sound.
            if (open) level.playSound(null, worldPosition, ModSounds.BOX_LID_OPEN, SoundSource.BLOCKS, 0.75f, 1f);
        }
        sync();
    }

    /** Drop {@code amount} more drones in, clamped to capacity. */
    public void pour(int amount, long now) {
        // pourFrom keeps the count before the pour for the drop animation.
        pourFrom = count;
        // Clamped to capacity: 120 plus 20 stores 128.
        count = Math.min(BoxPile.CAPACITY, count + amount);
        pourStart = now;
        if (level != null)
            level.playSound(null, worldPosition, ModSounds.BOX_POUR, SoundSource.BLOCKS, 0.9f, 1f);
        sync();
    }

    /**
     * Book one Slaughterbot back into the box. Opens the lid if shut and plays a muted drop-in.
     * Returns false once full.
     */
    public boolean landBack() {
        if (count >= BoxPile.CAPACITY) return false;
        count += 1;
        if (level != null && !lidOpen) setLidOpen(true, level.getGameTime());
        if (level != null)
            level.playSound(null, worldPosition, ModSounds.BOX_POUR, SoundSource.BLOCKS, 0.18f, 1.6f);
        sync();
        return true;
    }

    /**
     * Arm a launch for {@code mission}: pick the launch size from the held drones and start the
     * timers. {@link #tickLaunch} releases them one at a time. Returns the launch size, or 0 if
     * nothing could be launched.
     */
    public int beginLaunch(Mission mission) {
        // Refused when empty, when already launching, or without a level.
        if (count <= 0 || launchSize > 0 || level == null) return 0;
        launchSize = BoxPile.launchSize(count);
        launched = 0;
        missionId = mission.id;
        long now = level.getGameTime();
        // With the lid shut, the first drone waits LID_TICKS: arming at tick 100 releases from
        // tick 116.
        launchStart = lidOpen ? now : now + LID_TICKS;   // wait for the lid to open first
        setLidOpen(true, now);
        sync();
        return launchSize;
    }

    /** The launching mission is gone — un-arm; drones not yet launched stay in the box. */
    public void cancelLaunch() {
        if (launchSize > 0) {
            // Drones already out leave the count and the rest stay: 40 held, 4 of 10 launched
            // leaves 36.
            count -= launched;
            launchSize = 0;
            launched = 0;
            missionId = null;
            sync();
        }
    }

    public static void serverTick(Level world, BlockPos pos, BlockState state, SlaughterbotBoxBlockEntity be) {
        // Handle sound 11 ticks after placement.
        if (world.getGameTime() - be.placedAt == 11) {
            world.playSound(null, pos, ModSounds.BOX_HANDLE, SoundSource.BLOCKS, 0.6f, 1f);
        }
        if (be.launchSize > 0 && world instanceof ServerLevel sl) be.tickLaunch(sl);
        be.flushSyncNow();
    }

    /**
     * Release the armed drones one at a time, {@link #LAUNCH_INTERVAL} ticks apart, each from its
     * slot in the pile's top layer. If the mission is gone or over, the launch is cancelled.
     */
    private void tickLaunch(ServerLevel world) {
        long now = world.getGameTime();
        Mission mission = missionId != null ? Missions.get(missionId) : null;
        if (mission == null || mission.isOver()) { cancelLaunch(); return; }
        if (now < launchStart) return;                                        // lid still opening
        // Releases on launchStart, +2, +4 and so on; a launch of 10 sends its last drone at
        // launchStart + 18.
        if ((now - launchStart) % LAUNCH_INTERVAL != 0) return;
        int k = launched;
        // count still includes launched drones here; layersFor can give 0, so the layer is clamped
        // at 0 below.
        int layer = BoxPile.layersFor(count) - 1;            // leave from the pile's top layer
        BoxPile.Slot slot = BoxPile.slot(Math.max(0, layer), BoxPile.visualFor(k, launchSize));
        Vec3 at = slotToWorld(slot);
        SlaughterbotEntity sb = new SlaughterbotEntity(ModEntities.SLAUGHTERBOT, world);
        sb.snapTo(at.x, at.y, at.z, slot.yaw() + yawOffset(), 0f);
        sb.liftOff(mission, k, worldPosition, slot.pitch(), slot.roll()); // starts at its stowed tilt
        world.addFreshEntity(sb);
        mission.addDrone(sb);
        launched++;
        // The lift sound plays on drones 1, 5, 9 and so on.
        if (launched % 4 == 1)                            // lift sound on every fourth drone
            world.playSound(null, worldPosition, ModSounds.SLAUGHTERBOT_LIFT, SoundSource.HOSTILE, 0.6f, 0.9f + world.getRandom().nextFloat() * 0.2f);
        if (launched >= launchSize) {
            // count drops here only, once, by the whole launch size.
            count -= launchSize;                         // the whole launch has left the box
            launchSize = 0; launched = 0; missionId = null;
        }
        sync();
    }

    /** Map a slot (pixel units, centred at 8,8) to a world point, honouring the facing. */
    public Vec3 slotToWorld(BoxPile.Slot slot) {
        // The slot's offset from the pixel centre is rotated by the facing's yaw, at 16 pixels per
        // block.
        double yaw = Math.toRadians(getBlockState().getValue(SlaughterbotBoxBlock.FACING).toYRot());
        double cos = Math.cos(yaw), sin = Math.sin(yaw);
        double lx = slot.x() - 8f, lz = slot.z() - 8f;
        double dx = cos * lx - sin * lz;
        double dz = sin * lx + cos * lz;
        return new Vec3(worldPosition.getX() + 0.5 + dx / 16.0,
                worldPosition.getY() + slot.y() / 16.0,
                worldPosition.getZ() + 0.5 + dz / 16.0);
    }

    private float yawOffset() {
        return getBlockState().getValue(SlaughterbotBoxBlock.FACING).toYRot();
    }

    /** World point above the box centre at the box's mouth. */
    public Vec3 mouth() {
        return new Vec3(worldPosition.getX() + 0.5, worldPosition.getY() + 0.6, worldPosition.getZ() + 0.5);
    }

    private void flushSyncNow() { flushSync(); }

    @Override
    protected void sync() { super.sync(); }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        // Only server-side boxes enter LOADED.
        if (!level.isClientSide()) LOADED.add(this);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        LOADED.remove(this);
    }

    // --- sync + persistence ---

    @Override
    protected void writeClientData(ValueOutput nbt) {
        nbt.putInt("Count", count);
        nbt.putBoolean("LidOpen", lidOpen);
        nbt.putLong("LidChanged", lidChanged);
        nbt.putLong("PlacedAt", placedAt);
        nbt.putLong("PourStart", pourStart);
        nbt.putInt("PourFrom", pourFrom);
        nbt.putInt("LaunchSize", launchSize);
        nbt.putInt("Launched", launched);
        nbt.putLong("LaunchStart", launchStart);
        if (owner != null) nbt.store("Owner", UUIDUtil.CODEC, owner);
    }

    @Override
    protected void readClientData(ValueInput nbt) {
        count = nbt.getIntOr("Count", 0);
        lidOpen = nbt.getBooleanOr("LidOpen", false);
        lidChanged = nbt.getLongOr("LidChanged", -1000L);
        placedAt = nbt.getLongOr("PlacedAt", -1000L);
        pourStart = nbt.getLongOr("PourStart", -1000L);
        pourFrom = nbt.getIntOr("PourFrom", 0);
        launchSize = nbt.getIntOr("LaunchSize", 0);
        launched = nbt.getIntOr("Launched", 0);
        launchStart = nbt.getLongOr("LaunchStart", -1000L);
        owner = nbt.read("Owner", UUIDUtil.CODEC).orElse(null);
    }

    // Save as if a running launch had ended now: the drones already out are gone from the count
    // and no launch is stored. The live state is restored right after saving.
    @Override
    protected void saveAdditional(ValueOutput nbt) {
        int save = launchSize, done = launched;
        if (launchSize > 0) { count -= launched; launchSize = 0; launched = 0; }
        super.saveAdditional(nbt);
        if (save > 0) { count += done; launchSize = save; launched = done; }       // put the launch back as it was
    }

    // The box item carries the shown unit count.
    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // The shown count leaves out drones already launched; an empty box gets no component.
        if (getCountShown() > 0)
            components.set(ModComponents.BOX_UNITS, getCountShown());
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        Integer units = components.get(ModComponents.BOX_UNITS);
        // Clamped to 0 to 128; a missing component leaves the box empty.
        count = units != null ? Math.max(0, Math.min(BoxPile.CAPACITY, units)) : 0;
    }

    @Override
    public void removeComponentsFromTag(ValueOutput nbt) {
        super.removeComponentsFromTag(nbt);
    }
}
