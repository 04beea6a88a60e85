/*
 * Runs the main block of a multi-block drone dock. It holds a 27-slot inventory and an energy
 * buffer, and tracks an owner, a seated drone and a reserved drone. On each server tick it charges
 * the seated drone, steps the belt rearm cycle, animates the lid and copies the open state to
 * every part. serverTick calls tickService, which starts a cycle and runs the LOAD phase and the
 * timed phases; next picks the following phase, and enter stamps each phase's start time. Outside
 * code calls reserve, seat and release as a drone approaches, lands and leaves, and the abort
 * paths give any belt on the arm back to the drone, the inventory or the world.
 */
package net.solvatro.drones.block.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.solvatro.drones.block.DockGeometry;
import net.solvatro.drones.block.DockPart;
import net.solvatro.drones.block.DockService;
import net.solvatro.drones.block.DroneDockBlock;
import net.solvatro.drones.drone.AbstractDroneEntity;
import net.solvatro.drones.drone.DroneRegistry;
import net.solvatro.drones.drone.DroneStatus;
import net.solvatro.drones.drone.battery.DroneBattery;
import net.solvatro.drones.energy.EnergyBuffer;
import net.solvatro.drones.energy.EnergyNetwork;
import net.solvatro.drones.energy.EnergyReceiver;
import net.solvatro.drones.gun.GunDroneEntity;
import net.solvatro.drones.item.AmmoBeltItem;
import net.solvatro.drones.item.RifleAmmoItem;
import net.solvatro.drones.registry.ModBlockEntities;
import net.solvatro.drones.registry.ModComponents;
import net.solvatro.drones.registry.ModSounds;

import org.jetbrains.annotations.Nullable;

/** The multiblock's main part: BE state, content, and (server) the charge service. */
public class DroneDockBlockEntity extends PoweredBlockEntity implements Container, MenuProvider, EnergyReceiver {
    /**
     * Matches the three rows of nine that createMenu opens through ChestMenu.threeRows.
     */
    public static final int SIZE = 27;
    public static final int BUFFER = 480_000;
    public static final int MAX_INPUT = 64;

    /** Lid animation length in ticks. */
    public static final int LID_TICKS = 24;

    private final NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    /**
     * Charging pulls from this buffer, receiveEnergy fills it, and its amount is kept on the item
     * when the block is broken.
     */
    private final EnergyBuffer buffer = new EnergyBuffer(BUFFER, MAX_INPUT);
    private @Nullable UUID owner;
    private @Nullable UUID occupant;
    /** Soft reservation: only this drone may approach the dock (cleared on seating). */
    private @Nullable UUID reserved;
    /**
     * Counts down by one each server tick; while it is positive the lid is driven open even with
     * no occupant. release and requestOpen set it to 30.
     */
    private int openHold;
    /**
     * Stays within 0..LID_TICKS and moves by one per tick: 0 is shut, LID_TICKS is fully open.
     */
    private int lidTicks;
    /**
     * Counts consecutive ticks in which the occupant UUID fails to resolve to a live drone; the
     * dock frees itself once this passes 40.
     */
    private int missingTicks;
    /**
     * Energy the drone actually accepted on the last server tick; a change triggers a sync and,
     * when it rises from zero, the connect sound.
     */
    private int chargeRate;
    /**
     * Not saved, so after every load the dock adds itself to the DroneRegistry again on its first
     * server tick.
     */
    private boolean registered;
    /** Consecutive docked ticks — gates the rearm service so it isn't a one-frame flicker. */
    private int seatTicks;
    private net.solvatro.drones.block.DockService.Phase service = net.solvatro.drones.block.DockService.Phase.IDLE;
    /**
     * Game time at which the current phase was entered; the elapsed time of a phase is the current
     * game time minus this.
     */
    private long serviceStart;
    /** The one belt currently riding the servo arm, in rounds — it carries a single belt at a time. */
    private int beltRounds;
    /** The belt the arm fetched for this session; false means it serves the drone's fitted belt. */
    private boolean fetched;
    /** Ammo (in rounds) banked in the internal inventory; mirrored to clients for the GUI. */
    private int storedRounds;

    // ---- client-only render state (never touched on the server) ----
    public float clientLid, clientPrevLid;
    public float clientProngs, clientPrevProngs;
    /**
     * Filled from the HasOccupant client data, because the occupant UUID itself is never sent to
     * clients.
     */
    private boolean clientHasOccupant;

    public DroneDockBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DRONE_DOCK, pos, state);
    }

    /**
     * The steps run in this order each tick: registration, occupant lookup, charging, rearm
     * service, chunk keep-alive, charge-rate sound, lid movement, copying the block state to the
     * parts, then buffer upkeep and sync.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, DroneDockBlockEntity dock) {
        ServerLevel world = (ServerLevel) level;

        if (!dock.registered) {
            dock.registered = true;
            DroneRegistry.get(world.getServer()).addDock(level.dimension(), pos, dock.owner);
        }

        AbstractDroneEntity drone = null;
        if (dock.occupant != null) {
            // A miss covers both an unresolved UUID and a dead drone; for example, 41 misses in a
            // row abort any service and clear the occupant, while a single hit resets the count to
            // 0.
            if (world.getEntity(dock.occupant) instanceof AbstractDroneEntity d && d.isAlive()) {
                drone = d;
                dock.missingTicks = 0;
            } else if (++dock.missingTicks > 40) {
                // Drone missing for too long: give up on it and free the dock.
                dock.abortService(null);
                dock.occupant = null;
                dock.sync();
            }
        }

        int rate = 0;
        if (drone != null && drone.getStatus() == DroneStatus.DOCKED) {
            if (!drone.isBatteryFull()) {
                int want = DroneBattery.DOCK_RATE;
                // Energy is taken from the buffer first, and whatever the drone refuses is put
                // back. If extract yields 200 and the drone accepts 150, then 50 is added back to
                // the buffer and rate becomes 150.
                int got = dock.buffer.extract(want);
                int used = drone.receiveCharge(got);
                if (used < got) dock.buffer.set(dock.buffer.amount() + (got - used));
                rate = used;
            }
            // Grows only while the occupant reports DOCKED; any other status or no drone resets
            // it, so tickService's 10-tick threshold needs 10 consecutive docked ticks.
            dock.seatTicks++;
        } else {
            dock.seatTicks = 0;
        }

        // Rearm service — runs after the occupant lookup above; any loss aborts the cycle.
        dock.tickService(world, drone);

        // Keep the dock's chunk loaded while a docked drone is charging or being serviced and the
        // owner (or, for unowned docks, any player) is online.
        if (level.getGameTime() % 20L == 0L && drone != null && drone.getStatus() == DroneStatus.DOCKED
                && (!drone.isBatteryFull() || dock.servicePhase() != net.solvatro.drones.block.DockService.Phase.IDLE)
                && ownerInWorld(world, dock.owner)) {
            // Runs once every 20 ticks, and only while the drone is docked and either still
            // charging or in a non-IDLE service phase.
            EnergyNetwork.keepLoaded(world, pos);
        }

        if (rate != dock.chargeRate) {
            // Any change in either direction is synced, but the connect sound plays only when
            // charging starts from zero.
            if (dock.chargeRate == 0 && rate > 0) level.playSound(null, pos, ModSounds.DOCK_CONNECT, SoundSource.BLOCKS, 0.7f, 1.0f);
            dock.chargeRate = rate;
            dock.sync();
        }

        if (dock.openHold > 0) dock.openHold--;
        boolean wantOpen = dock.openHold > 0 || dock.occupant != null;
        int before = dock.lidTicks;
        // Steps one tick toward open or shut and clamps to 0..LID_TICKS. For example, at 24 with
        // wantOpen false it becomes 23, and since before was LID_TICKS the close sound plays.
        dock.lidTicks = Math.max(0, Math.min(LID_TICKS, dock.lidTicks + (wantOpen ? 1 : -1)));
        if (before == 0 && dock.lidTicks > 0) {
            level.playSound(null, pos, ModSounds.DOCK_OPEN, SoundSource.BLOCKS, 0.9f, 1.0f);
        } else if (before == LID_TICKS && dock.lidTicks < LID_TICKS) {
            level.playSound(null, pos, ModSounds.DOCK_CLOSE, SoundSource.BLOCKS, 0.9f, 1.0f);
        }

        boolean open = dock.lidTicks > 0;
        // Block states are written only on the tick the lid leaves 0 or returns to 0. Each part
        // position must still hold this block with the matching PART value, so missing or foreign
        // blocks are skipped.
        if (state.getValue(DroneDockBlock.OPEN) != open) {
            Direction facing = state.getValue(DroneDockBlock.FACING);
            for (DockPart part : DockPart.values()) {
                BlockPos p = part.fromMain(pos, facing);
                BlockState partState = world.getBlockState(p);
                if (partState.is(state.getBlock()) && partState.getValue(DroneDockBlock.PART) == part) {
                    world.setBlock(p, partState.setValue(DroneDockBlock.OPEN, open), Block.UPDATE_ALL);
                }
            }
        }

        dock.buffer.newTick();
        // Syncs every 20 ticks whether or not anything changed, on top of the event-driven sync
        // calls.
        if (level.getGameTime() % 20L == 0) dock.sync();
        dock.flushSync();
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, DroneDockBlockEntity dock) {
        // Previous values are saved before the update so a renderer can interpolate between ticks.
        dock.clientPrevLid = dock.clientLid;
        dock.clientPrevProngs = dock.clientProngs;

        float lidTarget = state.getValue(DroneDockBlock.OPEN) ? 1.0f : 0.0f;
        // Moves at most 1/LID_TICKS per tick toward the target, so a full swing takes LID_TICKS
        // ticks, the same as the server's lidTicks.
        dock.clientLid += Math.max(-1.0f / LID_TICKS, Math.min(1.0f / LID_TICKS, lidTarget - dock.clientLid));

        // Prongs target extended only while an occupant is present and the lid is past 0.95. They
        // extend at 0.05 per tick (20 ticks from 0 to 1) and retract at 0.08 per tick (13 ticks).
        float prongTarget = (dock.clientHasOccupant && dock.clientLid > 0.95f) ? 1.0f : 0.0f;
        dock.clientProngs += Math.max(-0.08f, Math.min(0.05f, prongTarget - dock.clientProngs)); // open slower than close
    }

    // ---- Drone rearm service (server) ------------------------------------------------------------

    /**
     * Advances the arm cycle for a gunner sitting in the dock. Anything that isn't a docked gunner
     * gets no service.
     */
    private void tickService(ServerLevel world, @Nullable AbstractDroneEntity occupantDrone) {
        // A gunner that is undocking or not DOCKED counts as null here, which aborts any running
        // cycle further down.
        GunDroneEntity drone = occupantDrone instanceof GunDroneEntity g
                && g.getStatus() == DroneStatus.DOCKED && !g.isUndocking() ? g : null;
        // The bank is counted every tick, but clients are only synced when the count changes.
        int rounds = RifleAmmoItem.count(this);
        if (rounds != storedRounds) {
            storedRounds = rounds;
            sync(); // mirror the bank to clients so the UI shows current stock
        }

        // Start once a gunner has settled, the lid is fully open, and there is something to serve.
        if (service == net.solvatro.drones.block.DockService.Phase.IDLE) {
            // A drone with a belt needs ammo below AMMO_CAPACITY and at least one banked round. A
            // drone without a belt needs a belt in the inventory. fetched records which of the two
            // paths the cycle takes.
            if (drone != null && seatTicks >= 10 && isLidOpen()) {
                if (drone.hasBelt() ? (drone.getAmmo() < GunDroneEntity.AMMO_CAPACITY && rounds > 0) : beltSlot() >= 0) {
                    fetched = !drone.hasBelt();
                    drone.setRearming(true);
                    enter(net.solvatro.drones.block.DockService.Phase.OPEN);
                    world.playSound(null, worldPosition,
                            net.solvatro.drones.registry.ModSounds.BELT_OUT, net.minecraft.sounds.SoundSource.BLOCKS, 0.7f, 1.0f);
                }
            }
            // Returning while IDLE means the timing code below only ever runs after enter has
            // stamped serviceStart.
            return;
        }

        if (drone == null) {
            // Occupant lost mid-cycle — hand anything we hold back automatically.
            abortService(occupantDrone);
            return;
        }

        // Elapsed ticks in the current phase, measured from the serviceStart set by enter.
        long t = world.getGameTime() - serviceStart;
        switch (service) {
            case LOAD -> {
                // LOAD is not timed by service.ticks: it presses rounds until the belt is full or
                // the bank is empty, then moves to UNLOAD.
                int need = AmmoBeltItem.CAPACITY - beltRounds;
                if (need <= 0 || rounds <= 0) {
                    enter(net.solvatro.drones.block.DockService.Phase.UNLOAD);
                } else if (t >= 8 && (t - 8) % DockService.LOAD_STROKE == 3) {
                    // Presses fall at t = 11, 11 + LOAD_STROKE and so on; with a stroke of 10 that
                    // is 11, 21, 31. take may return fewer rounds than requested when the bank
                    // runs short.
                    beltRounds += RifleAmmoItem.take(this, Math.min(need, DockService.ROUNDS_PER_STROKE)); // at most 40 rounds per press
                    world.playSound(null, worldPosition,
                            net.solvatro.drones.registry.ModSounds.BELT_PRESS, net.minecraft.sounds.SoundSource.BLOCKS, 0.55f,
                            0.85f + world.getRandom().nextFloat() * 0.08f);
                    sync();
                }
            }
            case IDLE -> {
            }
            default -> {
                // Every other timed phase hands over to next once its elapsed ticks reach the
                // phase's ticks value.
                if (t >= service.ticks) next(world, drone);
            }
        }
    }

    /**
     * Picks the following phase. A fetched belt goes OPEN, FETCH, then LOAD or PICK; a fitted belt
     * goes OPEN, REACH, PULL, CARRY, PLACE, then LOAD or PICK. Both paths then run through PICK,
     * BRING, PUSH, RELEASE, CLOSE and back to IDLE.
     */
    private void next(ServerLevel world, GunDroneEntity drone) {
        switch (service) {
            case OPEN -> {
                if (fetched) {
                    int slot = beltSlot();
                    // The belt left the inventory between the start and the end of OPEN, so the
                    // arm closes without serving; rearming is cleared later, at CLOSE.
                    if (slot < 0) { enter(net.solvatro.drones.block.DockService.Phase.CLOSE); return; }
                    // The arm holds the fullest belt's rounds as a number, not as an item, and the
                    // belt stack is removed from its slot.
                    beltRounds = net.solvatro.drones.item.AmmoBeltItem.getRounds(getItem(slot));
                    removeItem(slot, 1);
                    enter(net.solvatro.drones.block.DockService.Phase.FETCH);
                } else {
                    enter(net.solvatro.drones.block.DockService.Phase.REACH);
                }
            }
            case REACH -> {
                if (!drone.hasBelt()) {
                    // beltRounds is left as it is here, so nothing is fitted back.
                    enter(net.solvatro.drones.block.DockService.Phase.RELEASE); // belt already gone
                } else {
                    beltRounds = net.solvatro.drones.item.AmmoBeltItem.getRounds(drone.removeBelt());
                    enter(net.solvatro.drones.block.DockService.Phase.PULL);
                }
            }
            case PULL -> enter(net.solvatro.drones.block.DockService.Phase.CARRY);
            case CARRY -> enter(net.solvatro.drones.block.DockService.Phase.PLACE);
            // Pressing happens only when the belt has room and the bank holds ammo; otherwise the
            // arm goes straight to PICK.
            case PLACE, FETCH -> enter(beltRounds < AmmoBeltItem.CAPACITY && RifleAmmoItem.count(this) > 0
                    ? net.solvatro.drones.block.DockService.Phase.LOAD : net.solvatro.drones.block.DockService.Phase.PICK);
            case UNLOAD -> enter(net.solvatro.drones.block.DockService.Phase.PICK);
            case PICK -> enter(net.solvatro.drones.block.DockService.Phase.BRING);
            case BRING -> enter(net.solvatro.drones.block.DockService.Phase.PUSH);
            case PUSH -> {
                // Fits the rounds back as a belt and zeroes beltRounds, so a later abort cannot
                // hand the same rounds back a second time.
                drone.fitBelt(beltRounds);
                beltRounds = 0;
                world.playSound(null, worldPosition,
                        net.solvatro.drones.registry.ModSounds.AMMO_LOAD, net.minecraft.sounds.SoundSource.BLOCKS, 0.8f, 1.0f);
                enter(net.solvatro.drones.block.DockService.Phase.RELEASE);
            }
            case RELEASE -> enter(net.solvatro.drones.block.DockService.Phase.CLOSE);
            case CLOSE -> {
                enter(net.solvatro.drones.block.DockService.Phase.IDLE);
                // The drone's rearming flag is cleared only as the cycle returns to IDLE.
                drone.setRearming(false);
            }
            // Any phase without a case here drops back to IDLE.
            default -> enter(net.solvatro.drones.block.DockService.Phase.IDLE);
        }
        // Mid-phase actuator hum so the arm isn't silent between the phase anchors.
        if (service.ordinal() >= net.solvatro.drones.block.DockService.Phase.REACH.ordinal()
                && service != net.solvatro.drones.block.DockService.Phase.LOAD
                && service != net.solvatro.drones.block.DockService.Phase.UNLOAD
                && service != net.solvatro.drones.block.DockService.Phase.CLOSE
                && world.getRandom().nextInt(4) != 0) {
            // The check runs on the phase just entered. The ordinal test depends on the
            // declaration order of Phase, and nextInt(4) != 0 gives a three-in-four chance of a
            // hum on each transition.
            world.playSound(null, worldPosition, net.solvatro.drones.registry.ModSounds.DOCK_ARM,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.45f, 0.9f + world.getRandom().nextFloat() * 0.2f);
        }
    }

    private void enter(net.solvatro.drones.block.DockService.Phase phase) {
        this.service = phase;
        // Without a level the start time is 0, so serviceTime and the phase timing count from
        // zero.
        this.serviceStart = level == null ? 0 : level.getGameTime();
        sync(); // clients animate arm/basket off the phase + start gametime
    }

    /**
     * Returns the index of the belt holding the most rounds, with ties keeping the earliest slot,
     * or -1 when the inventory holds no belt.
     */
    private int beltSlot() {
        int best = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).is(net.solvatro.drones.registry.ModItems.AMMO_BELT)
                    && (best < 0 || net.solvatro.drones.item.AmmoBeltItem.getRounds(items.get(i))
                    > net.solvatro.drones.item.AmmoBeltItem.getRounds(items.get(best)))) {
                best = i;
            }
        }
        return best;
    }

    /** Cancels the running service, handing back any belt the arm is holding. */
    public void abortService(@Nullable AbstractDroneEntity drone) {
        abort(drone, false);
    }

    /// The block is being destroyed: whatever the arm is still holding pops out into the world.
    public void onBroken() {
        // Resolves the occupant entity when possible, so a still-docked beltless gunner gets its
        // belt back instead of the belt dropping.
        abort(level instanceof ServerLevel sw && occupant != null
                && sw.getEntity(occupant) instanceof AbstractDroneEntity d ? d : null, true);
    }

    private void abort(@Nullable AbstractDroneEntity drone, boolean broken) {
        // Does nothing while IDLE, on the client, or without a level.
        if (service == net.solvatro.drones.block.DockService.Phase.IDLE || level == null || level.isClientSide()) return;
        // When the phase has the belt on the arm, the rounds go first to a live beltless gunner;
        // failing that, they drop at the block centre if the dock is broken, or are stored or
        // dropped otherwise.
        if (service.dockHoldsBelt()) {
            if (drone instanceof GunDroneEntity gun && !gun.hasBelt() && gun.isAlive()) {
                gun.fitBelt(beltRounds); // drone still docked in reach of the arm
            } else if (broken) {
                net.minecraft.world.Containers.dropItemStack(level,
                        worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5,
                        net.solvatro.drones.item.AmmoBeltItem.of(beltRounds));
            } else {
                storeOrDrop(net.solvatro.drones.item.AmmoBeltItem.of(beltRounds));
            }
            beltRounds = 0;
        }
        // The rearming flag is cleared for any drone passed in, even one that is not a gunner.
        if (drone != null) drone.setRearming(false);
        enter(net.solvatro.drones.block.DockService.Phase.IDLE);
    }

    private void storeOrDrop(net.minecraft.world.item.ItemStack stack) {
        // Uses only the first empty slot and never merges into an existing belt stack.
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) { setItem(i, stack); return; }
        // With no empty slot, the stack drops at model point (10.7, 17, 7.4) px, which is about
        // 1.06 blocks above the base, rotated by facing.
        Vec3 at = footprintToWorld(10.7f, 17.0f, 7.4f);
        net.minecraft.world.Containers.dropItemStack(level, at.x, at.y, at.z, stack);
    }

    public net.solvatro.drones.block.DockService.Phase servicePhase() { return service; }

    /** Ticks into the current phase (fractional) — drives arm/basket keyframes on both sides. */
    public float serviceTime(float partialTick) {
        // Adds the partial tick so keyframes move smoothly between ticks; clients get serviceStart
        // from the client data.
        return level == null ? 0 : (float) (level.getGameTime() - serviceStart) + partialTick;
    }

    public int serviceRounds() { return beltRounds; }

    public int storedRounds() { return storedRounds; }

    /** Whether the given drone may dock here: neither occupied nor reserved by another drone. */
    public boolean canAccept(UUID drone) { return (occupant == null || occupant.equals(drone)) && (reserved == null || reserved.equals(drone)); }

    public boolean isUsableBy(@Nullable UUID player) {
        // An unowned dock is usable by anyone, including a null player.
        return owner == null || owner.equals(player);
    }

    /**
     * Replaces any earlier reservation; no sync is requested.
     */
    public void reserve(UUID drone) { this.reserved = drone; setChanged(); }

    /** Called when a drone leaves the dock or breaks off docking. */
    public void release(UUID drone) {
        boolean changed = false;
        // Only the occupant's departure aborts the service and holds the lid open for 30 ticks so
        // it can fly out; clearing a matching reservation just syncs.
        if (drone.equals(occupant)) {
            abortService(level instanceof ServerLevel sw && sw.getEntity(drone) instanceof AbstractDroneEntity d ? d : null);
            occupant = null;
            openHold = 30;
            changed = true;
        }
        if (drone.equals(reserved)) { reserved = null; changed = true; }
        if (changed) sync();
    }

    /// Holds the lid open for at least 30 ticks.
    public void requestOpen() { openHold = Math.max(openHold, 30); }

    /** Whether the lid animation is fully open. */
    public boolean isLidOpen() { return lidTicks >= LID_TICKS; }

    /**
     * Landing consumes the reservation and restarts both the missing count and the settle count.
     */
    public void seat(UUID drone) {
        this.occupant = drone;
        this.reserved = null;
        this.missingTicks = 0;
        this.seatTicks = 0; // service only begins after the drone is genuinely settled
        sync();
    }

    /**
     * Maps model-space coordinates in pixels (16 = 1 block) to the matching world position for
     * this dock's facing.
     */
    public Vec3 footprintToWorld(float lx, float ly, float lz) {
        // Rotates the model-centred offset by the facing yaw. At yaw 0, c=1 and s=0, so world x =
        // block x + 0.5 + mx/16. At yaw 90, c=0 and s=1, so the x offset becomes -mz/16 and the z
        // offset mx/16.
        double a = Math.toRadians(facingYaw());
        double c = Math.cos(a), s = Math.sin(a);
        double mx = DockGeometry.MAIN_TO_CENTRE_X + lx, mz = DockGeometry.MAIN_TO_CENTRE_Z + lz; // to the model-centred frame the renderer draws in
        return new Vec3(
                worldPosition.getX() + 0.5 + (c * mx - s * mz) / 16.0,
                worldPosition.getY() + ly / 16.0,
                worldPosition.getZ() + 0.5 + (s * mx + c * mz) / 16.0);
    }

    /// World position the drone aligns to on the charge pad: 3px above the base, 1.4px in.
    public Vec3 padPos() { return footprintToWorld(DockGeometry.SEAT_X, DockGeometry.PAD_Y, DockGeometry.SEAT_Z); }

    /** The yaw a drone seated here faces — the base block's facing. */
    public float facingYaw() {
        // Taken from the FACING property of this block's state; a seated drone aligns to this yaw.
        return getBlockState().getValue(DroneDockBlock.FACING).toYRot();
    }

    /// Whether this dock's owner is online on the server — any player for unowned docks.
    static boolean ownerInWorld(ServerLevel world, @Nullable UUID owner) {
        var players = world.getServer().getPlayerList();
        // A null owner means any online player keeps the chunk loaded; otherwise that exact player
        // must be on the player list.
        return owner == null ? !players.getPlayers().isEmpty() : players.getPlayer(owner) != null;
    }

    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
        setChanged();
    }

    public @Nullable UUID getOwner() {
        return owner;
    }

    public boolean hasOccupant() {
        return occupant != null;
    }

    public int getChargeRate() {
        return chargeRate;
    }

    public EnergyBuffer getBuffer() {
        return buffer;
    }

    @Override
    protected void writeKeptData(net.minecraft.core.component.DataComponentMap.Builder components) {
        // Stores the items and the energy amount as components, so a broken dock can carry them
        // when hasKeptData is true.
        components.set(ModComponents.MACHINE_ITEMS, ItemContainerContents.fromItems(items));
        components.set(ModComponents.ENERGY, buffer.amount());
    }

    @Override
    protected void readKeptData(net.minecraft.core.component.DataComponentGetter components) {
        var kept = components.get(ModComponents.MACHINE_ITEMS);
        // Clearing first means slots that are absent from the component end up empty instead of
        // keeping old stacks.
        if (kept != null) { items.clear(); kept.copyInto(items); }
        Integer energy = components.get(ModComponents.ENERGY);
        if (energy != null) buffer.set(energy);
    }

    /**
     * Breaking the dock clears the sibling parts (with no drops), unregisters it, and spills
     * whatever the arm is holding.
     */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Only the server clears siblings. The arm's belt spills before the parts vanish, and the
        // PART and FACING checks leave alone neighbouring docks made of the same block.
        if (level instanceof ServerLevel sw) {
            Direction facing = state.getValue(DroneDockBlock.FACING);
            onBroken(); // spill whatever the arm is holding before the block folds away
            DroneRegistry.get(sw.getServer()).removeDock(sw.dimension(), pos);
            for (DockPart part : DockPart.values()) {
                BlockPos p = part.fromMain(pos, facing);
                BlockState other = sw.getBlockState(p);
                if (part != DockPart.MAIN && other.is(state.getBlock())
                        && other.getValue(DroneDockBlock.PART) == part
                        && other.getValue(DroneDockBlock.FACING) == facing) {
                    // Drops are suppressed so that removing the sibling parts yields no extra
                    // items.
                    sw.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
                }
            }
        }
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    public boolean hasKeptData() {
        // True when energy or any item remains.
        return this.buffer.amount() > 0 || !this.isEmpty();
    }

    @Override
    public int receiveEnergy(int amount, boolean simulate) {
        int got = buffer.receive(amount, simulate);
        // Only real, non-simulated transfers mark the dock as changed.
        if (got > 0 && !simulate) setChanged();
        return got;
    }

    @Override
    protected void saveAdditional(ValueOutput nbt) {
        super.saveAdditional(nbt);
        // Persists the items, owner and occupant.
        ContainerHelper.saveAllItems(nbt, items);
        nbt.storeNullable("Owner", UUIDUtil.CODEC, owner);
        nbt.storeNullable("Occupant", UUIDUtil.CODEC, occupant);
    }

    @Override
    protected void loadAdditional(ValueInput nbt) {
        super.loadAdditional(nbt);
        // Items are replaced only when an Items list is present; otherwise the current contents
        // stay.
        if (nbt.childrenList("Items").isPresent()) {
            items.clear();
            ContainerHelper.loadAllItems(nbt, items);
        }
        // A missing Owner keeps the current owner, but a missing Occupant clears it.
        owner = nbt.read("Owner", UUIDUtil.CODEC).orElse(owner);
        occupant = nbt.read("Occupant", UUIDUtil.CODEC).orElse(null);
    }

    @Override
    protected void writeClientData(ValueOutput nbt) {
        super.writeClientData(nbt);
        buffer.write(nbt, "Buffer");
        // Clients get only whether the dock is occupied, which clientTick uses to drive the
        // prongs.
        nbt.putBoolean("HasOccupant", occupant != null);
        nbt.putInt("ChargeRate", chargeRate);
        nbt.putString("Service", service.name());
        nbt.putLong("ServiceStart", serviceStart);
        nbt.putInt("BeltRounds", beltRounds);
        nbt.putBoolean("Fetched", fetched);
        nbt.putInt("StoredRounds", storedRounds);
    }

    @Override
    protected void readClientData(ValueInput nbt) {
        super.readClientData(nbt);
        buffer.read(nbt, "Buffer");
        clientHasOccupant = nbt.getBooleanOr("HasOccupant", false);
        chargeRate = nbt.getIntOr("ChargeRate", 0);
        // An unknown phase name falls back to IDLE instead of throwing.
        try { service = net.solvatro.drones.block.DockService.Phase.valueOf(nbt.getStringOr("Service", "IDLE")); }
        catch (IllegalArgumentException ignored) { service = net.solvatro.drones.block.DockService.Phase.IDLE; }
        serviceStart = nbt.getLongOr("ServiceStart", 0L);
        beltRounds = nbt.getIntOr("BeltRounds", 0);
        fetched = nbt.getBooleanOr("Fetched", false);
        storedRounds = nbt.getIntOr("StoredRounds", 0);
    }

    public boolean clientHasOccupant() {
        return clientHasOccupant;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.drones.drone_dock");
    }

    @Override
    public AbstractContainerMenu createMenu(int syncId, Inventory inv, Player player) {
        // Three rows of nine slots cover all SIZE slots of this container.
        return ChestMenu.threeRows(syncId, inv, this);
    }

    @Override
    public int getContainerSize() {
        return SIZE;
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack s = ContainerHelper.removeItem(items, slot, amount);
        if (!s.isEmpty()) setChanged();
        return s;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Takes the whole stack without calling setChanged.
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        // The clamp runs after placement, on the same stack object, so the stored stack ends up
        // clamped too.
        if (stack.getCount() > getMaxStackSize()) stack.setCount(getMaxStackSize());
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        // Requires both ownership and the standard block-entity reach check.
        return isUsableBy(player.getUUID()) && Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        items.clear();
        setChanged();
    }
}
