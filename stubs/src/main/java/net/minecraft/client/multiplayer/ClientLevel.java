// Stand-in for Minecraft's ClientLevel (the game is not available here): the client's copy of a level, its particles and its sounds.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;

import org.jetbrains.annotations.Nullable;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private final ParticleEngine particleEngine = new ParticleEngine(this);

    public ClientLevel(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess) {
        super(true, dimension, dimensionType, registryAccess);
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public List<AbstractClientPlayer> players() {
        return getAllEntities().stream().filter(e -> e instanceof AbstractClientPlayer)
                .map(e -> (AbstractClientPlayer) e).toList();
    }

    public ParticleEngine particleEngine() {
        return particleEngine;
    }

    /** The server's clock (the game's time packets). */
    public void setTimeFromServer(long gameTime, long dayTime) {
        this.gameTime = gameTime;
        this.dayTime = dayTime;
    }

    /** One client tick: entities, block entities and particles. */
    public void tick() {
        tickEntities();
        tickBlockEntities(chunkSource.chunks());
        particleEngine.tick();
    }

    /**
     * Does nothing in this stub; Minecraft passes the change to the level renderer so the section
     * is redrawn.
     */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** Only the local player's own sounds play at once; the server sends everyone else's. */
    @Override
    public void playSound(@Nullable Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
        if (except != null && except == Minecraft.getInstance().player) {
            playLocalSound(x, y, z, sound, source, volume, pitch, false);
        }
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch, boolean distanceDelay) {
        // distanceDelay is ignored in this stub; when it is set, Minecraft delays the sound by the
        // distance to the listener.
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound.location(), source, volume, pitch,
                random, false, 0, SoundInstance.Attenuation.LINEAR, x, y, z, false));
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
    }

    public void addParticle(ParticleOptions particle, boolean overrideLimiter, boolean alwaysShow, double x, double y,
            double z, double dx, double dy, double dz) {
        // The two flags are ignored in this stub; Minecraft uses them to get past the particle
        // setting and the distance limit.
        particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
    }
}
