// Stand-in for Minecraft's ParticleEngine (no pixels here): the providers per particle type, with sprites from the particle definitions (the game's own dust and block particles built in), and a level's live particles.
package net.minecraft.client.particle;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import standin.Resources;

public class ParticleEngine {
    private static final Map<ParticleType<?>, ParticleProvider<?>> PROVIDERS = new HashMap<>();

    static {
        // The options' colour and scale are ignored in this stub; Minecraft's dust takes both from
        // them.
        PROVIDERS.put(ParticleTypes.DUST, (ParticleProvider<DustParticleOptions>) (o, level, x, y, z, xd, yd, zd, r) ->
                new DustParticle(level, x, y, z, xd, yd, zd));
        // The block state is ignored in this stub; Minecraft's block particle takes its texture
        // and tint from it.
        PROVIDERS.put(ParticleTypes.BLOCK, (ParticleProvider<BlockParticleOption>) (o, level, x, y, z, xd, yd, zd, r) ->
                new TerrainParticle(level, x, y, z, xd, yd, zd));
    }

    private final ClientLevel level;
    /**
     * Unbounded in this stub; Minecraft caps its live particles and drops the oldest past the cap.
     */
    private final List<Particle> particles = new ArrayList<>();

    public ParticleEngine(ClientLevel level) {
        this.level = level;
    }

    /** The provider made from the sprites that the type's definition (assets/ns/particles/path.json) lists. */
    public static <T extends ParticleOptions> void register(ParticleType<T> type,
            Function<SpriteSet, ParticleProvider<T>> factory) {
        Identifier id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
        String json = Resources.jsonFiles("assets", "particles").get(id);
        if (json == null) {
            throw new IllegalStateException("no particle definition for " + id);
        }
        List<TextureAtlasSprite> sprites = new ArrayList<>();
        JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("textures")
                .forEach(texture -> sprites.add(new TextureAtlasSprite()));
        PROVIDERS.put(type, factory.apply(new SpriteSet(sprites)));
    }

    /** Live particles, oldest first. */
    public List<Particle> particles() {
        return particles;
    }

    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> void createParticle(T options, double x, double y, double z, double xd, double yd,
            double zd) {
        ParticleProvider<T> provider = (ParticleProvider<T>) PROVIDERS.get(options.getType());
        Particle particle = provider == null ? null
                : provider.createParticle(options, level, x, y, z, xd, yd, zd, level.getRandom());
        if (particle != null) {
            particles.add(particle);
        }
    }

    public void tick() {
        for (Particle p : List.copyOf(particles)) {
            p.tick();
        }
        particles.removeIf(p -> !p.isAlive());
    }

    /** The game's dust: drifts with its motion and ages out. */
    private static final class DustParticle extends Particle {
        DustParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
            super(level, x, y, z);
            this.xd = xd;
            this.yd = yd;
            this.zd = zd;
        }
    }

    /** The game's block bits: thrown with their motion, they fall and age out. */
    private static final class TerrainParticle extends Particle {
        TerrainParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
            super(level, x, y, z);
            this.xd = xd;
            this.yd = yd;
            this.zd = zd;
            this.gravity = 1.0F;
        }
    }
}
