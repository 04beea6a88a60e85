/*
 * Defines the network payloads for drones, each a record whose Type is keyed by a "drones:"
 * identifier and whose StreamCodec hands encoding to the record's own write and decoding to its
 * static read. There are no field tags in the buffer, so each read must take fields in exactly the
 * order its write puts them; if one field is out of place, every later field is misread. DroneInfo
 * and SwarmCandidate are nested snapshots with no Type or codec of their own, and DroneList and
 * SwarmMenu write them inline. Payloads that carry lists put a VarInt count first, and their
 * readers cap that count at 64.
 */
package net.solvatro.drones.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Networking payloads for the drones.
 */
public final class DronePayloads {

    /**
     * The class only holds nested payload types, and the private constructor stops it from being
     * instantiated.
     */
    private DronePayloads() {}

    /**
     * Every payload ID below is built here, so each one becomes "drones:<path>"; for example,
     * channel("gun_fire") gives drones:gun_fire. Two payloads given the same path would share one
     * identifier.
     */
    private static Identifier channel(String path) {
        return Identifier.fromNamespaceAndPath("drones", path);
    }

    /** Common shape of every packet in this class. */
    public interface Payload extends CustomPacketPayload {
        /**
         * Each implementation writes its fields in a fixed order that its static read mirrors, and
         * the CODEC lambdas call this method for encoding.
         */
        void write(FriendlyByteBuf buf);
    }

    // ------------------------------------------------------------------
    // Shared snapshots
    // ------------------------------------------------------------------

    /**
     * One deployed drone, as the owner sees it.
     */
    public record DroneInfo(UUID id, int number, Identifier type, Vec3 pos,
                            String dimension, boolean sameDimension,
                            int charge, boolean hasBattery,
                            int status, int task, boolean linkable) {
        /**
         * The wire layout is, in order: UUID, number, type, x, y, z, dimension, sameDimension,
         * charge, hasBattery, status, task, linkable. read depends on this exact sequence.
         */
        void write(FriendlyByteBuf b) {
            b.writeUUID(id);
            b.writeVarInt(number);
            b.writeIdentifier(type);
            // The position is sent as three full-precision doubles, taking 24 bytes for x, y and
            // z.
            b.writeDouble(pos.x);
            b.writeDouble(pos.y);
            b.writeDouble(pos.z);
            b.writeUtf(dimension);
            b.writeBoolean(sameDimension);
            // Charge is a VarInt, so values from 0 to 127 take one byte and larger values take
            // more.
            b.writeVarInt(charge);
            b.writeBoolean(hasBattery);
            // writeByte keeps only the low 8 bits and readByte returns a signed byte, so status
            // and task round-trip unchanged only from -128 to 127; for example, 200 comes back as
            // -56.
            b.writeByte(status);
            b.writeByte(task);
            b.writeBoolean(linkable);
        }

        static DroneInfo read(FriendlyByteBuf b) {
            // Java evaluates constructor arguments left to right, so each read call here takes the
            // field written at the same position, including the three doubles for the Vec3.
            return new DroneInfo(b.readUUID(), b.readVarInt(), b.readIdentifier(),
                    new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readUtf(),
                    b.readBoolean(), b.readVarInt(), b.readBoolean(),
                    b.readByte(), b.readByte(), b.readBoolean());
        }
    }

    /** Drone list with the maximum count and an open flag; read at most 64 entries. */
    public record DroneList(List<DroneInfo> drones, int max,
                            boolean open) implements Payload {
        public static final Identifier ID = channel("drone_list");
        public static final CustomPacketPayload.Type<DroneList> TYPE = new CustomPacketPayload.Type<>(ID);
        /**
         * StreamCodec.of takes an encoder (buffer, value) and a decoder (buffer). Both point at
         * write and read, so the codec and the methods share one layout.
         */
        public static final StreamCodec<FriendlyByteBuf, DroneList> CODEC = StreamCodec.of(
                (b, p) -> p.write(b),
                b -> read(b));

        /**
         * This returns the shared TYPE constant, which ties every instance to the
         * drones:drone_list identifier.
         */
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

        @Override
        public void write(FriendlyByteBuf b) {
            // The count comes first so the reader knows how many DroneInfo entries to parse. max
            // and open follow the entries and can only be read after all of them have been
            // consumed.
            b.writeVarInt(drones.size());
            for (DroneInfo d : drones) d.write(b);
            b.writeVarInt(max);
            b.writeBoolean(open);
        }

        public static DroneList read(FriendlyByteBuf b) {
            // The announced count is clamped to 64 before the list is preallocated and filled. A
            // count of 10 reads 10 entries, and a count of 200 reads only 64.
            int n = Math.min(b.readVarInt(), 64);
            List<DroneInfo> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) list.add(DroneInfo.read(b));
            return new DroneList(list, b.readVarInt(), b.readBoolean());
        }
    }

    /** One drone in the swarm menu, with a reason code, distance and membership. */
    public record SwarmCandidate(DroneInfo info, int reason,
                                 int distance, boolean member) {
        /**
         * The embedded DroneInfo is written first, then reason, distance and member. read takes
         * DroneInfo.read first for the same reason.
         */
        void write(FriendlyByteBuf b) {
            info.write(b);
            b.writeVarInt(reason);
            b.writeVarInt(distance);
            b.writeBoolean(member);
        }

        /**
         * Reason and distance are VarInts, so small non-negative values take a single byte each.
         */
        static SwarmCandidate read(FriendlyByteBuf b) {
            return new SwarmCandidate(DroneInfo.read(b), b.readVarInt(),
                    b.readVarInt(), b.readBoolean());
        }
    }

    /** The swarm menu in one packet: candidate drones plus the leader and swarm state. */
    public record SwarmMenu(List<SwarmCandidate> drones, java.util.UUID leader,
                            boolean active, int max, boolean open) implements Payload {
        /**
         * The identifier is drones:swarm_menu, separate from drone_list, even though asList can
         * turn this payload into a DroneList.
         */
        public static final Identifier ID = channel("swarm_menu");
        public static final CustomPacketPayload.Type<SwarmMenu> TYPE = new CustomPacketPayload.Type<>(ID);
        public static final StreamCodec<FriendlyByteBuf, SwarmMenu> CODEC = StreamCodec.of(
                (b, p) -> p.write(b),
                b -> read(b));

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

        @Override
        public void write(FriendlyByteBuf b) {
            // The layout is the candidate count, the candidates, then the leader UUID as two
            // longs, active, max and open, in that order.
            b.writeVarInt(drones.size());
            for (SwarmCandidate d : drones) d.write(b);
            b.writeUUID(leader);
            b.writeBoolean(active);
            b.writeVarInt(max);
            b.writeBoolean(open);
        }

        public static SwarmMenu read(FriendlyByteBuf b) {
            // This uses the same 64 cap as DroneList.read. The trailing leader, active, max and
            // open are read only after the capped number of candidates.
            int n = Math.min(b.readVarInt(), 64);
            List<SwarmCandidate> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) list.add(SwarmCandidate.read(b));
            return new SwarmMenu(list, b.readUUID(), b.readBoolean(),
                    b.readVarInt(), b.readBoolean());
        }

        /** The same drones as a plain drone list, with the open flag cleared. */
        public DroneList asList() {
            // Only each candidate's DroneInfo is copied. Reason, distance, membership, leader and
            // active are dropped, and max is kept. For example, a menu with 3 candidates and max 8
            // gives a DroneList with 3 rows, max 8 and open false.
            List<DroneInfo> rows = new ArrayList<>(drones.size());
            for (SwarmCandidate c : drones) rows.add(c.info());
            return new DroneList(rows, max, false);
        }
    }

    /**
     * This carries an entity's network id as a VarInt followed by a drone UUID, and read takes
     * them back in that order.
     */
    public record PilotStart(int entityId, UUID droneId) implements Payload {
        public static final Identifier ID = channel("pilot_start");
        public static final CustomPacketPayload.Type<PilotStart> TYPE = new CustomPacketPayload.Type<>(ID);
        public static final StreamCodec<FriendlyByteBuf, PilotStart> CODEC = StreamCodec.of(
                (b, p) -> p.write(b), b -> read(b));

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

        @Override
        public void write(FriendlyByteBuf b) {
            b.writeVarInt(entityId);
            b.writeUUID(droneId);
        }

        public static PilotStart read(FriendlyByteBuf b) {
            return new PilotStart(b.readVarInt(), b.readUUID());
        }
    }

    /** Leave pilot mode. */
    public record PilotEnd(boolean toMenu) implements Payload {
        /**
         * This has the same one-boolean shape as ExitPilot but its own identifier,
         * drones:pilot_end, so the two are registered and handled as different payloads.
         */
        public static final Identifier ID = channel("pilot_end");
        public static final CustomPacketPayload.Type<PilotEnd> TYPE = new CustomPacketPayload.Type<>(ID);
        public static final StreamCodec<FriendlyByteBuf, PilotEnd> CODEC = StreamCodec.of(
                (b, p) -> p.write(b), b -> read(b));

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

        /**
         * The whole payload is a single boolean, one byte on the wire.
         */
        @Override
        public void write(FriendlyByteBuf b) { b.writeBoolean(toMenu); }

        public static PilotEnd read(FriendlyByteBuf b) {
            return new PilotEnd(b.readBoolean());
        }
    }

    /**
     * Corrected drone position for pilot mode.
     */
    public record PilotCorrection(Vec3 pos) implements Payload {
        public static final Identifier ID = channel("pilot_correction");
        public static final CustomPacketPayload.Type<PilotCorrection> TYPE = new CustomPacketPayload.Type<>(ID);
        public static final StreamCodec<FriendlyByteBuf, PilotCorrection> CODEC = StreamCodec.of(
                (b, p) -> p.write(b), b -> read(b));

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

        @Override
        public void write(FriendlyByteBuf b) {
            // x, y and z are written as doubles in that order, and read rebuilds the Vec3 from
            // three readDouble calls in the same order.
            b.writeDouble(pos.x);
            b.writeDouble(pos.y);
            b.writeDouble(pos.z);
        }

        public static PilotCorrection read(FriendlyByteBuf b) {
            return new PilotCorrection(new Vec3(b.readDouble(), b.readDouble(), b.readDouble()));
        }
    }

    /** A message for the pilot with a severity level. */
    public record PilotNotice(Component message, int level) implements Payload {
        public static final Identifier ID = channel("pilot_notice");
        /**
         * These severity values are sent through writeByte, so they and any future levels must
         * stay between -128 and 127 to come back unchanged.
         */
        public static final int INFO = 0, WARNING = 1, ERROR = 2;
        public static final CustomPacketPayload.Type<PilotNotice> TYPE = new CustomPacketPayload.Type<>(ID);
        public static final StreamCodec<FriendlyByteBuf, PilotNotice> CODEC = StreamCodec.of(
                (b, p) -> p.write(b), b -> read(b));

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

        @Override
        public void write(FriendlyByteBuf b) {
            // The context-free Component codec needs no registry access, so it can encode onto a
            // plain FriendlyByteBuf. The message comes before the level byte.
            ComponentSerialization.TRUSTED_CONTEXT_FREE_STREAM_CODEC.encode(b, message);
            b.writeByte(level);
        }

        public static PilotNotice read(FriendlyByteBuf b) {
            // The component is decoded before readByte, matching the write order.
            return new PilotNotice(
                    ComponentSerialization.TRUSTED_CONTEXT_FREE_STREAM_CODEC.decode(b),
                    b.readByte());
        }
    }

    /** Position and velocity correction for the piloted body. */
    public record PilotBody(Vec3 pos, Vec3 velocity) implements Payload {
        public static final Identifier ID = channel("pilot_body");
        public static final CustomPacketPayload.Type<PilotBody> TYPE = new CustomPacketPayload.Type<>(ID);
        public static final StreamCodec<FriendlyByteBuf, PilotBody> CODEC = StreamCodec.of(
                (b, p) -> p.write(b), b -> read(b));

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

        @Override
        public void write(FriendlyByteBuf b) {
            // Six doubles are written, position first and then velocity, and read builds the first
            // Vec3 from the first three values.
            b.writeDouble(pos.x); b.writeDouble(pos.y); b.writeDouble(pos.z);
            b.writeDouble(velocity.x); b.writeDouble(velocity.y); b.writeDouble(velocity.z);
        }

        public static PilotBody read(FriendlyByteBuf b) {
            return new PilotBody(new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                    new Vec3(b.readDouble(), b.readDouble(), b.readDouble()));
        }
    }

    /** Swarm state: member count and current tactic. */
    public record SwarmStatus(int members, int tactic) implements Payload {
        public static final Identifier ID = channel("swarm_status");
        public static final CustomPacketPayload.Type<SwarmStatus> TYPE = new CustomPacketPayload.Type<>(ID);
        public static final StreamCodec<FriendlyByteBuf, SwarmStatus> CODEC = StreamCodec.of(
                (b, p) -> p.write(b), b -> read(b));

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

        @Override
        public void write(FriendlyByteBuf b) {
            // Both values are VarInts, member count first and tactic second.
            b.writeVarInt(members);
            b.writeVarInt(tactic);
        }

        public static SwarmStatus read(FriendlyByteBuf b) {
            return new SwarmStatus(b.readVarInt(), b.readVarInt());
        }
    }

    /**
     * A gun shot from an entity: start and end of the shot, hit kind,
     * tracer flag and the struck block state id.
     */
    public record GunFire(int entityId, Vec3 from, Vec3 to, int hit,
                          boolean tracer, int blockStateId) implements Payload {
        public static final Identifier ID = channel("gun_fire");
        public static final CustomPacketPayload.Type<GunFire> TYPE = new CustomPacketPayload.Type<>(ID);
        public static final StreamCodec<FriendlyByteBuf, GunFire> CODEC = StreamCodec.of(
                (b, p) -> p.write(b), b -> read(b));

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

        @Override
        public void write(FriendlyByteBuf b) {
            // The layout is the entity id, the start point, the end point, hit as a single byte,
            // the tracer flag and the block state id as a VarInt. hit must fit between -128 and
            // 127 to round-trip.
            b.writeVarInt(entityId);
            b.writeDouble(from.x); b.writeDouble(from.y); b.writeDouble(from.z);
            b.writeDouble(to.x); b.writeDouble(to.y); b.writeDouble(to.z);
            b.writeByte(hit);
            b.writeBoolean(tracer);
            b.writeVarInt(blockStateId);
        }

        public static GunFire read(FriendlyByteBuf b) {
            // The two Vec3 constructions are evaluated left to right, so the first three doubles
            // form from and the next three form to.
            return new GunFire(b.readVarInt(),
                    new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                    new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                    b.readByte(), b.readBoolean(), b.readVarInt());
        }
    }

    /** A drone wreck at a position, with its yaw and battery flag. */
    public record DroneWreck(Vec3 pos, float yaw, boolean battery) implements Payload {
        public static final Identifier ID = channel("drone_wreck");
        public static final CustomPacketPayload.Type<DroneWreck> TYPE = new CustomPacketPayload.Type<>(ID);
        public static final StreamCodec<FriendlyByteBuf, DroneWreck> CODEC = StreamCodec.of(
                (b, p) -> p.write(b), b -> read(b));

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

        @Override
        public void write(FriendlyByteBuf b) {
            // Three doubles for the position are followed by a 4-byte float yaw and a boolean,
            // which makes 29 bytes in total.
            b.writeDouble(pos.x); b.writeDouble(pos.y); b.writeDouble(pos.z);
            b.writeFloat(yaw);
            b.writeBoolean(battery);
        }

        public static DroneWreck read(FriendlyByteBuf b) {
            return new DroneWreck(new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                    b.readFloat(), b.readBoolean());
        }
    }

    /** Asks for the drone list. */
    public record RequestList() implements Payload {
        public static final Identifier ID = channel("request_list");
        public static final CustomPacketPayload.Type<RequestList> TYPE = new CustomPacketPayload.Type<>(ID);
        public static final StreamCodec<FriendlyByteBuf, RequestList> CODEC = StreamCodec.of(
                (b, p) -> p.write(b), b -> read(b));

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
        /**
         * No bytes are written, so the packet's arrival is the whole request. read builds a new
         * instance without consuming anything.
         */
        @Override public void write(FriendlyByteBuf b) {}
        public static RequestList read(FriendlyByteBuf b) { return new RequestList(); }
    }

    /** Selects a drone by id. */
    public record SelectDrone(UUID droneId) implements Payload {
        public static final Identifier ID = channel("select_drone");
        public static final CustomPacketPayload.Type<SelectDrone> TYPE = new CustomPacketPayload.Type<>(ID);
        public static final StreamCodec<FriendlyByteBuf, SelectDrone> CODEC = StreamCodec.of(
                (b, p) -> p.write(b), b -> read(b));

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

        /**
         * The payload is just the drone UUID, written as two longs, which is 16 bytes.
         */
        @Override
        public void write(FriendlyByteBuf b) { b.writeUUID(droneId); }

        public static SelectDrone read(FriendlyByteBuf b) {
            return new SelectDrone(b.readUUID());
        }
    }

    /**
     * Pilot mode control frame: position, look angles, movement input
     * and flag bits.
     */
    public record PilotInput(Vec3 pos, float yaw, float pitch,
                             float forward, float strafe, float vertical,
                             int flags) implements Payload {
        public static final Identifier ID = channel("pilot_input");
        public static final CustomPacketPayload.Type<PilotInput> TYPE = new CustomPacketPayload.Type<>(ID);
        public static final StreamCodec<FriendlyByteBuf, PilotInput> CODEC = StreamCodec.of(
                (b, p) -> p.write(b), b -> read(b));

        /** Flag bit for the trigger. */
        public static final int TRIGGER = 1;
        /** Flag bit for a jump press. */
        public static final int JUMP_PRESSED = 2;

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

        @Override
        public void write(FriendlyByteBuf b) {
            // Position is sent as doubles, while yaw, pitch and the three input axes are 4-byte
            // floats, written in the order read expects.
            b.writeDouble(pos.x); b.writeDouble(pos.y); b.writeDouble(pos.z);
            b.writeFloat(yaw);
            b.writeFloat(pitch);
            b.writeFloat(forward);
            b.writeFloat(strafe);
            b.writeFloat(vertical);
            // All flag bits are packed into one byte, so only bits 0 to 7 survive. For example,
            // TRIGGER | JUMP_PRESSED gives 3, and read recovers 3.
            b.writeByte(flags);
        }

        public static PilotInput read(FriendlyByteBuf b) {
            // This reads three doubles for pos, then yaw, pitch, forward, strafe and vertical as
            // floats, then the flags byte.
            return new PilotInput(new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                    b.readFloat(), b.readFloat(), b.readFloat(),
                    b.readFloat(), b.readFloat(), b.readByte());
        }
    }

    /**
     * A button was pressed, identified by its index.
     */
    public record PressButton(int button) implements Payload {
        public static final Identifier ID = channel("press_button");
        public static final CustomPacketPayload.Type<PressButton> TYPE = new CustomPacketPayload.Type<>(ID);
        public static final StreamCodec<FriendlyByteBuf, PressButton> CODEC = StreamCodec.of(
                (b, p) -> p.write(b), b -> read(b));

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

        /**
         * The button index is a VarInt, so indices from 0 to 127 take one byte.
         */
        @Override
        public void write(FriendlyByteBuf b) { b.writeVarInt(button); }

        public static PressButton read(FriendlyByteBuf b) {
            return new PressButton(b.readVarInt());
        }
    }

    /** Asks for the swarm menu. */
    public record RequestSwarmMenu() implements Payload {
        public static final Identifier ID = channel("request_swarm_menu");
        public static final CustomPacketPayload.Type<RequestSwarmMenu> TYPE = new CustomPacketPayload.Type<>(ID);
        public static final StreamCodec<FriendlyByteBuf, RequestSwarmMenu> CODEC = StreamCodec.of(
                (b, p) -> p.write(b), b -> read(b));

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
        /**
         * Like RequestList, this writes and reads nothing, so an empty packet on this identifier
         * is the whole request.
         */
        @Override public void write(FriendlyByteBuf b) {}
        public static RequestSwarmMenu read(FriendlyByteBuf b) { return new RequestSwarmMenu(); }
    }

    /**
     * Commit the swarm menu's selection of wingmen; read at most 64 ids.
     */
    public record SwarmSelect(java.util.List<UUID> wingmen) implements Payload {
        public static final Identifier ID = channel("swarm_select");
        public static final CustomPacketPayload.Type<SwarmSelect> TYPE = new CustomPacketPayload.Type<>(ID);
        public static final StreamCodec<FriendlyByteBuf, SwarmSelect> CODEC = StreamCodec.of(
                (b, p) -> p.write(b), b -> read(b));

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

        @Override
        public void write(FriendlyByteBuf b) {
            // A VarInt count is followed by one 16-byte UUID per wingman.
            b.writeVarInt(wingmen.size());
            for (UUID id : wingmen) b.writeUUID(id);
        }

        public static SwarmSelect read(FriendlyByteBuf b) {
            // The count is capped at 64 before reading. For example, a count of 3 reads 3 UUIDs,
            // and a count of 100 reads only 64.
            int n = Math.min(b.readVarInt(), 64);
            java.util.List<UUID> ids = new java.util.ArrayList<>(n);
            for (int i = 0; i < n; i++) ids.add(b.readUUID());
            return new SwarmSelect(ids);
        }
    }

    /** Asks to leave pilot mode. */
    public record ExitPilot(boolean toMenu) implements Payload {
        /**
         * The identifier is drones:exit_pilot, distinct from PilotEnd's drones:pilot_end, even
         * though both carry the same single toMenu boolean.
         */
        public static final Identifier ID = channel("exit_pilot");
        public static final CustomPacketPayload.Type<ExitPilot> TYPE = new CustomPacketPayload.Type<>(ID);
        public static final StreamCodec<FriendlyByteBuf, ExitPilot> CODEC = StreamCodec.of(
                (b, p) -> p.write(b), b -> read(b));

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

        @Override
        public void write(FriendlyByteBuf b) { b.writeBoolean(toMenu); }

        public static ExitPilot read(FriendlyByteBuf b) {
            return new ExitPilot(b.readBoolean());
        }
    }
}
