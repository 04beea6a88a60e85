package net.solvatro.drones.drone.ai;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Per-level target claims, so drones can spread across several mobs instead of all picking the
 * same one. Claims are leases with a short TTL that must be renewed.
 */
public final class TargetClaims {
    private static final int TTL = 12; // ticks a claim survives without a re-assertion
    /**
     * Keys are weak, so a level's claims go away with the level. Inner maps are keyed by entity
     * id, then by drone.
     */
    private static final Map<ServerLevel, Map<Integer, Map<UUID, Long>>> CLAIMS = new WeakHashMap<>();

    private TargetClaims() {}

    public static void claim(ServerLevel world, LivingEntity target, UUID drone) {
        // Re-claiming overwrites the expiry, renewing the lease to now + 12.
        CLAIMS.computeIfAbsent(world, w -> new HashMap<>())
                .computeIfAbsent(target.getId(), id -> new HashMap<>())
                .put(drone, world.getGameTime() + TTL);
    }

    /** Live claims by drones other than {@code self} on {@code target}. */
    public static int others(ServerLevel world, LivingEntity target, UUID self) {
        Map<Integer, Map<UUID, Long>> byTarget = CLAIMS.get(world);
        if (byTarget == null) return 0;
        Map<UUID, Long> claims = byTarget.get(target.getId());
        if (claims == null) return 0;
        long now = world.getGameTime();
        int n = 0;
        // A claim stays live through its expiry tick (>=).
        for (var e : claims.entrySet()) if (!e.getKey().equals(self) && e.getValue() >= now) n++;
        return n;
    }

    /** How many drones a target "needs": one per 24 health, between 1 and 3. */
    public static int needed(LivingEntity target) {
        // For example, health 20 gives 1, health 50 gives 3, and health 0 still gives 1.
        return Math.max(1, Math.min(3, (int) Math.ceil(target.getHealth() / 24.0f)));
    }

    public static void prune(ServerLevel world) {
        Map<Integer, Map<UUID, Long>> byTarget = CLAIMS.get(world);
        // Runs only on every 20th game tick. Expired claims linger until then, but others()
        // already ignores them.
        if (byTarget == null || world.getGameTime() % 20 != 0) return;
        long now = world.getGameTime();
        Iterator<Map<UUID, Long>> it = byTarget.values().iterator();
        while (it.hasNext()) {
            Map<UUID, Long> claims = it.next();
            claims.values().removeIf(t -> t < now);
            if (claims.isEmpty()) it.remove();
        }
    }
}
