// The stand-in game's own commands (the game is not available here): give, summon, setblock, tp, execute in, time, weather, gamemode, gamerule, kill, place, locate.
package standin;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/**
 * Coordinates take {@code ~} (the source's own) and {@code ~N} (relative). {@code tp} moves into the source's
 * level, or with {@code execute in <dimension> run tp ...} into that dimension's. A placed structure start fills a
 * 48 x 16 x 48 box standing on the flat ground, centred on the given column. {@code locate structure} names the
 * middle of the nearest chunk (within 128 chunks) where the structure's set may start one, found by the set's
 * placement; placing it there puts the start in that chunk.
 */
final class HostCommands {
    private static final Map<String, Long> TIMES = Map.of("day", 1000L, "noon", 6000L, "night", 13000L, "midnight", 18000L);

    static void register(CommandDispatcher<CommandSourceStack> d) {
        // The count may reach 6400 and is added as one oversized stack, and non-player targets are
        // skipped. The game's give accepts only players, checks the count against the item's own
        // stack size, and hands out stacks of normal size, dropping what does not fit.
        d.register(op("give").then(Commands.argument("targets", EntityArgument.entities())
                .then(Commands.argument("item", id(BuiltInRegistries.ITEM))
                        .executes(c -> give(c, 1))
                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 6400))
                                .executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
        d.register(op("summon").then(Commands.argument("entity", id(BuiltInRegistries.ENTITY_TYPE))
                .executes(c -> summon(c, c.getSource().getPosition()))
                .then(xyz(c -> summon(c, pos(c))))));
        d.register(op("setblock").then(xyz(Commands.argument("block", id(BuiltInRegistries.BLOCK))
                .executes(HostCommands::setblock))));
        d.register(tp(op("tp"), c -> c.getSource().getLevel()));
        d.register(op("execute").then(Commands.literal("in").then(Commands.argument("dimension", HostCommands::word)
                .then(Commands.literal("run").then(tp(Commands.literal("tp"), HostCommands::dimension))))));
        d.register(op("time").then(Commands.literal("set").then(Commands.argument("time", HostCommands::timeOfDay)
                .executes(HostCommands::setTime))));
        LiteralArgumentBuilder<CommandSourceStack> weather = op("weather");
        for (String w : List.of("clear", "rain", "thunder")) {
            weather.then(Commands.literal(w).executes(c -> weather(c, w)));
        }
        d.register(weather);
        LiteralArgumentBuilder<CommandSourceStack> gamemode = op("gamemode");
        for (String m : List.of("survival", "creative")) {
            gamemode.then(Commands.literal(m).executes(c -> gamemode(c, m)));
        }
        d.register(gamemode);
        LiteralArgumentBuilder<CommandSourceStack> gamerule = op("gamerule");
        for (GameRule<Boolean> rule : List.of(GameRules.MOB_GRIEFING, GameRules.SPAWN_MOBS, GameRules.ADVANCE_TIME)) {
            gamerule.then(Commands.literal(rule.id())
                    .then(Commands.literal("true").executes(c -> gamerule(c, rule, true)))
                    .then(Commands.literal("false").executes(c -> gamerule(c, rule, false))));
        }
        d.register(gamerule);
        d.register(op("clear").executes(HostCommands::clear));
        d.register(op("kill").executes(c -> kill(c, List.of(c.getSource().getEntity())))
                .then(Commands.argument("targets", EntityArgument.entities())
                        .executes(c -> kill(c, EntityArgument.getEntities(c, "targets")))));
        d.register(op("place").then(Commands.literal("structure").then(Commands.argument("structure", HostCommands::word)
                .then(Commands.argument("x", IntegerArgumentType.integer(-30000000, 30000000))
                        .then(Commands.argument("z", IntegerArgumentType.integer(-30000000, 30000000))
                                .executes(HostCommands::place))))));
        d.register(op("locate").then(Commands.literal("structure").then(Commands.argument("structure", HostCommands::word)
                .executes(HostCommands::locate))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> op(String name) {
        return Commands.literal(name).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    /** {@code tp [targets] <x y z>} under {@code tp}, into the level {@code into} gives (none: no such dimension). */
    private static LiteralArgumentBuilder<CommandSourceStack> tp(LiteralArgumentBuilder<CommandSourceStack> tp,
            Function<CommandContext<CommandSourceStack>, ServerLevel> into) {
        return tp.then(xyz(c -> tp(c, List.of(c.getSource().getEntity()), into.apply(c))))
                .then(Commands.argument("targets", EntityArgument.entities())
                        .then(xyz(c -> tp(c, EntityArgument.getEntities(c, "targets"), into.apply(c)))));
    }

    /** One word: everything up to the next space. */
    private static String word(StringReader r) throws CommandSyntaxException {
        int start = r.getCursor();
        while (r.canRead() && r.peek() != ' ') {
            r.skip();
        }
        if (r.getCursor() == start) {
            throw r.error("Expected a word");
        }
        return r.getString().substring(start, r.getCursor());
    }

    /** An id that names an entry of {@code registry} (namespace minecraft when none is given). */
    private static <T> ArgumentType<T> id(Registry<T> registry) {
        return r -> {
            int start = r.getCursor();
            String text = word(r);
            T value = registry.getValue(Identifier.parse(text.contains(":") ? text : "minecraft:" + text));
            if (value == null) {
                r.setCursor(start);
                throw r.error("Unknown " + registry.key().identifier().getPath() + " '" + text + "'");
            }
            return value;
        };
    }

    /** A coordinate: a number, or {@code ~} / {@code ~N} relative to the source. */
    private record Coord(double value, boolean relative) {
        double from(double base) {
            return relative ? base + value : value;
        }
    }

    private static Coord coord(StringReader r) throws CommandSyntaxException {
        int start = r.getCursor();
        String text = word(r);
        // Only ~ is understood. The game also takes ^ local coordinates, and it moves a
        // whole-number x or z to the block centre (+0.5); this parser does neither.
        boolean relative = text.startsWith("~");
        String number = relative ? text.substring(1) : text;
        try {
            return new Coord(number.isEmpty() ? 0.0 : Double.parseDouble(number), relative);
        } catch (NumberFormatException e) {
            r.setCursor(start);
            throw r.error("Invalid coordinate '" + text + "'");
        }
    }

    private static long timeOfDay(StringReader r) throws CommandSyntaxException {
        int start = r.getCursor();
        String text = word(r);
        Long named = TIMES.get(text);
        try {
            // Only a name or a plain tick count is accepted. The game also takes a d, s or t unit
            // suffix.
            return named != null ? named : Long.parseLong(text);
        } catch (NumberFormatException e) {
            r.setCursor(start);
            throw r.error("Invalid time '" + text + "'");
        }
    }

    /** The level of the dimension argument (namespace minecraft when none is given), or null. */
    @Nullable
    private static ServerLevel dimension(CommandContext<CommandSourceStack> c) {
        String name = c.getArgument("dimension", String.class);
        return c.getSource().getLevel().getServer().getLevel(ResourceKey.create(Registries.DIMENSION,
                Identifier.parse(name.contains(":") ? name : "minecraft:" + name)));
    }

    /** x y z arguments, then {@code next} after z. */
    private static RequiredArgumentBuilder<CommandSourceStack, Coord> xyz(
            ArgumentBuilder<CommandSourceStack, ?> next) {
        return Commands.argument("x", HostCommands::coord).then(Commands.argument("y", HostCommands::coord)
                .then(Commands.argument("z", HostCommands::coord).then(next)));
    }

    /** x y z arguments, running {@code run} after z. */
    private static RequiredArgumentBuilder<CommandSourceStack, Coord> xyz(Command<CommandSourceStack> run) {
        return Commands.argument("x", HostCommands::coord).then(Commands.argument("y", HostCommands::coord)
                .then(Commands.argument("z", HostCommands::coord).executes(run)));
    }

    private static Vec3 pos(CommandContext<CommandSourceStack> c) {
        Vec3 at = c.getSource().getPosition();
        return new Vec3(c.getArgument("x", Coord.class).from(at.x), c.getArgument("y", Coord.class).from(at.y),
                c.getArgument("z", Coord.class).from(at.z));
    }

    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        Item item = c.getArgument("item", Item.class);
        int given = 0;
        for (Entity e : EntityArgument.getEntities(c, "targets")) {
            if (e instanceof Player p) {
                p.addItem(new ItemStack(item, count));
                given++;
                c.getSource().sendSuccess(() -> Component.literal("Gave " + count + " [")
                        .append(item.getName(new ItemStack(item))).append("] to ").append(p.getName()), true);
            }
        }
        return given;
    }

    private static int summon(CommandContext<CommandSourceStack> c, Vec3 at) {
        ServerLevel level = c.getSource().getLevel();
        // No entity data can be given, and a mob is not given its spawn setup. The game's summon
        // runs finalizeSpawn for a mob summoned without data.
        Entity e = c.getArgument("entity", EntityType.class).create(level, EntitySpawnReason.COMMAND);
        if (e == null) {
            c.getSource().sendFailure(Component.literal("Unable to summon entity"));
            return 0;
        }
        e.snapTo(at, 0.0F, 0.0F);
        level.addFreshEntity(e);
        c.getSource().sendSuccess(() -> Component.literal("Summoned new " + EntityType.getKey(e.getType()) + " #" + e.getId()), true);
        return 1;
    }

    private static int setblock(CommandContext<CommandSourceStack> c) {
        // Only the block's default state is set, with no properties and no replace, destroy or
        // keep mode. A failed set is still reported through sendSuccess, where the game's setblock
        // fails with an error.
        BlockPos pos = BlockPos.containing(pos(c));
        boolean set = c.getSource().getLevel().setBlock(pos, c.getArgument("block", Block.class).defaultBlockState(),
                Block.UPDATE_ALL);
        c.getSource().sendSuccess(() -> Component.literal((set ? "Changed the block at " : "Could not set the block at ")
                + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
        return set ? 1 : 0;
    }

    /** Only a player changes level (the game would move a copy of another entity, which the stand-in does not make). */
    private static int tp(CommandContext<CommandSourceStack> c, Collection<? extends Entity> targets, @Nullable ServerLevel level) {
        if (level == null) {
            c.getSource().sendFailure(Component.literal("Unknown dimension"));
            return 0;
        }
        Vec3 to = pos(c);
        int moved = 0;
        for (Entity e : targets) {
            if (e.level() != level && !(e instanceof ServerPlayer)) {
                c.getSource().sendFailure(Component.literal("Cannot move #" + e.getId() + " to another dimension"));
                continue;
            }
            e.snapTo(to, e.getYRot(), e.getXRot());
            if (e instanceof ServerPlayer p) {
                if (p.level() != level) {
                    p.setServerLevel(level);
                }
                p.connection.resetPosition();
            }
            c.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT, "Teleported %s #%d to %.1f, %.1f, %.1f",
                    EntityType.getKey(e.getType()), e.getId(), to.x, to.y, to.z)), true);
            moved++;
        }
        return moved;
    }

    private static int setTime(CommandContext<CommandSourceStack> c) {
        long time = c.getArgument("time", Long.class);
        // Only the source's level changes. The game's time set changes every level of the server.
        c.getSource().getLevel().setDayTime(time);
        c.getSource().sendSuccess(() -> Component.literal("Set the time to " + time), true);
        return 1;
    }

    private static int weather(CommandContext<CommandSourceStack> c, String weather) {
        c.getSource().getLevel().setWeatherParameters(!weather.equals("clear"), weather.equals("thunder"));
        c.getSource().sendSuccess(() -> Component.literal("Set the weather to " + weather), true);
        return 1;
    }

    private static int gamerule(CommandContext<CommandSourceStack> c, GameRule<Boolean> rule, boolean value) {
        c.getSource().getLevel().getGameRules().set(rule, value);
        c.getSource().sendSuccess(() -> Component.literal("Gamerule " + rule.id() + " is now set to: " + value), true);
        return 1;
    }

    private static int gamemode(CommandContext<CommandSourceStack> c, String mode) {
        if (!(c.getSource().getEntity() instanceof Player p)) {
            return 0;
        }
        // Only the two ability flags are switched. The game mode itself is never changed, and the
        // abilities are not sent to the client, unlike the game's gamemode.
        p.getAbilities().instabuild = p.getAbilities().invulnerable = mode.equals("creative");
        c.getSource().sendSuccess(() -> Component.literal("Set own game mode to " + mode), true);
        return 1;
    }

    private static int clear(CommandContext<CommandSourceStack> c) {
        if (!(c.getSource().getEntity() instanceof Player p)) {
            return 0;
        }
        // The whole inventory of the source player is emptied and 1 is returned. The game's clear
        // takes targets, an item and a count, and returns how many items it removed.
        p.getInventory().clearContent();
        c.getSource().sendSuccess(() -> Component.literal("Cleared the inventory of " + p.getName().getString()), true);
        return 1;
    }

    private static int kill(CommandContext<CommandSourceStack> c, Collection<? extends Entity> targets) {
        for (Entity e : targets) {
            e.kill(c.getSource().getLevel());
            c.getSource().sendSuccess(() -> Component.literal("Killed " + EntityType.getKey(e.getType()) + " #" + e.getId()), true);
        }
        return targets.size();
    }

    /** The structure the argument names (namespace minecraft when none is given), or null after saying so. */
    @Nullable
    private static Structure structure(CommandContext<CommandSourceStack> c) {
        String name = c.getArgument("structure", String.class);
        Structure s = c.getSource().getLevel().registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .getValue(Identifier.parse(name.contains(":") ? name : "minecraft:" + name));
        if (s == null) {
            c.getSource().sendFailure(Component.literal("Unknown structure '" + name + "'"));
        }
        return s;
    }

    private static int place(CommandContext<CommandSourceStack> c) {
        ServerLevel level = c.getSource().getLevel();
        Structure s = structure(c);
        if (s == null) {
            return 0;
        }
        Identifier id = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(s);
        int x = IntegerArgumentType.getInteger(c, "x");
        int z = IntegerArgumentType.getInteger(c, "z");
        int y = level.getMinY() + 3;
        // Only a start with a fixed 48 x 16 x 48 box is recorded at three blocks above the level's
        // minimum height. No pieces are generated, unlike the game's place, which builds the
        // structure at a given block position.
        level.getChunk(x >> 4, z >> 4).setStartForStructure(s,
                new StructureStart(s, new BoundingBox(x - 24, y, z - 24, x + 24, y + 16, z + 24)));
        c.getSource().sendSuccess(() -> Component.literal("Placed " + id + " at " + x + ", " + z), true);
        return 1;
    }

    /** Rings of chunks round the source, out to 128, until no nearer candidate chunk can come. */
    private static int locate(CommandContext<CommandSourceStack> c) {
        Structure s = structure(c);
        if (s == null) {
            return 0;
        }
        ServerLevel level = c.getSource().getLevel();
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        Vec3 from = c.getSource().getPosition();
        int cx = Mth.floor(from.x) >> 4;
        int cz = Mth.floor(from.z) >> 4;
        ChunkPos best = null;
        int bestSqr = Integer.MAX_VALUE;
        for (Holder<StructureSet> set : state.possibleStructureSets()) {
            if (set.value().structures().stream().noneMatch(e -> e.structure().value() == s)) {
                continue;
            }
            // Up to 128 chunks out are searched. The game's locate stops at 100.
            for (int r = 0; r <= 128 && r * r < bestSqr; r++) {
                for (int i = -r; i <= r; i++) {
                    for (int j = -r; j <= r; j += Math.abs(i) == r ? 1 : 2 * r) {
                        // Only the set's placement is asked. The game also checks that the
                        // structure can really generate in that chunk, for example that the biome
                        // allows it.
                        if (i * i + j * j < bestSqr && set.value().placement().isStructureChunk(state, cx + i, cz + j)) {
                            best = new ChunkPos(cx + i, cz + j);
                            bestSqr = i * i + j * j;
                        }
                    }
                }
            }
        }
        Identifier id = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(s);
        if (best == null) {
            c.getSource().sendFailure(Component.literal("Could not find a structure of type " + id + " nearby"));
            return 0;
        }
        int x = best.getMiddleBlockX();
        int z = best.getMiddleBlockZ();
        int away = Mth.floor(Math.hypot(x - from.x, z - from.z));
        c.getSource().sendSuccess(() -> Component.literal("The nearest " + id + " is at [" + x + ", ~, " + z + "] ("
                + away + " blocks away)"), false);
        return away;
    }
}
