/*
 * Keeps one server-wide saved ledger of owned drones and of docking stations, loaded or created
 * through get and written through CODEC. Live drone entities feed it via update, which copies
 * their state into a Record keyed by entity UUID and marks the data dirty so the server saves it,
 * while remove drops records. assignNumber picks per-owner drone numbers from the same records
 * that ownedBy and count read. Docks are stored under a dimension-plus-position key, so addDock on
 * an occupied spot replaces the old entry, and docksFor filters docks by dimension and owner and
 * orders them by distance.
 */
package net.solvatro.drones.drone;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Server-wide saved ledger of owned drones and docking stations.
 *
 * <p>One record per drone entity, keyed by its UUID, holding the owner's
 * drone number and light indexing data (type, dimension, last-known
 * position, charge, battery, status and task).
 */
public final class DroneRegistry extends SavedData {

    public static final int MAX_DRONES_PER_PLAYER = 5;

    /**
     * Decoding builds a fresh registry through fromNbt, and encoding writes every drone and dock
     * into a new CompoundTag via save.
     */
    private static final Codec<DroneRegistry> CODEC = CompoundTag.CODEC.xmap(
            DroneRegistry::fromNbt, r -> r.save(new CompoundTag()));

    /**
     * Saved under the id drones:drones_registry; DroneRegistry::new supplies the empty ledger when
     * nothing has been saved yet.
     */
    private static final SavedDataType<DroneRegistry> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("drones", "drones_registry"),
            DroneRegistry::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    public static DroneRegistry get(MinecraftServer server) {
        // computeIfAbsent returns the instance the server's data storage already holds, loading or
        // creating it on first use, so all callers on one server share one ledger.
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Snapshot of a drone's last reported state: droneId and owner are fixed at creation, while
     * every other field is overwritten by each update call.
     */
    public static final class Record {
        public final UUID droneId;
        public final UUID owner;
        public int number;                  // owner's drone number
        public Identifier type;
        public ResourceKey<Level> dimension;
        public Vec3 pos = Vec3.ZERO;
        public int charge;
        public boolean hasBattery;
        public DroneStatus status = DroneStatus.LANDED;
        public DroneTask task = DroneTask.IDLE;

        Record(UUID droneId, UUID owner) {
            this.droneId = droneId;
            this.owner = owner;
        }

        /**
         * Stores both UUIDs through UUIDUtil.CODEC and the enums by constant name, so read must
         * use the same keys and decoding.
         */
        CompoundTag write() {
            CompoundTag n = new CompoundTag();
            n.store("Id", UUIDUtil.CODEC, droneId);
            n.store("Owner", UUIDUtil.CODEC, owner);
            n.putInt("Number", number);
            n.putString("Type", type.toString());
            n.putString("Dim", dimension.identifier().toString());
            n.putDouble("X", pos.x);
            n.putDouble("Y", pos.y);
            n.putDouble("Z", pos.z);
            n.putInt("Charge", charge);
            n.putBoolean("HasBattery", hasBattery);
            n.putString("Status", status.name());
            n.putString("Task", task.name());
            return n;
        }

        /**
         * Id and Owner are required, and orElseThrow throws when either is absent, which fromNbt
         * catches to skip the record. Other fields fall back to defaults, and status or task names
         * that match no constant become LANDED and IDLE via parse.
         */
        static Record read(CompoundTag n) {
            Record r = new Record(
                    n.read("Id", UUIDUtil.CODEC).orElseThrow(),
                    n.read("Owner", UUIDUtil.CODEC).orElseThrow());
            r.number = n.getIntOr("Number", 0);
            r.type = Identifier.parse(n.getStringOr("Type", ""));
            r.dimension = ResourceKey.create(Registries.DIMENSION,
                    Identifier.parse(n.getStringOr("Dim", "")));
            r.pos = new Vec3(n.getDoubleOr("X", 0), n.getDoubleOr("Y", 0), n.getDoubleOr("Z", 0));
            r.charge = n.getIntOr("Charge", 0);
            r.hasBattery = n.getBooleanOr("HasBattery", false);
            r.status = parse(DroneStatus.class, n.getStringOr("Status", ""), DroneStatus.LANDED);
            r.task = parse(DroneTask.class, n.getStringOr("Task", ""), DroneTask.IDLE);
            return r;
        }
    }

    /** A docking station; a null owner means any owner's drone may use it. */
    public record DockEntry(ResourceKey<Level> dimension, net.minecraft.core.BlockPos pos, @org.jetbrains.annotations.Nullable UUID owner) {
        public @org.jetbrains.annotations.Nullable UUID owner() { return owner; }
    }

    /**
     * Insertion-ordered, so save writes drones in the order they were first recorded.
     */
    private final Map<UUID, Record> drones = new LinkedHashMap<>();
    /**
     * Keyed by dockKey, so there is at most one dock per block position per dimension.
     */
    private final Map<String, DockEntry> docks = new HashMap<>();

    @Nullable
    public Record get(UUID droneId) {
        return drones.get(droneId);
    }

    /**
     * Scans every record and returns a new list sorted by drone number, so an owner holding
     * numbers 3, 1 and 2 gets them back as 1, 2, 3.
     */
    public List<Record> ownedBy(UUID owner) {
        List<Record> out = new ArrayList<>();
        for (Record r : drones.values()) if (r.owner.equals(owner)) out.add(r);
        out.sort(Comparator.comparingInt(r -> r.number));
        return out;
    }

    /**
     * Uses the same owner filter as ownedBy but counts without building or sorting a list.
     */
    public int count(UUID owner) {
        int n = 0;
        for (Record r : drones.values()) if (r.owner.equals(owner)) n++;
        return n;
    }

    /** Smallest free number for {@code owner}; {@code preferred} wins if free and within 1..MAX. */
    public int assignNumber(UUID owner, int preferred) {
        // Slots 0 to MAX+1, which is 0 to 6 with MAX at 5. Slot 0 is never marked, and existing
        // numbers outside 1 to 6 are ignored.
        boolean[] used = new boolean[MAX_DRONES_PER_PLAYER + 2];
        for (Record r : drones.values()) {
            if (r.owner.equals(owner) && r.number > 0 && r.number < used.length) used[r.number] = true;
        }
        // Example: the owner holds 1, 2 and 4 and prefers 2. Since 2 is taken, the loop below
        // returns 3. Preferring 5 would return 5.
        if (preferred > 0 && preferred <= MAX_DRONES_PER_PLAYER && !used[preferred]) return preferred;
        for (int i = 1; i < used.length; i++) if (!used[i]) return i;
        // Reached only when numbers 1 to 6 are all taken, giving 7.
        return used.length;
    }

    /** Upsert from a loaded (server-side) drone entity and mark dirty. Drones without an owner are ignored. */
    public void update(AbstractDroneEntity drone) {
        UUID owner = drone.getOwnerUuid();
        // Ownerless drones get no record at all.
        if (owner == null) return;
        Record r = drones.get(drone.getUUID());
        if (r == null) {
            r = new Record(drone.getUUID(), owner);
            drones.put(drone.getUUID(), r);
        }
        // Every call overwrites all tracked fields and marks the data dirty, even when nothing
        // changed.
        r.number = drone.getDroneNumber();
        r.type = drone.getDroneType().id;
        r.dimension = drone.level().dimension();
        r.pos = drone.position();
        r.charge = drone.getCharge();
        r.hasBattery = drone.hasBattery();
        r.status = drone.getStatus();
        r.task = drone.getTask();
        setDirty();
    }

    public void remove(UUID droneId) {
        // Only a removal that actually found a record marks the data dirty.
        if (drones.remove(droneId) != null) setDirty();
    }

    // docking stations -----------------------------------------------------

    public void addDock(ResourceKey<Level> dim, net.minecraft.core.BlockPos pos, @Nullable UUID owner) {
        // Storing an immutable BlockPos means a MutableBlockPos passed in cannot alter the entry
        // later. Re-adding at the same spot also replaces the owner.
        docks.put(dockKey(dim, pos), new DockEntry(dim, pos.immutable(), owner));
        setDirty();
    }

    public void removeDock(ResourceKey<Level> dim, net.minecraft.core.BlockPos pos) {
        if (docks.remove(dockKey(dim, pos)) != null) setDirty();
    }

    /** Docks in {@code dim} an {@code owner}'s drone may land in, nearest to {@code from} first. */
    public List<DockEntry> docksFor(ResourceKey<Level> dim, UUID owner, Vec3 from) {
        // A dock qualifies when it is in dim and is either public (null owner) or belongs to
        // owner.
        List<DockEntry> out = new ArrayList<>();
        for (DockEntry d : docks.values()) {
            if (d.dimension.equals(dim) && (d.owner == null || d.owner.equals(owner))) out.add(d);
        }
        // distToCenterSqr measures squared distance to the block's centre, which gives the same
        // order as true distance.
        out.sort(Comparator.comparingDouble(d -> d.pos.distToCenterSqr(from)));
        return out;
    }

    private static String dockKey(ResourceKey<Level> dim, net.minecraft.core.BlockPos pos) {
        // Joins the dimension id, "@" and the position packed into a long.
        return dim.identifier() + "@" + pos.asLong();
    }

    // persistence ----------------------------------------------------------

    private CompoundTag save(CompoundTag nbt) {
        // Drones go under "Drones" as Record.write tags, and docks go under "Docks" with Dim,
        // packed Pos and, for owned docks only, Owner.
        ListTag list = new ListTag();
        for (Record r : drones.values()) list.add(r.write());
        nbt.put("Drones", list);
        ListTag dockList = new ListTag();
        for (DockEntry d : docks.values()) {
            CompoundTag n = new CompoundTag();
            n.putString("Dim", d.dimension.identifier().toString());
            n.putLong("Pos", d.pos.asLong());
            // Omitting Owner for public docks is what makes fromNbt read them back with a null
            // owner.
            if (d.owner != null) n.store("Owner", UUIDUtil.CODEC, d.owner);
            dockList.add(n);
        }
        nbt.put("Docks", dockList);
        return nbt;
    }

    private static DroneRegistry fromNbt(CompoundTag nbt) {
        DroneRegistry reg = new DroneRegistry();
        // getListOrEmpty yields an empty list when the key is missing, so a tag without drones or
        // docks loads as an empty ledger.
        ListTag list = nbt.getListOrEmpty("Drones");
        for (int i = 0; i < list.size(); i++) {
            try {
                // When two entries share a droneId, the later one replaces the earlier.
                Record r = Record.read(list.getCompoundOrEmpty(i));
                reg.drones.put(r.droneId, r);
            } catch (RuntimeException ignored) {
                // skip a corrupt record rather than sinking the whole ledger
            }
        }
        ListTag dockList = nbt.getListOrEmpty("Docks");
        for (int i = 0; i < dockList.size(); i++) {
            CompoundTag n = dockList.getCompoundOrEmpty(i);
            ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION,
                    Identifier.parse(n.getStringOr("Dim", "")));
            net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.of(n.getLongOr("Pos", 0L));
            // A missing Owner yields a public dock.
            UUID owner = n.read("Owner", UUIDUtil.CODEC).orElse(null);
            reg.docks.put(dockKey(dim, pos), new DockEntry(dim, pos, owner));
        }
        return reg;
    }

    /**
     * Any name that matches no constant of type returns fallback instead of throwing.
     */
    private static <E extends Enum<E>> E parse(Class<E> type, String name, E fallback) {
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
