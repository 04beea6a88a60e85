// Stand-in for Minecraft's EntitySelector (the game is not available here): @p, @a, @e, @s with type, distance, sort and limit, or a player name.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class EntitySelector {
    private char kind;
    private String playerName;
    private EntityType<?> type;
    private boolean typeInverse;
    private double minDistance = 0;
    private double maxDistance = Double.MAX_VALUE;
    private int limit = Integer.MAX_VALUE;
    private String sort = "arbitrary";

    private EntitySelector() {
    }

    public static EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        EntitySelector s = new EntitySelector();
        if (!reader.canRead() || reader.peek() != '@') {
            // A UUID is looked up only as a player name here, unlike the game, which also matches
            // entities by UUID.
            s.playerName = reader.readUnquotedString();
            if (s.playerName.isEmpty()) {
                throw reader.error("Invalid name or UUID");
            }
            return s;
        }
        reader.skip();
        s.kind = reader.canRead() ? reader.read() : ' ';
        // Only @p, @e, @s and @a are accepted here, while the game also knows @r and @n; options
        // such as name, tag or x are rejected below.
        if ("pesa".indexOf(s.kind) < 0) {
            throw reader.error("Unknown selector type '@" + s.kind + "'");
        }
        if (s.kind == 'p') {
            s.limit = 1;
            s.sort = "nearest";
        }
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            while (reader.canRead() && reader.peek() != ']') {
                s.option(reader);
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                }
            }
            if (!reader.canRead()) {
                throw reader.error("Expected end of options");
            }
            reader.skip();
        }
        return s;
    }

    private void option(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String key = reader.readUnquotedString();
        if (!reader.canRead() || reader.read() != '=') {
            reader.setCursor(start);
            throw reader.error("Expected value for option '" + key + "'");
        }
        String value = value(reader);
        try {
            switch (key) {
                case "type" -> {
                    typeInverse = value.startsWith("!");
                    type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(value.substring(typeInverse ? 1 : 0)));
                    if (type == null) {
                        throw new IllegalArgumentException("Invalid or unknown entity type '" + value + "'");
                    }
                }
                case "distance" -> {
                    int dots = value.indexOf("..");
                    minDistance = dots == 0 ? 0 : Double.parseDouble(dots < 0 ? value : value.substring(0, dots));
                    maxDistance = dots < 0 ? minDistance
                            : dots + 2 == value.length() ? Double.MAX_VALUE : Double.parseDouble(value.substring(dots + 2));
                }
                // The limit is not checked here, unlike the game, which rejects a limit below 1.
                case "limit" -> limit = Integer.parseInt(value);
                case "sort" -> {
                    // random is rejected here, although the game accepts it as a sort.
                    if (!List.of("nearest", "furthest", "arbitrary").contains(value)) {
                        throw new IllegalArgumentException("Invalid or unknown sort type '" + value + "'");
                    }
                    sort = value;
                }
                default -> throw new IllegalArgumentException("Unknown option '" + key + "'");
            }
        } catch (IllegalArgumentException e) {
            reader.setCursor(start);
            throw reader.error(e instanceof NumberFormatException ? "Invalid value for option '" + key + "'" : e.getMessage());
        }
    }

    private static String value(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ',' && reader.peek() != ']') {
            reader.skip();
        }
        return reader.getString().substring(start, reader.getCursor()).trim();
    }

    public List<? extends Entity> findEntities(CommandSourceStack source) {
        Vec3 at = source.getPosition();
        List<Entity> found = new ArrayList<>();
        if (playerName != null) {
            Entity named = source.getLevel().getServer().getPlayerList().getPlayerByName(playerName);
            return named == null ? found : List.of(named);
        }
        if (kind == 's') {
            if (source.getEntity() != null) {
                found.add(source.getEntity());
            }
        } else if (kind == 'e') {
            double r = Math.min(maxDistance, 3.0E7);
            found.addAll(source.getLevel().getEntitiesOfClass(Entity.class, new AABB(at, at).inflate(r), Entity::isAlive));
        } else {
            // @a and @p search only the source's level here, while the game's @a without position
            // options takes players from every level.
            found.addAll(source.getLevel().players());
        }
        found.removeIf(e -> type != null && (e.getType() == type) == typeInverse);
        found.removeIf(e -> {
            double d = e.position().distanceTo(at);
            return d < minDistance || d > maxDistance;
        });
        if (!sort.equals("arbitrary")) {
            Comparator<Entity> near = Comparator.comparingDouble(e -> e.position().distanceToSqr(at));
            found.sort(sort.equals("nearest") ? near : near.reversed());
        }
        return found.size() > limit ? found.subList(0, limit) : found;
    }
}
