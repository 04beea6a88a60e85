// The stand-in game's client half (the game is not available here): the Minecraft client in the integrated server's world, the tracking that copies that world to it, and the packets both ways.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PositionPath;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/**
 * The client of one player, in a game folder of its own that goes when it leaves (a client rejoining after a
 * reload keeps it, as the game's folder outlives a world). {@link #tick} is one
 * tick of the integrated game: what the client sent since the last tick reaches the server; the server's
 * tick; the tracking (time, the player, chunks, changed blocks with their block-entity data, entities with
 * their synched data, chat) and the server's packets to the client; the client's tick and what it sent
 * reach the server at once, in order; then one frame.
 */
public final class Client {
    private static final int KEPT_PACKETS = 1000;
    private static final long FRAME_NANOS = 16_666_667L;
    private static String loaded;
    @Nullable
    private static Client current;

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (current != null) {
                current.deleteGameDirectory();
            }
        }));
    }

    public final Minecraft minecraft;
    /** The packets the client got since the console last took them, oldest first. */
    public final Queue<Packet<?>> received = new ArrayDeque<>();
    /** The payloads the client sent since the console last took them, oldest first. */
    public final Queue<ServerboundCustomPayloadPacket> sent = new ArrayDeque<>();
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final Consumer<String> commands;
    private final Path gameDirectory;
    private ClientLevel level;
    private LocalPlayer local;
    private final Map<Integer, Tracked> tracked = new LinkedHashMap<>();
    private GuiGraphicsExtractor frame;
    private long frameTime;
    private Vec3 agreedPos;
    private float agreedYRot;
    private float agreedXRot;
    private int agreedSlot;
    private boolean sentShift;
    private int chatSeen;

    /** An entity the client has a copy of, with the rotation and motion last sent for it. */
    private static final class Tracked {
        final Entity server;
        final Entity client;
        float yRot;
        float xRot;
        Vec3 motion;

        Tracked(Entity server, Entity client) {
            this.server = server;
            this.client = client;
            this.yRot = server.getYRot();
            this.xRot = server.getXRot();
            this.motion = server.getDeltaMovement();
        }
    }

    /**
     * {@code player} joins with a client (the client before leaves first, or on a {@code rejoin} only
     * disconnects and hands over its game folder); {@code commands} runs the commands typed in its chat.
     */
    public Client(MinecraftServer server, ServerPlayer player, Consumer<String> commands, boolean rejoin) {
        Path kept = null;
        if (current != null && rejoin) {
            kept = current.gameDirectory;
            current.minecraft.disconnect();
        } else if (current != null) {
            current.leave();
        }
        current = this;
        this.server = server;
        this.player = player;
        this.commands = commands;
        try {
            gameDirectory = kept != null ? kept : Files.createTempDirectory("drones-game");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        minecraft = new Minecraft(gameDirectory.toFile());
        enter(player.level());
        track();
        draw();
    }

    /** The client enters the player's level {@code from}: a new client level and local player, as on a respawn. */
    private void enter(ServerLevel from) {
        level = new ClientLevel(from.dimension(), from.dimensionType(), server.registryAccess());
        local = new LocalPlayer(minecraft, level, player.getGameProfile());
        local.setId(player.getId());
        local.getInventory().setSelectedSlot(agreedSlot);
        minecraft.joinWorld(server, level, local);
        level.addFreshEntity(local);
        tracked.clear();
        teleport();
    }

    /** Calls each {@code client} entrypoint (once per run, before any client joins); says what was called. */
    public static synchronized String loadClient() {
        if (loaded == null) {
            List<String> names = new ArrayList<>();
            for (ClientModInitializer init : Main.entrypoints("client", ClientModInitializer.class)) {
                init.onInitializeClient();
                names.add(init.getClass().getName());
            }
            loaded = MixinStart.modJson().get("id").getAsString() + ": client " + String.join(", ", names);
        }
        return loaded;
    }

    public ServerPlayer player() {
        return player;
    }

    /** What the last frame's HUD and screen drew. */
    public GuiGraphicsExtractor frame() {
        return frame;
    }

    /** One tick of the game, and a frame. */
    public void tick() {
        toServer();
        server.tickServer();
        track();
        minecraft.tick();
        toServer();
        draw();
    }

    /**
     * A frame between ticks, a 60 Hz frame after the last (waiting for it): drawn before each input, as a
     * player acts on what the screen shows.
     */
    public void freshFrame() {
        long wait = frameTime + FRAME_NANOS - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        draw();
    }

    private void draw() {
        frame = minecraft.renderFrame();
        frameTime = System.nanoTime();
    }

    /** Leaves the world (the disconnect event runs) and removes the game folder (which also goes when the run ends). */
    public void leave() {
        current = null;
        minecraft.disconnect();
        deleteGameDirectory();
    }

    private void deleteGameDirectory() {
        try (Stream<Path> files = Files.walk(gameDirectory)) {
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void track() {
        ServerLevel from = player.level();
        if (from.dimension() != level.dimension()) {
            enter(from);
        }
        level.setTimeFromServer(from.getGameTime(), from.getDayTime());
        level.setWeatherParameters(from.isRaining(), from.isThundering());
        trackPlayer();
        trackChunks(from);
        for (BlockPos pos : from.getChunkSource().broadcastChangedBlocks()) {
            if (level.hasChunkAt(pos)) {
                // Blocks are set straight into the client level, so received never holds the block
                // update packets the game would send; only block-entity data passes through
                // toClient.
                level.setBlock(pos, from.getBlockState(pos), Block.UPDATE_CLIENTS);
                BlockEntity be = from.getBlockEntity(pos);
                Packet<?> data = be == null ? null : be.getUpdatePacket();
                if (data != null) {
                    toClient(data);
                }
            }
        }
        trackEntities(from);
        deliver();
        for (List<Component> chat = player.chatLog; chatSeen < chat.size(); chatSeen++) {
            minecraft.gui.hud.getChat().addMessage(chat.get(chatSeen));
        }
    }

    /** The client takes the packets the server sent it since. */
    public void deliver() {
        for (Packet<?> p; (p = player.connection.outbox.poll()) != null; ) {
            toClient(p);
        }
    }

    private void toClient(Packet<?> packet) {
        minecraft.getConnection().handle(packet);
        received.add(packet);
        if (received.size() > KEPT_PACKETS) {
            received.poll();
        }
    }

    /** The server's say over the local player: where the server put it, its items, health, effects and abilities. */
    private void trackPlayer() {
        if (!player.position().equals(agreedPos) || player.getYRot() != agreedYRot || player.getXRot() != agreedXRot) {
            teleport();
        }
        Inventory in = player.getInventory();
        for (int i = 0; i < in.getContainerSize(); i++) {
            if (!ItemStack.matches(in.getItem(i), local.getInventory().getItem(i))) {
                local.getInventory().setItem(i, in.getItem(i).copy());
            }
        }
        if (in.getSelectedSlot() != agreedSlot) {
            local.getInventory().setSelectedSlot(agreedSlot = in.getSelectedSlot());
        }
        // Every synched value is copied on every tick here; the game sends only the values marked
        // dirty.
        local.getEntityData().assignValues(player.getEntityData());
        local.getAbilities().instabuild = player.getAbilities().instabuild;
        local.getAbilities().invulnerable = player.getAbilities().invulnerable;
        copyLiving(player, local);
    }

    private void teleport() {
        local.snapTo(player.position(), player.getYRot(), player.getXRot());
        local.setDeltaMovement(Vec3.ZERO);
        agreedPos = player.position();
        agreedYRot = player.getYRot();
        agreedXRot = player.getXRot();
    }

    /** Chunks come into the client's view with their blocks and block-entity data, and leave it. */
    private void trackChunks(ServerLevel from) {
        for (LevelChunk chunk : from.getChunkSource().chunkMap.savedChunks()) {
            ChunkPos at = chunk.getPos();
            if (!level.hasChunk(at.x(), at.z()) && from.getChunkSource().chunkMap.isChunkTracked(player, at.x(), at.z())) {
                // The chunk is copied straight in, so received gets no chunk packet, unlike the
                // game.
                level.getChunkSource().replaceWithPacketData(chunk);
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    // Each block entity of a newly arrived chunk comes as its own data packet
                    // here; the game carries them inside the chunk packet.
                    toClient(ClientboundBlockEntityDataPacket.create(be));
                }
            }
        }
        for (LevelChunk chunk : List.copyOf(level.getChunkSource().chunks())) {
            ChunkPos at = chunk.getPos();
            if (!from.getChunkSource().chunkMap.isChunkTracked(player, at.x(), at.z())) {
                level.getChunkSource().drop(at.x(), at.z());
            }
        }
    }

    /** Every server entity in the client's chunks has a copy there (same id and UUID), kept up to date; others go. */
    private void trackEntities(ServerLevel from) {
        Set<Integer> seen = new HashSet<>();
        for (Entity e : from.getAllEntities()) {
            if (e == player || !level.hasChunk(e.chunkPosition().x(), e.chunkPosition().z())) {
                continue;
            }
            Tracked t = tracked.get(e.getId());
            if (t == null || t.client.isRemoved()) {
                Entity copy = spawn(e);
                if (copy == null) {
                    continue;
                }
                tracked.put(e.getId(), new Tracked(e, copy));
            } else {
                update(t);
            }
            seen.add(e.getId());
        }
        tracked.values().removeIf(t -> {
            if (seen.contains(t.server.getId())) {
                return false;
            }
            Entity.RemovalReason why = t.server.getRemovalReason();
            t.client.remove(why != null ? why : Entity.RemovalReason.DISCARDED);
            return true;
        });
    }

    @Nullable
    private Entity spawn(Entity e) {
        Entity c = e instanceof Player p ? new AbstractClientPlayer(level, p.getGameProfile()) {
        } : e.getType().create(level, EntitySpawnReason.LOAD);
        if (c == null) {
            return null;
        }
        c.setId(e.getId());
        c.setUUID(e.getUUID());
        c.snapTo(e.position(), e.getYRot(), e.getXRot());
        c.getPositionCodec().setBase(e.position());
        c.setDeltaMovement(e.getDeltaMovement());
        c.setCustomName(e.hasCustomName() ? e.getName() : null);
        c.getEntityData().assignValues(e.getEntityData());
        if (e instanceof LivingEntity l && c instanceof LivingEntity lc) {
            lc.yBodyRot = lc.yBodyRotO = l.yBodyRot;
            lc.yHeadRot = lc.yHeadRotO = l.yHeadRot;
            copyLiving(l, lc);
        }
        // Added directly rather than through an add-entity packet as in the game, so received
        // shows no spawn.
        level.addFreshEntity(c);
        return c;
    }

    /** A move or turn eases the copy there (it snaps when it does not ease); motion, data and the rest follow. */
    private void update(Tracked t) {
        Entity e = t.server;
        Entity c = t.client;
        Vec3 pos = e.position();
        boolean turned = e.getYRot() != t.yRot || e.getXRot() != t.xRot;
        if (turned || !pos.equals(c.getPositionCodec().getBase())) {
            c.getPositionCodec().setBase(pos);
            t.yRot = e.getYRot();
            t.xRot = e.getXRot();
            InterpolationHandler interpolation = c.getInterpolation();
            if (interpolation == null || !interpolation.interpolateTo(new PositionPath(pos), t.yRot, t.xRot, turned)) {
                c.setPos(pos);
                c.setYRot(t.yRot);
                c.setXRot(t.xRot);
            }
        }
        if (!e.getDeltaMovement().equals(t.motion)) {
            t.motion = e.getDeltaMovement();
            c.lerpMotion(t.motion);
        }
        c.getEntityData().assignValues(e.getEntityData());
        if (e instanceof LivingEntity l && c instanceof LivingEntity lc) {
            lc.yHeadRot = l.yHeadRot;
            copyLiving(l, lc);
        }
    }

    /** Hurt flash, held and worn items, and effects. */
    private static void copyLiving(LivingEntity from, LivingEntity to) {
        to.hurtTime = from.hurtTime;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (!(to instanceof LocalPlayer) && !ItemStack.matches(from.getItemBySlot(slot), to.getItemBySlot(slot))) {
                to.setItemSlot(slot, from.getItemBySlot(slot).copy());
            }
        }
        to.removeAllEffects();
        for (MobEffectInstance i : from.getActiveEffects()) {
            to.forceAddEffect(new MobEffectInstance(i.getEffect(), i.getDuration(), i.getAmplifier(), false, true, true),
                    null);
        }
    }

    /** The local player's moves, sneaking and slot; then its payloads and chat. */
    private void toServer() {
        if (local.isRemoved()) {
            return;
        }
        Vec3 pos = local.position();
        if (!pos.equals(agreedPos) || local.getYRot() != agreedYRot || local.getXRot() != agreedXRot) {
            Vec3 d = pos.subtract(agreedPos);
            // The client's move is taken as it is; the game's server checks each move for speed
            // and collisions and can pull the player back.
            player.absSnapTo(pos.x, pos.y, pos.z, local.getYRot(), local.getXRot());
            player.connection.resetPosition();
            player.doCheckFallDamage(d.x, d.y, d.z, local.onGround());
            agreedPos = player.position();
            agreedYRot = player.getYRot();
            agreedXRot = player.getXRot();
        }
        if (local.isShiftKeyDown() != sentShift) {
            player.setShiftKeyDown(sentShift = local.isShiftKeyDown());
        }
        if (local.getInventory().getSelectedSlot() != agreedSlot) {
            player.getInventory().setSelectedSlot(agreedSlot = local.getInventory().getSelectedSlot());
        }
        for (Packet<?> p; (p = minecraft.getConnection().outbox.poll()) != null; ) {
            if (p instanceof ServerboundCustomPayloadPacket payload) {
                ServerPlayNetworking.receive(player, payload);
                sent.add(payload);
                if (sent.size() > KEPT_PACKETS) {
                    sent.poll();
                }
            }
        }
        for (String line; (line = minecraft.getConnection().chatOut.poll()) != null; ) {
            if (line.startsWith("/")) {
                commands.accept(line);
            } else {
                // Plain chat goes to every player as a system message here; the game broadcasts it
                // as a player chat message.
                Component said = Component.literal("<" + player.getGameProfile().name() + "> " + line);
                server.getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(said));
            }
        }
    }
}
