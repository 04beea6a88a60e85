// Stand-in for Minecraft's ServerChunkCache (the game is not available here): a server level's chunks, tickets, generator, spawning and the block changes for clients.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import org.jetbrains.annotations.Nullable;

public class ServerChunkCache extends ChunkSource {
    /** Monsters allowed per 289 spawning chunks (one player's worth). */
    private static final int MONSTER_CAP = 70;

    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState = new RandomState();
    private final ChunkGeneratorStructureState generatorState;
    private final List<Ticket> tickets = new ArrayList<>();
    private final Set<BlockPos> changedBlocks = new LinkedHashSet<>();

    private record Ticket(TicketType type, ChunkPos pos, int radius, long addedAt) {
    }

    ServerChunkCache(ServerLevel level, ChunkGenerator generator, ChunkGeneratorStructureState generatorState) {
        this.level = level;
        this.generator = generator;
        this.generatorState = generatorState;
        this.chunkMap = new ChunkMap(level);
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    public ChunkGeneratorStructureState getGeneratorState() {
        return generatorState;
    }

    @Override
    @Nullable
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        ChunkHolder holder = chunkMap.getVisibleChunkIfPresent(ChunkPos.pack(x, z));
        if (holder != null) return holder.getTickingChunk();
        return load ? chunkMap.load(x, z) : null;
    }

    /** Keeps the chunks within {@code radius} of {@code pos} loaded for the type's timeout; adding again renews it. */
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.removeIf(t -> t.type == type && t.pos.equals(pos) && t.radius == radius);
        tickets.add(new Ticket(type, pos, radius, level.getGameTime()));
        for (int x = pos.x() - radius; x <= pos.x() + radius; x++) {
            for (int z = pos.z() - radius; z <= pos.z() + radius; z++) chunkMap.load(x, z);
        }
    }

    /** The block's new state (and its block entity's update tag) goes to the clients with the next broadcast. */
    public void blockChanged(BlockPos pos) {
        changedBlocks.add(pos.immutable());
    }

    /** The blocks changed since the last broadcast, oldest first; the client's copy of the level takes them. */
    public List<BlockPos> broadcastChangedBlocks() {
        List<BlockPos> out = new ArrayList<>(changedBlocks);
        changedBlocks.clear();
        return out;
    }

    public void move(ServerPlayer player) {
        chunkMap.move(player);
    }

    /** Lapses old tickets, loads and unloads chunks, then spawns monsters near players. */
    void tick() {
        long now = level.getGameTime();
        tickets.removeIf(t -> t.type.timeout() > 0 && now - t.addedAt >= t.type.timeout());
        Set<Long> wanted = new HashSet<>();
        for (Ticket t : tickets) {
            for (int x = t.pos.x() - t.radius; x <= t.pos.x() + t.radius; x++) {
                for (int z = t.pos.z() - t.radius; z <= t.pos.z() + t.radius; z++) wanted.add(ChunkPos.pack(x, z));
            }
        }
        chunkMap.updateLoaded(wanted);
        if (level.getDifficulty() != Difficulty.PEACEFUL && level.getGameRules().get(GameRules.SPAWN_MOBS)) spawnMonsters();
    }

    /** One try per spawning chunk, in random order, while the monster count is under the cap. */
    private void spawnMonsters() {
        // Only monsters spawn here, unlike Minecraft, which also spawns creatures, ambient and
        // water mobs.
        List<LevelChunk> spawning = new ArrayList<>();
        chunkMap.collectSpawningChunks(spawning);
        Collections.shuffle(spawning, new Random(level.getRandom().nextLong()));
        int[] monsters = {(int) level.getAllEntities().stream()
                .filter(e -> e.getType().getCategory() == MobCategory.MONSTER).count()};
        int cap = MONSTER_CAP * spawning.size() / 289;
        for (LevelChunk chunk : spawning) {
            if (monsters[0] >= cap) return;
            int x = chunk.getPos().getMinBlockX() + level.getRandom().nextInt(16);
            int z = chunk.getPos().getMinBlockZ() + level.getRandom().nextInt(16);
            int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) + 1;
            int y = level.getMinY() + level.getRandom().nextInt(top - level.getMinY() + 1);
            NaturalSpawner.spawnCategoryForPosition(MobCategory.MONSTER, level, chunk, new BlockPos(x, y, z),
                    (type, l, p, c) -> true, (mob, c) -> monsters[0]++);
        }
    }
}
