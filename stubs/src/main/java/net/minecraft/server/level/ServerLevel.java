// Stand-in for Minecraft's ServerLevel (the game is not available here): a server world, its chunks, players, structures and tick.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gamerules.GameRules;
import org.jetbrains.annotations.Nullable;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final StructureManager structureManager = new StructureManager(this);
    private final GameRules gameRules = new GameRules();
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType,
                       ChunkGenerator generator, ChunkGeneratorStructureState structureState) {
        super(false, dimension, dimensionType, server.registryAccess());
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, generator, structureState);
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    public boolean areEntitiesActuallyLoadedAndTicking(ChunkPos pos) {
        return hasChunk(pos.x(), pos.z());
    }

    /** A player joins this level: it is added and its chunks start loading round it. */
    @Override
    protected void onEntityAdded(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            players.add(player);
            chunkSource.chunkMap.updatePlayerStatus(player, true);
        }
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
    }

    /**
     * One game tick: time, chunk loading and spawning, player chunk tracking, entities, then block
     * entities.
     */
    public void tick() {
        // Fabric's START_WORLD_TICK and END_WORLD_TICK events never fire here, unlike the real
        // level with Fabric, which fires them round its tick.
        gameTime++;
        if (gameRules.get(GameRules.ADVANCE_TIME)) dayTime++;
        chunkSource.tick();
        for (ServerPlayer p : players) chunkSource.move(p);
        tickEntities();
        for (ServerPlayer p : new ArrayList<>(players)) {
            if (p.isRemoved() || p.level() != this) {
                players.remove(p);
                chunkSource.chunkMap.updatePlayerStatus(p, false);
            }
        }
        tickBlockEntities(chunkSource.chunkMap.loadedChunks());
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // Only records the position for clients, unlike Minecraft, which also makes mobs whose
        // paths cross the block recompute them.
        chunkSource.blockChanged(pos);
    }

    /** Sends the sound to every player in its hearing range (16 blocks, more when louder) but {@code except}. */
    @Override
    public void playSound(@Nullable Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        double range = sound.fixedRange().orElse(volume > 1.0F ? 16.0F * volume : 16.0F);
        long seed = random.nextLong();
        for (ServerPlayer p : players) {
            if (p != except && p.connection != null && p.distanceToSqr(x, y, z) < range * range) {
                p.connection.send(new ClientboundSoundPacket(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound),
                        source, x, y, z, volume, pitch, seed));
            }
        }
    }

    /** Sends the particles to every player within 32 blocks; returns how many were sent them. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        int seen = 0;
        for (ServerPlayer p : players) {
            if (p.connection != null && p.distanceToSqr(x, y, z) < 32 * 32) {
                p.connection.send(new ClientboundLevelParticlesPacket(particle, x, y, z, dx, dy, dz, speed, count));
                seen++;
            }
        }
        return seen;
    }
}
