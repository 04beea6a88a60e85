// Stand-in for Minecraft's ParticleEngine (no pixels here): the providers per particle type, with sprites from the particle definitions, and a level's live particles.
package net.minecraft.client.particle;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import standin.Resources;

public class ParticleEngine {
    private static final Map<ParticleType<?>, ParticleProvider<?>> PROVIDERS = new HashMap<>();

    private final ClientLevel level;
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
}
