/*
 * Defines every custom packet the slaughterbot tablet exchanges between client and server, and
 * wires the server's handling of the client-sent ones. Each packet is a record that writes its own
 * fields, and its codec reads them back in the same order. registerPayloads makes the types and
 * codecs known to both directions. registerServerReceivers then routes each client packet, keyed
 * to the sending player, to Missions, StructureScanner or WorldSurvey. Five receivers drop the
 * packet unless the sender holds the tablet, Select checks only when locking a target, and Abort,
 * Wake and plan-type Order answer at once through DronesNetworking.
 */
package net.solvatro.drones.slaughterbot;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.solvatro.drones.network.DronePayloads;
import net.solvatro.drones.network.DronesNetworking;
import net.solvatro.drones.registry.ModItems;
import net.solvatro.drones.slaughterbot.map.WorldSurvey;
import net.solvatro.drones.slaughterbot.mission.Missions;
import net.solvatro.drones.slaughterbot.mission.StructureScanner;
import net.solvatro.drones.slaughterbot.mission.TargetGroups;

/**
 * The slaughterbot tablet's network protocol: payload types, their codecs and the server-side receivers.
 */
public final class SlaughterbotNet {
    /**
     * Private constructor: the class holds only static members and nested records, so it is never
     * instantiated.
     */
    private SlaughterbotNet() {}

    // ---- payloads ----

    private static <T extends DronePayloads.Payload> CustomPacketPayload.Type<T> typeOf(String path) {
        // Every payload id shares the "drones" namespace, so the path alone tells the types apart;
        // each record below passes its own distinct path.
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("drones", path));
    }


    // ---- registration ----

    public static void registerPayloads() {
        // Each codec is declared over FriendlyByteBuf, and cast() widens it to the
        // RegistryFriendlyByteBuf the play registries expect. This works because that buffer is a
        // FriendlyByteBuf subclass.
        PayloadTypeRegistry<RegistryFriendlyByteBuf> s2c = PayloadTypeRegistry.clientboundPlay();
        s2c.register(Status.TYPE,        Status.CODEC.cast());
        s2c.register(StructureBatch.TYPE, StructureBatch.CODEC.cast());
        s2c.register(Plan.TYPE,          Plan.CODEC.cast());
        s2c.register(LaunchResult.TYPE,  LaunchResult.CODEC.cast());
        s2c.register(Blast.TYPE,         Blast.CODEC.cast());
        s2c.register(FeedStart.TYPE,     FeedStart.CODEC.cast());
        s2c.register(FeedClip.TYPE,      FeedClip.CODEC.cast());
        s2c.register(FeedEnd.TYPE,       FeedEnd.CODEC.cast());
        // Anim is registered here and again in the serverbound list because the same record
        // carries a client's own pose up and the relayed pose down.
        s2c.register(Anim.TYPE,          Anim.CODEC.cast());
        s2c.register(MapTile.TYPE,       MapTile.CODEC.cast());
        // Each of these nine client-to-server types has a matching receiver in
        // registerServerReceivers.
        PayloadTypeRegistry<RegistryFriendlyByteBuf> c2s = PayloadTypeRegistry.serverboundPlay();
        c2s.register(Wake.TYPE,        Wake.CODEC.cast());
        c2s.register(Select.TYPE,      Select.CODEC.cast());
        c2s.register(Order.TYPE,       Order.CODEC.cast());
        c2s.register(Anim.TYPE,        Anim.CODEC.cast());
        c2s.register(MapTileRequest.TYPE, MapTileRequest.CODEC.cast());
        c2s.register(FeedLeave.TYPE,   FeedLeave.CODEC.cast());
        c2s.register(FeedWatch.TYPE,   FeedWatch.CODEC.cast());
        c2s.register(Abort.TYPE,       Abort.CODEC.cast());
        c2s.register(FeedAct.TYPE,     FeedAct.CODEC.cast());
    }

    /**
     * Each handler gets the decoded payload p and a context whose player() is the sender. Every
     * action below is therefore tied to the connection that sent the packet, not to any id carried
     * inside it.
     */
    public static void registerServerReceivers() {
        // Leaving has no tablet check, so a player who has already put the tablet away can still
        // release the feed.
        ServerPlayNetworking.registerGlobalReceiver(FeedLeave.TYPE, (p, ctx) -> Missions.leaveFeed(ctx.player()));
        // Joining is gated on actually carrying the tablet: the packet is client-fired and must not be trusted.
        ServerPlayNetworking.registerGlobalReceiver(FeedWatch.TYPE, (p, ctx) -> {
            if (holdsTablet(ctx.player())) Missions.watchFeed(ctx.player());
        });
        ServerPlayNetworking.registerGlobalReceiver(Abort.TYPE, (p, ctx) -> {
            if (holdsTablet(ctx.player())) {
                Missions.abort(ctx.player());
                // Push the updated counts right away so the client's status doesn't go stale.
                int[] ready = Missions.unitsReady(ctx.player());
                // unitsReady yields two counts: slot 0 fills Status.units and slot 1 Status.boxes.
                // Because this runs after abort, the counts already reflect it.
                DronesNetworking.send(ctx.player(), new Status(ready[0], ready[1], Missions.closedFeed(ctx.player()),
                        Missions.striking(ctx.player())));
            }
        });
        // The act value is passed on as received; FeedAct's constants name 0, 1 and 2 as SKIP,
        // RECALL and ABORT.
        ServerPlayNetworking.registerGlobalReceiver(FeedAct.TYPE, (p, ctx) -> Missions.feedAct(ctx.player(), p.act()));
        // The tablet player's live pose, relayed to everyone tracking them except the sender.
        ServerPlayNetworking.registerGlobalReceiver(Anim.TYPE, (p, ctx) -> {
            ServerPlayer from = ctx.player();
            // Every pose field is copied, but entityId is replaced with the sender's own id, so
            // whatever id the client put in the packet is ignored.
            Anim relay = new Anim(from.getId(), p.tabletUp(), p.px(), p.py(), p.touches(), p.act(), p.at(), p.opening());
            // PlayerLookup.tracking lists the players whose clients track this player; the
            // identity check keeps the sender from receiving its own pose back.
            for (ServerPlayer to : PlayerLookup.tracking(from)) {
                if (to != from) DronesNetworking.send(to, relay);
            }
        });
        ServerPlayNetworking.registerGlobalReceiver(MapTileRequest.TYPE, (p, ctx) -> {
            // Level and tile coordinates are forwarded exactly as the client sent them.
            if (holdsTablet(ctx.player())) WorldSurvey.request(ctx.player(), p.level(), p.tx(), p.tz());
        });
        ServerPlayNetworking.registerGlobalReceiver(Wake.TYPE, (p, ctx) -> {
            // Without the tablet in hand the packet is dropped.
            if (!holdsTablet(ctx.player())) return;
            // The unit counts are answered on every wake.
            int[] ready = Missions.unitsReady(ctx.player());
            DronesNetworking.send(ctx.player(), new Status(ready[0], ready[1], Missions.closedFeed(ctx.player()),
                    Missions.striking(ctx.player())));
            // The scan is requested only after the status reply has gone out, and only when the
            // client set scan, using the x and z it sent.
            if (p.scan()) StructureScanner.request(ctx.player(), p.x(), p.z());
        });
        ServerPlayNetworking.registerGlobalReceiver(Select.TYPE, (p, ctx) -> {
            // Only -1L is the cancel sentinel, and it is checked before the tablet test. Any other
            // value, including other negatives, goes to Missions.select as a structure key.
            if (p.key() == -1L) Missions.cancelSelection(ctx.player());   // unlocking needs no tablet
            else if (holdsTablet(ctx.player())) Missions.select(ctx.player(), p.key());
        });
        ServerPlayNetworking.registerGlobalReceiver(Order.TYPE, (p, ctx) -> {
            // Both branches need the tablet; launch decides whether the order is carried out or
            // only previewed.
            if (!holdsTablet(ctx.player())) return;
            if (p.launch()) {
                // groups is used only on this path, since Missions.plan is not given it. This
                // handler itself sends no reply for a launch.
                Missions.launch(ctx.player(), p.mode(), p.groups(), p.key(), p.name(), p.radius(), p.x(), p.z());
            } else {
                Missions.Plan plan = Missions.plan(ctx.player(), p.mode(), p.key(), p.name(), p.radius(), p.x(), p.z());
                // The plan's message component is flattened to plain text with getString(), and
                // its distance is cast to int for the wire.
                DronesNetworking.send(ctx.player(), new Plan(plan.ok(), plan.message().getString(),
                        plan.units(), (int) plan.distance(), plan.etaTicks(), plan.range(), plan.census()));
            }
        });
    }

    /** True when the player is holding the drone tablet in either hand. */
    private static boolean holdsTablet(ServerPlayer p) {
        // The check compares the item type only, so any stack of the tablet item passes, whatever
        // its count or data.
        return p.getMainHandItem().is(ModItems.TABLET) || p.getOffhandItem().is(ModItems.TABLET);
    }

    /**
     * Sent by the tablet client on waking. The server answers with a Status, and x and z matter
     * only when scan asks for a structure scan.
     */
    public record Wake(int x, int z, boolean scan) implements DronePayloads.Payload {
        public static final CustomPacketPayload.Type<Wake> TYPE = typeOf("tablet_wake");
        /**
         * Every CODEC in this class encodes by calling the record's own write and decodes with
         * reads in the same order. Changing either side alone would misread every field that
         * follows.
         */
        public static final StreamCodec<FriendlyByteBuf, Wake> CODEC = StreamCodec.of((b, p) -> p.write(b),
                b -> new Wake(b.readVarInt(), b.readVarInt(), b.readBoolean()));
        /**
         * VarInts keep small coordinates short, but a negative coordinate always takes five bytes.
         */
        @Override public void write(FriendlyByteBuf b) { b.writeVarInt(x); b.writeVarInt(z); b.writeBoolean(scan); }
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client request for one terrain map tile. */
    public record MapTileRequest(int level, int tx, int tz) implements DronePayloads.Payload {
        public static final CustomPacketPayload.Type<MapTileRequest> TYPE = typeOf("tablet_map_request");
        public static final StreamCodec<FriendlyByteBuf, MapTileRequest> CODEC = StreamCodec.of((b, p) -> p.write(b),
                b -> new MapTileRequest(b.readVarInt(), b.readVarInt(), b.readVarInt()));
        /**
         * All three are VarInts, the same layout MapTile uses for its first three fields.
         */
        @Override public void write(FriendlyByteBuf b) { b.writeVarInt(level); b.writeVarInt(tx); b.writeVarInt(tz); }
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    /** The player picked a structure on the map: lock onto it, or pass -1 to cancel the selection. */
    public record Select(long key) implements DronePayloads.Payload {
        public static final CustomPacketPayload.Type<Select> TYPE = typeOf("tablet_select");
        public static final StreamCodec<FriendlyByteBuf, Select> CODEC = StreamCodec.of((b, p) -> p.write(b),
                b -> new Select(b.readLong()));
        /**
         * The key is a fixed 8-byte long, so the -1 sentinel and any real key cost the same.
         */
        @Override public void write(FriendlyByteBuf b) { b.writeLong(key); }
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Plan or launch order from the tablet; the server answers a plan with a {@link Plan} preview.
     */
    public record Order(int mode, int groups, long key, String name, int radius, int x, int z, boolean launch) implements DronePayloads.Payload {
        public static final CustomPacketPayload.Type<Order> TYPE = typeOf("tablet_order");
        public static final StreamCodec<FriendlyByteBuf, Order> CODEC = StreamCodec.of((b, p) -> p.write(b),
                b -> new Order(b.readVarInt(), b.readVarInt(), b.readLong(), b.readUtf(32),
                        b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readBoolean()));
        @Override public void write(FriendlyByteBuf b) {
            b.writeVarInt(mode); b.writeVarInt(groups); b.writeLong(key);
            // The name is cut to 32 characters first, because writeUtf with a limit of 32 fails
            // encoding on anything longer. A 40-character name goes out as its first 32.
            b.writeUtf(name.length() > 32 ? name.substring(0, 32) : name, 32);
            // launch is the last field; the receiver branches on it between the plan preview and
            // the launch.
            b.writeVarInt(radius); b.writeVarInt(x); b.writeVarInt(z); b.writeBoolean(launch);
        }
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server status for the tablet: ready units, boxes, and the live feed and striking labels. */
    public record Status(int units, int boxes, String live, String striking) implements DronePayloads.Payload {
        public static final CustomPacketPayload.Type<Status> TYPE = typeOf("tablet_status");
        public static final StreamCodec<FriendlyByteBuf, Status> CODEC = StreamCodec.of((b, p) -> p.write(b),
                b -> new Status(b.readVarInt(), b.readVarInt(), b.readUtf(64), b.readUtf(64)));
        @Override public void write(FriendlyByteBuf b) {
            // Both places in this class that build a Status fill units and boxes from the two
            // slots of Missions.unitsReady.
            b.writeVarInt(units); b.writeVarInt(boxes);
            // Both labels are truncated to the reader's readUtf(64) limit, so a 70-character label
            // arrives as its first 64.
            b.writeUtf(live.length() > 64 ? live.substring(0, 64) : live, 64);
            b.writeUtf(striking.length() > 64 ? striking.substring(0, 64) : striking, 64);
        }
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** One structure as sent to the client. */
    public record StructureInfo(long key, Identifier type, BoundingBox box, String label) {}
    /**
     * A batch of scanned structures together with the scan's progress.
     */
    public record StructureBatch(List<StructureInfo> entries, int progress) implements DronePayloads.Payload {
        public static final CustomPacketPayload.Type<StructureBatch> TYPE = typeOf("tablet_structures");
        public static final StreamCodec<FriendlyByteBuf, StructureBatch> CODEC = StreamCodec.of((b, p) -> p.write(b),
                StructureBatch::read);

        /** Builds a batch from the scanner's entries, copied field by field. */
        public StructureBatch(List<StructureScanner.Entry> found, int progress, boolean wireMark) {
            // Conversion runs before the canonical constructor, so the record only ever holds
            // StructureInfo values, never scanner entries.
            this(convert(found), progress);
        }

        private static List<StructureInfo> convert(List<StructureScanner.Entry> found) {
            // A fresh list is built, so later changes to the scanner's list do not reach this
            // batch.
            List<StructureInfo> out = new ArrayList<>();
            for (StructureScanner.Entry e : found) out.add(new StructureInfo(e.key(), e.type(), e.box(), e.label()));
            return out;
        }

        @Override public void write(FriendlyByteBuf b) {
            // The layout is a VarInt count, then per entry a long key, an identifier, six VarInt
            // bounds and a label, and finally the progress VarInt.
            b.writeVarInt(entries.size());
            for (StructureInfo e : entries) {
                b.writeLong(e.key()); b.writeIdentifier(e.type());
                BoundingBox x = e.box();
                b.writeVarInt(x.minX()); b.writeVarInt(x.minY()); b.writeVarInt(x.minZ());
                b.writeVarInt(x.maxX()); b.writeVarInt(x.maxY()); b.writeVarInt(x.maxZ());
                // Labels must be at most 64 characters here, because writeUtf fails encoding on
                // anything longer.
                b.writeUtf(e.label(), 64);
            }
            b.writeVarInt(progress);
        }
        static StructureBatch read(FriendlyByteBuf b) {
            int n = Math.min(b.readVarInt(), 512); // capped so a malformed count can't force a huge allocation
            List<StructureInfo> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                long key = b.readLong(); Identifier type = b.readIdentifier();
                // The six VarInts are read as min X, Y, Z then max X, Y, Z. This matches both the
                // write order and BoundingBox's constructor parameters.
                BoundingBox box = new BoundingBox(b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt());
                out.add(new StructureInfo(key, type, box, b.readUtf(64)));
            }
            // Progress comes after the last entry on the wire, so it is read only once the loop
            // has finished.
            return new StructureBatch(out, b.readVarInt());
        }
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * The plan preview, including the target census; {@link #hostile()} sums the hostile groups from it.
     */
    public record Plan(boolean ok, String message, int units, int distance, int etaTicks, int range, int[] census)
            implements DronePayloads.Payload {
        public static final CustomPacketPayload.Type<Plan> TYPE = typeOf("tablet_plan");
        public static final StreamCodec<FriendlyByteBuf, Plan> CODEC = StreamCodec.of((b, p) -> p.write(b),
                b -> new Plan(b.readBoolean(), b.readUtf(256), b.readVarInt(), b.readVarInt(), b.readVarInt(),
                        b.readVarInt(), readCensus(b)));
        private static int[] readCensus(FriendlyByteBuf b) {
            // The array gets min(8, sent count) slots, so a count of 12 yields 8. A negative count
            // keeps its sign through Math.min, and the array allocation then throws.
            int[] c = new int[Math.min(8, b.readVarInt())];
            for (int i = 0; i < c.length; i++) c[i] = b.readVarInt();
            return c;
        }
        @Override public void write(FriendlyByteBuf b) {
            // The message uses the same 256-character limit as the reader; a longer message fails
            // encoding.
            b.writeBoolean(ok); b.writeUtf(message, 256); b.writeVarInt(units);
            b.writeVarInt(distance); b.writeVarInt(etaTicks); b.writeVarInt(range);
            b.writeVarInt(census.length);   // length prefix; the reader caps it at 8
            // Negative counts are clamped to zero on the wire. A census of {3, -1, 0, 5} is sent
            // as 4, 3, 0, 0, 5, and counted() is then true on the client.
            for (int n : census) b.writeVarInt(Math.max(0, n));
        }
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
        /** True when the census carries at least four counts. */
        public boolean counted() { return census.length >= 4; }
        /** The number of hostile targets in the census. */
        public int hostile() { return TargetGroups.hostile(census); }
    }

    /** Outcome of a launch request. */
    public record LaunchResult(boolean ok, String message) implements DronePayloads.Payload {
        public static final CustomPacketPayload.Type<LaunchResult> TYPE = typeOf("tablet_launch");
        public static final StreamCodec<FriendlyByteBuf, LaunchResult> CODEC = StreamCodec.of((b, p) -> p.write(b),
                b -> new LaunchResult(b.readBoolean(), b.readUtf(256)));
        /**
         * Both sides use the same 256-character message limit.
         */
        @Override public void write(FriendlyByteBuf b) { b.writeBoolean(ok); b.writeUtf(message, 256); }
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client-drawn blast effect. */
    public record Blast(int kind, Vec3 pos, Vec3 dir, int data) implements DronePayloads.Payload {
        public static final CustomPacketPayload.Type<Blast> TYPE = typeOf("slaughterbot_blast");
        public static final StreamCodec<FriendlyByteBuf, Blast> CODEC = StreamCodec.of((b, p) -> p.write(b),
                b -> new Blast(b.readByte(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                        new Vec3(b.readFloat(), b.readFloat(), b.readFloat()), b.readVarInt()));
        @Override public void write(FriendlyByteBuf b) {
            b.writeByte(kind); b.writeDouble(pos.x); b.writeDouble(pos.y); b.writeDouble(pos.z);
            // Position keeps full double precision, but direction is narrowed to float. That sends
            // 12 bytes for dir instead of 24, at the cost of precision.
            b.writeFloat((float) dir.x); b.writeFloat((float) dir.y); b.writeFloat((float) dir.z);
            b.writeVarInt(data);
        }
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ---- the live camera feed ----

    /** A feed starts: open the channel and name the drone. */
    public record FeedStart(String label) implements DronePayloads.Payload {
        public static final CustomPacketPayload.Type<FeedStart> TYPE = typeOf("feed_start");
        public static final StreamCodec<FriendlyByteBuf, FeedStart> CODEC = StreamCodec.of((b, p) -> p.write(b),
                b -> new FeedStart(b.readUtf(64)));
        /**
         * Writer and reader share the 64-character label limit; a longer label fails encoding.
         */
        @Override public void write(FriendlyByteBuf b) { b.writeUtf(label, 64); }
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** One feed clip: the drone, its target and the clip number. */
    public record FeedClip(int droneId, int targetId, int number) implements DronePayloads.Payload {
        public static final CustomPacketPayload.Type<FeedClip> TYPE = typeOf("feed_clip");
        public static final StreamCodec<FriendlyByteBuf, FeedClip> CODEC = StreamCodec.of((b, p) -> p.write(b),
                b -> new FeedClip(b.readVarInt(), b.readVarInt(), b.readVarInt()));
        /**
         * All three ids are VarInts, so small non-negative values take one or two bytes each.
         */
        @Override public void write(FriendlyByteBuf b) { b.writeVarInt(droneId); b.writeVarInt(targetId); b.writeVarInt(number); }
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    /** The feed is over: the client closes the channel. */
    public record FeedEnd() implements DronePayloads.Payload {
        public static final CustomPacketPayload.Type<FeedEnd> TYPE = typeOf("feed_end");
        public static final StreamCodec<FriendlyByteBuf, FeedEnd> CODEC = StreamCodec.of((b, p) -> p.write(b),
                b -> new FeedEnd());
        /**
         * The body is empty: the packet type alone is the message, as with FeedLeave, Abort and
         * FeedWatch.
         */
        @Override public void write(FriendlyByteBuf b) {}
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    /** The client dropped the feed; the server lets its claim go. */
    public record FeedLeave() implements DronePayloads.Payload {
        public static final CustomPacketPayload.Type<FeedLeave> TYPE = typeOf("feed_leave");
        public static final StreamCodec<FriendlyByteBuf, FeedLeave> CODEC = StreamCodec.of((b, p) -> p.write(b),
                b -> new FeedLeave());
        @Override public void write(FriendlyByteBuf b) {}
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    /**
     * The feed button's action: SKIP, RECALL or ABORT.
     */
    public record FeedAct(int act) implements DronePayloads.Payload {
        /**
         * These are the values the FeedAct receiver hands to Missions.feedAct; they travel as a
         * VarInt.
         */
        public static final int SKIP = 0, RECALL = 1, ABORT = 2;
        public static final CustomPacketPayload.Type<FeedAct> TYPE = typeOf("feed_act");
        public static final StreamCodec<FriendlyByteBuf, FeedAct> CODEC = StreamCodec.of((b, p) -> p.write(b),
                b -> new FeedAct(b.readVarInt()));
        @Override public void write(FriendlyByteBuf b) { b.writeVarInt(act); }
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    /**
     * Abort the player's missions; the server answers with a fresh {@link Status}.
     */
    public record Abort() implements DronePayloads.Payload {
        public static final CustomPacketPayload.Type<Abort> TYPE = typeOf("swarm_abort");
        public static final StreamCodec<FriendlyByteBuf, Abort> CODEC = StreamCodec.of((b, p) -> p.write(b),
                b -> new Abort());
        @Override public void write(FriendlyByteBuf b) {}
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Ask to join the feed; the server decides. */
    public record FeedWatch() implements DronePayloads.Payload {
        public static final CustomPacketPayload.Type<FeedWatch> TYPE = typeOf("feed_watch");
        public static final StreamCodec<FriendlyByteBuf, FeedWatch> CODEC = StreamCodec.of((b, p) -> p.write(b),
                b -> new FeedWatch());
        @Override public void write(FriendlyByteBuf b) {}
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * The player's tablet animation pose. c2s it is the sender's own pose; s2c it is relayed to every player
     * tracking them, with {@code entityId} set to the sender.
     */
    public record Anim(int entityId, boolean tabletUp, int px, int py,
                       int touches, int act, BlockPos at, boolean opening) implements DronePayloads.Payload {
        public static final CustomPacketPayload.Type<Anim> TYPE = typeOf("anim");
        public static final StreamCodec<FriendlyByteBuf, Anim> CODEC = StreamCodec.of((b, p) -> p.write(b),
                b -> new Anim(b.readVarInt(), b.readBoolean(), b.readUnsignedByte(), b.readUnsignedByte(),
                        b.readUnsignedByte(), b.readByte(), b.readBlockPos(), b.readBoolean()));
        @Override public void write(FriendlyByteBuf b) {
            b.writeVarInt(entityId); b.writeBoolean(tabletUp); b.writeByte(px); b.writeByte(py);
            // writeByte keeps only the low 8 bits, so the & 0xFF on touches gives the same result
            // as px and py get. at is written as one packed BlockPos long.
            b.writeByte(touches & 0xFF); b.writeByte(act); b.writeBlockPos(at); b.writeBoolean(opening);
        }
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * One tile of the terrain map as RGB bytes.
     */
    public record MapTile(int level, int tx, int tz, byte[] rgb) implements DronePayloads.Payload {
        public static final CustomPacketPayload.Type<MapTile> TYPE = typeOf("tablet_map_tile");
        /** Largest tile byte array the reader accepts. */
        public static final int CAP = 16 * 1024;
        public static final StreamCodec<FriendlyByteBuf, MapTile> CODEC = StreamCodec.of((b, p) -> p.write(b),
                b -> new MapTile(b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readByteArray(CAP)));
        @Override public void write(FriendlyByteBuf b) {
            b.writeVarInt(level); b.writeVarInt(tx); b.writeVarInt(tz);
            // writeByteArray writes a VarInt length prefix followed by the raw bytes, so rgb must
            // be non-null.
            b.writeByteArray(rgb);
        }
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

}
