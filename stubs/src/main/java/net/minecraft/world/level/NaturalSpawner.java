// Stand-in for Minecraft's NaturalSpawner (the game is not available here): spawns a pack of a category's mobs round a position.
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * A spot takes a mob when it has air for the mob's box on a block with collision, lies more than 24
 * blocks from every player close enough for spawning (and there is one), and, for monsters, is dark:
 * light 7 or less, sky light dimmed by the time of day.
 */
public final class NaturalSpawner {
    private static final double MIN_PLAYER_DISTANCE_SQR = 24.0 * 24.0;

    public static void spawnCategoryForPosition(MobCategory category, ServerLevel level, LevelChunk chunk, BlockPos pos,
                                                SpawnPredicate filter, AfterSpawnCallback callback) {
        // Only MONSTER gets candidates here, drawn with equal odds from the biome's monsters list;
        // Minecraft takes any category's mobs from the biome's weighted spawn settings and runs
        // several pack rounds.
        List<EntityType<?>> kinds = category == MobCategory.MONSTER
                ? level.getChunkSource().getGenerator().getBiomeSource().createUncachedResolver(level.getChunkSource().randomState())
                .getNoiseBiome(QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()))
                .value().monsters()
                : List.of();
        if (kinds.isEmpty()) return;
        List<ServerPlayer> close = level.getChunkSource().chunkMap.getPlayersCloseForSpawning(chunk.getPos());
        if (close.isEmpty()) return;
        EntityType<?> kind = kinds.get(level.getRandom().nextInt(kinds.size()));
        int x = pos.getX();
        int z = pos.getZ();
        for (int i = 0; i < 4; i++) {
            x += level.getRandom().nextInt(6) - level.getRandom().nextInt(6);
            z += level.getRandom().nextInt(6) - level.getRandom().nextInt(6);
            BlockPos at = new BlockPos(x, pos.getY(), z);
            if (!level.hasChunkAt(at) || !spotFits(level, kind, at, close, category)) continue;
            if (!filter.test(kind, level, at, chunk)) continue;
            Entity e = kind.create(level, EntitySpawnReason.NATURAL);
            if (!(e instanceof Mob mob)) return;
            mob.snapTo(x + 0.5, at.getY(), z + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
            if (!level.noCollision(mob, mob.getBoundingBox())) continue;
            // Unlike Minecraft, no spawn rules, mob cap or finalizeSpawn are applied before the
            // mob is added.
            level.addFreshEntity(mob);
            callback.run(mob, chunk);
        }
    }

    private static boolean spotFits(ServerLevel level, EntityType<?> kind, BlockPos at, List<ServerPlayer> close,
                                    MobCategory category) {
        if (level.isOutsideBuildHeight(at) || !level.getBlockState(at).getCollisionShape(level, at).isEmpty()
                || !level.getBlockState(at).getFluidState().isEmpty()
                || level.getBlockState(at.below()).getCollisionShape(level, at.below()).isEmpty()) {
            return false;
        }
        for (ServerPlayer p : close) {
            if (p.distanceToSqr(at.getX() + 0.5, at.getY(), at.getZ() + 0.5) <= MIN_PLAYER_DISTANCE_SQR) return false;
        }
        if (category != MobCategory.MONSTER) return true;
        float skyFactor = level.environmentAttributes().getValue(EnvironmentAttributes.SKY_LIGHT_FACTOR, at);
        int sky = Math.round(level.getBrightness(LightLayer.SKY, at) * skyFactor);
        return Math.max(sky, level.getBrightness(LightLayer.BLOCK, at)) <= 7;
    }

    @FunctionalInterface
    public interface SpawnPredicate {
        boolean test(EntityType<?> type, ServerLevel level, BlockPos pos, ChunkAccess chunk);
    }

    @FunctionalInterface
    public interface AfterSpawnCallback {
        void run(Mob mob, ChunkAccess chunk);
    }
}
