// Stand-in for Minecraft's GameRules (the game is not available here): a level's game rule values.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

public final class GameRules {
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("mob_griefing", true);
    public static final GameRule<Boolean> SPAWN_MOBS = new GameRule<>("spawn_mobs", true);
    public static final GameRule<Boolean> ADVANCE_TIME = new GameRule<>("advance_time", true);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        return (T) values.getOrDefault(rule, rule.defaultValue());
    }

    public <T> void set(GameRule<T> rule, T value) {
        values.put(rule, value);
    }
}
