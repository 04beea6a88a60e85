// The stand-in game's console (the game is not available here): typed lines become the player's commands, hands and ticks.
package standin;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.RecordComponent;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.stream.Collectors;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.solvatro.drones.drone.AbstractDroneEntity;
import net.solvatro.drones.slaughterbot.SlaughterbotEntity;
import org.jetbrains.annotations.Nullable;

/**
 * The flat world starts with one player, Steve, an operator in survival at 0.5 -60 0.5; the console acts
 * as him (or as the player chosen with {@code player NAME}). Lines starting with {@code /} are the player's
 * commands; other lines start with a word from {@link #words}; {@code #} starts a comment. After each line
 * the chat and action-bar messages the player got since are printed.
 */
public final class Console {
    private static final double BLOCK_REACH = 4.5;
    private static final double ENTITY_REACH = 3.0;

    /** What a word does with the words after it. */
    @FunctionalInterface
    public interface Word {
        void run(String[] args);
    }

    /** The console's words by name, in the order help lists them; more can be added. */
    public final Map<String, Word> words = new LinkedHashMap<>();
    private final PrintStream out;
    private final Map<Identifier, Tag> save = new HashMap<>();
    private MinecraftServer server;
    private ServerPlayer player;
    private Commands commands;
    private Client client;
    private final Map<ServerPlayer, int[]> seen = new HashMap<>();

    Console(PrintStream out) {
        this.out = out;
        words.put("tick", a -> tick(a.length > 0 ? count(a[0]) : 1));
        words.put("slot", a -> slot(a));
        words.put("look", a -> look(a));
        words.put("turn", a -> turn(a));
        words.put("use", a -> use(a.length > 0 ? count(a[0]) : 0));
        words.put("attack", a -> attack());
        words.put("break", a -> breakBlock());
        words.put("sneak", a -> sneak(a));
        words.put("put", a -> put());
        words.put("me", a -> me());
        words.put("inv", a -> inventory());
        words.put("near", a -> near(a.length > 0 ? count(a[0]) : 16));
        words.put("block", a -> block(a));
        words.put("net", a -> net());
        words.put("send", a -> send(a));
        words.putAll(new ClientWords(out, () -> client).words());
        words.put("player", a -> actAs(arg(a, 0, "player NAME")));
        words.put("reload", a -> reload());
        words.put("help", a -> out.println("words: " + String.join(" ", words.keySet()) + ", or /command"));
        start(List.of());
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    /** Runs every line until the input ends; then the client leaves. */
    public void run(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null; ) {
            line(line);
        }
        client.leave();
    }

    /** Runs one typed line, then prints the messages the player got. */
    public void line(String line) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        out.println("> " + line);
        try {
            if (line.startsWith("/")) {
                commands.performPrefixedCommand(new CommandSourceStack(player::sendSystemMessage, player,
                        player.position(), player.level(), 4), line);
            } else {
                String[] parts = line.split("\\s+");
                Word word = words.get(parts[0]);
                if (word == null) {
                    throw new IllegalArgumentException("unknown word '" + parts[0] + "' (try help)");
                }
                word.run(Arrays.copyOfRange(parts, 1, parts.length));
            }
        } catch (NumberFormatException e) {
            out.println("error: bad number" + e.getMessage().replaceFirst("^[^\"]*", " "));
        } catch (IllegalArgumentException e) {
            out.println("error: " + e.getMessage());
        } catch (RuntimeException e) {
            out.println("crash: " + e);
            e.printStackTrace();
        }
        news();
    }

    private void news() {
        int[] seen = seen(player);
        List<Component> chat = player.chatLog;
        for (; seen[0] < chat.size(); seen[0]++) {
            out.println("chat: " + chat.get(seen[0]).getString());
        }
        List<Component> bar = player.overlayLog;
        for (String last = null; seen[1] < bar.size(); seen[1]++) {
            String text = bar.get(seen[1]).getString();
            if (!text.equals(last)) {
                out.println("bar: " + text);
            }
            last = text;
        }
    }

    /** How many chat and action-bar lines of {@code p} were printed. */
    private int[] seen(ServerPlayer p) {
        return seen.computeIfAbsent(p, k -> new int[2]);
    }

    /**
     * A new server over the save (empty at first) with the players of the old one, or Steve in a new world;
     * the player with the client (Steve at first) joins it with a new client, in the same game folder.
     */
    private void start(List<ServerPlayer> from) {
        String withClient = client == null ? "Steve" : client.player().getGameProfile().name();
        server = new MinecraftServer(save);
        commands = new Commands(Commands.CommandSelection.INTEGRATED, server.registryAccess());
        HostCommands.register(commands.getDispatcher());
        seen.clear();
        ServerPlayer acting = player;
        for (ServerPlayer old : from) {
            ServerPlayer p = join(old.getGameProfile().name(), old);
            if (old == acting) {
                player = p;
            }
        }
        if (from.isEmpty()) {
            player = join("Steve", null);
        }
        client = new Client(server, server.getPlayerList().getPlayerByName(withClient), this::command, client != null);
    }

    /** A command typed into the client's chat, run as its player. */
    private void command(String line) {
        ServerPlayer p = client.player();
        commands.performPrefixedCommand(new CommandSourceStack(p::sendSystemMessage, p, p.position(), p.level(), 4), line);
    }

    /**
     * A player joins: with {@code old}'s place, items and game mode, or as a new operator in survival, on the
     * ground 3 blocks east of the one before (the first at 0.5 0.5).
     */
    private ServerPlayer join(String name, @Nullable ServerPlayer old) {
        ServerLevel level = server.overworld();
        ServerPlayer p = new ServerPlayer(level, new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
        if (old == null) {
            int x = 3 * server.getPlayerList().getPlayers().size();
            p.snapTo(x + 0.5, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, 0), 0.5, 0.0F, 0.0F);
        } else {
            p.snapTo(old.position(), old.getYRot(), old.getXRot());
            for (int i = 0; i < old.getInventory().getContainerSize(); i++) {
                p.getInventory().setItem(i, old.getInventory().getItem(i));
            }
            p.getInventory().setSelectedSlot(old.getInventory().getSelectedSlot());
            p.getAbilities().instabuild = old.getAbilities().instabuild;
            p.getAbilities().invulnerable = old.getAbilities().invulnerable;
        }
        server.getPlayerList().placeNewPlayer(p);
        out.println(name + " joined at " + xyz(p.position()));
        return p;
    }

    /** Acts as the player {@code name} from now on; one who is not in the world joins first. */
    private void actAs(String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        player = p != null ? p : join(name, null);
        out.println("acting as " + name);
    }

    /** Saves, stops the server, and starts a new one over the same save. */
    private void reload() {
        List<ServerPlayer> players = List.copyOf(server.getPlayerList().getPlayers());
        server.stopServer();
        start(players);
    }

    /** N ticks of both sides, a frame each. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            client.tick();
        }
        out.println("time " + player.level().getGameTime());
    }

    private void slot(String[] a) {
        int slot = count(arg(a, 0, "slot 0..8"));
        if (slot > 8) {
            throw new IllegalArgumentException("slot is 0..8");
        }
        player.getInventory().setSelectedSlot(slot);
        out.println("holding " + stack(player.getMainHandItem()));
    }

    private void look(String[] a) {
        Vec3 d = new Vec3(number(arg(a, 0, "look x y z")), number(arg(a, 1, "look x y z")),
                number(arg(a, 2, "look x y z"))).subtract(player.getEyePosition());
        rotate((float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90.0F,
                (float) -(Mth.atan2(d.y, d.horizontalDistance()) * Mth.RAD_TO_DEG));
    }

    private void turn(String[] a) {
        rotate((float) number(arg(a, 0, "turn yaw pitch")), (float) number(arg(a, 1, "turn yaw pitch")));
    }

    private void rotate(float yaw, float pitch) {
        player.setYRot(Mth.wrapDegrees(yaw));
        player.setXRot(Mth.clamp(pitch, -90.0F, 90.0F));
        player.yHeadRot = player.yBodyRot = player.getYRot();
        out.println(String.format(Locale.ROOT, "yaw %.1f pitch %.1f, aim: %s", player.getYRot(), player.getXRot(),
                describe(aim())));
    }

    /** What the crosshair is on: the nearest entity within entity reach, else the block face within block reach. */
    private HitResult aim() {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        BlockHitResult block = player.level().clip(new ClipContext(eye, eye.add(look.scale(BLOCK_REACH)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        double reach = block.getType() == HitResult.Type.MISS ? ENTITY_REACH
                : Math.min(ENTITY_REACH, block.getLocation().distanceTo(eye));
        Vec3 to = eye.add(look.scale(ENTITY_REACH));
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(player, eye, to,
                player.getBoundingBox().expandTowards(look.scale(ENTITY_REACH)).inflate(1.0),
                e -> !e.isSpectator() && e.isPickable(), reach * reach);
        return entity != null ? entity : block;
    }

    private String describe(HitResult hit) {
        if (hit instanceof EntityHitResult e) {
            return "entity #" + e.getEntity().getId() + " " + EntityType.getKey(e.getEntity().getType());
        }
        if (hit instanceof BlockHitResult b && b.getType() == HitResult.Type.BLOCK) {
            BlockPos p = b.getBlockPos();
            return "block " + p.getX() + " " + p.getY() + " " + p.getZ() + " "
                    + player.level().getBlockState(p) + " face " + b.getDirection().getSerializedName();
        }
        return "nothing in reach";
    }

    /**
     * A right click: on the aimed entity, else on the aimed block face; when that passes, the held
     * item is used in the air. An item that starts being used is held for {@code hold} ticks, then let go.
     */
    private void use(int hold) {
        HitResult hit = aim();
        ItemStack stack = player.getMainHandItem();
        InteractionResult r = InteractionResult.PASS;
        if (hit instanceof EntityHitResult e) {
            r = e.getEntity().interact(player, InteractionHand.MAIN_HAND, e.getLocation());
        } else if (hit instanceof BlockHitResult b && b.getType() == HitResult.Type.BLOCK) {
            r = new ServerPlayerGameMode(player).useItemOn(player.level(), stack, InteractionHand.MAIN_HAND, b);
        }
        if (r == InteractionResult.PASS && !stack.isEmpty()) {
            r = stack.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        }
        out.println("use " + r + " on " + describe(hit));
        if (player.isUsingItem()) {
            for (int i = 0; i < hold && player.isUsingItem(); i++) {
                client.tick();
            }
            player.releaseUsingItem();
            out.println("let go at time " + player.level().getGameTime());
        }
    }

    /** A left click on the aimed entity: a bare hand's hit. */
    private void attack() {
        if (!(aim() instanceof EntityHitResult e)) {
            throw new IllegalArgumentException("no entity in reach");
        }
        boolean hurt = e.getEntity().hurtServer(player.level(), player.damageSources().playerAttack(player), 1.0F);
        out.println("attack " + describe(e) + (hurt ? ": hurt" : ": no harm"));
    }

    private void breakBlock() {
        if (!(aim() instanceof BlockHitResult b) || b.getType() != HitResult.Type.BLOCK) {
            throw new IllegalArgumentException("no block in reach");
        }
        String what = describe(b);
        new ServerPlayerGameMode(player).destroyBlock(b.getBlockPos());
        out.println("break " + what + ", now " + player.level().getBlockState(b.getBlockPos()));
    }

    /** Moves the held stack into the open chest: onto matching stacks first, then into free slots. */
    private void put() {
        if (!(player.containerMenu instanceof ChestMenu menu)) {
            throw new IllegalArgumentException("no chest open");
        }
        Container chest = menu.getContainer();
        ItemStack held = player.getMainHandItem();
        String what = stack(held);
        for (int pass = 0; pass < 2 && !held.isEmpty(); pass++) {
            for (int i = 0; i < chest.getContainerSize() && !held.isEmpty(); i++) {
                ItemStack in = chest.getItem(i);
                if (pass == 0 && !in.isEmpty() && ItemStack.isSameItemSameComponents(in, held)) {
                    int moved = Math.min(held.getCount(), in.getMaxStackSize() - in.getCount());
                    in.grow(moved);
                    held.shrink(moved);
                    chest.setItem(i, in);
                } else if (pass == 1 && in.isEmpty() && chest.canPlaceItem(i, held)) {
                    chest.setItem(i, held.split(held.getCount()));
                }
            }
        }
        out.println("put " + what + " into the chest, holding " + stack(held));
    }

    private void sneak(String[] a) {
        String s = arg(a, 0, "sneak on|off");
        if (!s.equals("on") && !s.equals("off")) {
            throw new IllegalArgumentException("sneak on|off");
        }
        player.setShiftKeyDown(s.equals("on"));
        out.println("sneaking " + s);
    }

    private void me() {
        out.println(String.format(Locale.ROOT, "%s at %s yaw %.1f pitch %.1f hp %.1f%s%s%s, holding %s",
                player.getGameProfile().name(), xyz(player.position()), player.getYRot(), player.getXRot(), player.getHealth(),
                effects(player), player.isCreative() ? ", creative" : "", player.isShiftKeyDown() ? ", sneaking" : "",
                stack(player.getMainHandItem())));
        if (player.containerMenu instanceof ChestMenu menu) {
            Container chest = menu.getContainer();
            StringBuilder line = new StringBuilder("chest open, " + chest.getContainerSize() + " slots:");
            for (int i = 0; i < chest.getContainerSize(); i++) {
                if (!chest.getItem(i).isEmpty()) {
                    line.append(" ").append(i).append(" ").append(stack(chest.getItem(i)));
                }
            }
            out.println(line);
        }
    }

    /** The entity's effects, as " effect ID AMPLIFIER for TICKS" each. */
    private static String effects(LivingEntity e) {
        return e.getActiveEffects().stream().map(i -> " effect " + BuiltInRegistries.MOB_EFFECT.getKey(i.getEffect().value())
                + " " + i.getAmplifier() + " for " + i.getDuration()).collect(Collectors.joining());
    }

    private void inventory() {
        Inventory inv = player.getInventory();
        boolean any = false;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty()) {
                any = true;
                List<Component> lines = new ArrayList<>();
                s.getItem().appendHoverText(s, server::registryAccess, TooltipDisplay.DEFAULT, lines::add, TooltipFlag.NORMAL);
                out.println((i == inv.getSelectedSlot() ? "*" : " ") + (i == Inventory.SLOT_OFFHAND ? "off" : i) + " "
                        + stack(s) + (s.getItem().isBarVisible(s) ? " bar " + s.getItem().getBarWidth(s) + "/13" : "")
                        + lines.stream().map(c -> " | " + c.getString()).collect(Collectors.joining()));
            }
        }
        if (!any) {
            out.println("inventory empty");
        }
    }

    private String stack(ItemStack s) {
        if (s.isEmpty()) {
            return "nothing";
        }
        Item item = s.getItem();
        return BuiltInRegistries.ITEM.getKey(item) + " x" + s.getCount() + " \"" + item.getName(s).getString() + "\"";
    }

    /** Entities (not the player) within {@code range} blocks, nearest first. */
    private void near(int range) {
        List<Entity> found = player.level().getEntities(player, player.getBoundingBox().inflate(range),
                e -> e.distanceTo(player) <= range);
        found.sort(Comparator.comparingDouble(e -> e.distanceTo(player)));
        for (Entity e : found) {
            StringBuilder line = new StringBuilder("#" + e.getId() + " " + EntityType.getKey(e.getType()) + " at "
                    + xyz(e.position()));
            if (e instanceof LivingEntity l) {
                line.append(String.format(Locale.ROOT, " hp %.1f", l.getHealth())).append(effects(l));
            }
            if (e instanceof Mob m && m.getTarget() != null) {
                line.append(" target #").append(m.getTarget().getId());
            }
            if (e instanceof AbstractDroneEntity d) {
                line.append(" \"").append(d.getName().getString()).append("\" task ").append(d.getTask())
                        .append(" status ").append(d.getStatus()).append(" charge ").append(d.getCharge());
                if (d.getTargetId() >= 0) {
                    line.append(" target #").append(d.getTargetId());
                }
            } else if (e instanceof SlaughterbotEntity s) {
                line.append(" order ").append(s.getOrder());
            } else if (e instanceof ItemEntity i) {
                line.append(" item ").append(stack(i.getItem()));
            }
            out.println(line);
        }
        if (found.isEmpty()) {
            out.println("nothing within " + range);
        }
    }

    private void block(String[] a) {
        BlockPos p = BlockPos.containing(number(arg(a, 0, "block x y z")), number(arg(a, 1, "block x y z")),
                number(arg(a, 2, "block x y z")));
        BlockEntity be = player.level().getBlockEntity(p);
        BlockState state = player.level().getBlockState(p);
        out.println(state + (be == null ? "" : " " + be.getUpdateTag(server.registryAccess()))
                + (state.hasAnalogOutputSignal() ? ", comparator " + state.getAnalogOutputSignal(player.level(), p, Direction.NORTH) : ""));
    }

    /**
     * The payloads the player's client got since last asked (decoded), and a count of the sounds it heard;
     * for the player with the client, also the payloads it sent (a run of the same payload as one line).
     */
    private void net() {
        Map<String, Integer> sounds = new LinkedHashMap<>();
        Queue<Packet<?>> got = player.connection.outbox;
        if (player == client.player()) {
            client.deliver();
            got = client.received;
        }
        for (Packet<?> p; (p = got.poll()) != null; ) {
            if (p instanceof ClientboundCustomPayloadPacket c) {
                out.println("got " + c.id() + fields(PayloadTypeRegistry.clientboundPlay()
                        .decode(c.id(), c.data(), server.registryAccess())));
            } else if (p instanceof ClientboundSoundPacket s) {
                sounds.merge(s.sound().value().location().toString(), 1, Integer::sum);
            }
        }
        if (!sounds.isEmpty()) {
            out.println("sounds: " + sounds.entrySet().stream().map(e -> e.getKey() + " x" + e.getValue())
                    .collect(Collectors.joining(", ")));
        }
        if (player != client.player()) {
            return;
        }
        int run = 0;
        for (ServerboundCustomPayloadPacket p; (p = client.sent.poll()) != null; ) {
            ServerboundCustomPayloadPacket next = client.sent.peek();
            run++;
            if (next == null || !next.id().equals(p.id())) {
                out.println("sent " + p.id() + (run > 1 ? " x" + run + ", last:" : "") + fields(PayloadTypeRegistry
                        .serverboundPlay().decode(p.id(), p.data(), server.registryAccess())));
                run = 0;
            }
        }
    }

    private static String fields(Object payload) {
        if (!payload.getClass().isRecord()) {
            return " " + payload;
        }
        StringBuilder out = new StringBuilder();
        for (RecordComponent c : payload.getClass().getRecordComponents()) {
            Object v;
            try {
                v = c.getAccessor().invoke(payload);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            out.append(' ').append(c.getName()).append('=').append(v instanceof int[] ints ? Arrays.toString(ints)
                    : v instanceof byte[] bytes ? bytes.length + " bytes"
                    : v instanceof Component text ? "\"" + text.getString() + "\"" : v);
        }
        return out.toString();
    }

    /**
     * What the player's client would send: the payload {@code a[0]} with its fields typed in the order its
     * codec reads them (a UUID may be given as the id of an entity that has it; {@code ""} is an empty text).
     */
    private void send(String[] a) {
        Identifier id = Identifier.parse(arg(a, 0, "send payload-id values..."));
        Typed typed = new Typed(Arrays.copyOfRange(a, 1, a.length));
        CustomPacketPayload payload = PayloadTypeRegistry.serverboundPlay().decode(id, typed);
        if (!typed.left.isEmpty()) {
            throw new IllegalArgumentException("too many values for " + id);
        }
        out.println("sent " + id + fields(payload));
        ServerPlayNetworking.receive(player, new ServerboundCustomPayloadPacket(id,
                PayloadTypeRegistry.serverboundPlay().encode(payload, server.registryAccess())));
    }

    /** A buffer that reads typed words instead of bytes. */
    private final class Typed extends RegistryFriendlyByteBuf {
        final Deque<String> left;

        Typed(String[] values) {
            // The wrapped buffer holds no bytes, unlike a RegistryFriendlyByteBuf over a real
            // packet: each overridden read below takes the next word from left instead, so a
            // payload codec decodes straight from the words typed after the payload id.
            super(Unpooled.EMPTY_BUFFER, server.registryAccess());
            left = new ArrayDeque<>(List.of(values));
        }

        /**
         * A Netty buffer throws IndexOutOfBoundsException when it runs out of bytes; running out
         * of words here throws IllegalArgumentException instead, which line() prints as "error:
         * too few values" rather than as a crash.
         */
        private String next() {
            if (left.isEmpty()) {
                throw new IllegalArgumentException("too few values");
            }
            return left.pop();
        }

        /**
         * FriendlyByteBuf reads a VarInt of one to five bytes here; this parses one decimal word,
         * so "-3" gives -3, and a word that is not a number throws NumberFormatException, which
         * line() reports as a bad number.
         */
        @Override
        public int readVarInt() {
            return Integer.parseInt(next());
        }

        /**
         * A plain ByteBuf reads four big-endian bytes; this reads one word exactly as readVarInt
         * does.
         */
        @Override
        public int readInt() {
            return readVarInt();
        }

        /**
         * A plain buffer reads a single byte; this parses a whole word and narrows it to a byte,
         * so "300" gives 44 and "-1" gives -1.
         */
        @Override
        public byte readByte() {
            return (byte) readVarInt();
        }

        /**
         * A plain buffer gives 0..255 from one byte; this parses a word with no range check, so
         * "-1" stays -1 and "300" stays 300.
         */
        @Override
        public short readUnsignedByte() {
            return (short) readVarInt();
        }

        /**
         * FriendlyByteBuf reads one long and unpacks it into a position; this takes three separate
         * words, x, y and z in that order, so "1 64 -2" gives the block at 1 64 -2.
         */
        @Override
        public BlockPos readBlockPos() {
            return new BlockPos(readVarInt(), readVarInt(), readVarInt());
        }

        /**
         * A plain buffer reads eight bytes; this parses one word with Long.parseLong.
         */
        @Override
        public long readLong() {
            return Long.parseLong(next());
        }

        /**
         * A plain buffer reads four bytes; this parses one word, so "1.5" gives 1.5F.
         */
        @Override
        public float readFloat() {
            return Float.parseFloat(next());
        }

        /**
         * A plain buffer reads eight bytes; this parses one word as a double.
         */
        @Override
        public double readDouble() {
            return Double.parseDouble(next());
        }

        /**
         * A plain buffer reads one byte and takes any nonzero value as true; this accepts only the
         * words true and false, so "1" or "yes" is rejected with an error.
         */
        @Override
        public boolean readBoolean() {
            String s = next();
            if (!s.equals("true") && !s.equals("false")) {
                throw new IllegalArgumentException("expected true or false, got '" + s + "'");
            }
            return s.equals("true");
        }

        /**
         * FriendlyByteBuf reads a VarInt length and UTF-8 bytes and throws when the string is
         * longer than maxLength; this ignores maxLength and returns the word as typed. Because
         * line() splits on whitespace, a string can never hold a space, and the two-character word
         * "" gives an empty string.
         */
        @Override
        public String readUtf(int maxLength) {
            String s = next();
            return s.equals("\"\"") ? "" : s;
        }

        /**
         * FriendlyByteBuf reads two longs, most significant first; here a word with a dash goes to
         * UUID.fromString, and any other word is taken as an entity id in the player's level, so
         * "42" gives the UUID of entity #42, or an error when no such entity exists.
         */
        @Override
        public UUID readUUID() {
            String s = next();
            if (s.contains("-")) {
                return UUID.fromString(s);
            }
            Entity e = player.level().getEntity(Integer.parseInt(s));
            if (e == null) {
                throw new IllegalArgumentException("no entity #" + s);
            }
            return e.getUUID();
        }
    }

    private static String arg(String[] a, int i, String usage) {
        if (i >= a.length) {
            throw new IllegalArgumentException("usage: " + usage);
        }
        return a[i];
    }

    private static int count(String s) {
        int n = Integer.parseInt(s);
        if (n < 0) {
            throw new IllegalArgumentException("expected a count, got " + n);
        }
        return n;
    }

    private static double number(String s) {
        return Double.parseDouble(s);
    }

    private static String xyz(Vec3 v) {
        return String.format(Locale.ROOT, "%.2f %.2f %.2f", v.x, v.y, v.z);
    }
}
