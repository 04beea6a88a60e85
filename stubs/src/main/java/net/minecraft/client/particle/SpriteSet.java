// Stand-in for Minecraft's SpriteSet (no atlas here): the sprites a particle definition lists, in order.
package net.minecraft.client.particle;

import java.util.List;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

public final class SpriteSet {
    private final List<TextureAtlasSprite> sprites;

    SpriteSet(List<TextureAtlasSprite> sprites) {
        this.sprites = sprites;
    }

    public TextureAtlasSprite first() {
        return sprites.get(0);
    }

    public TextureAtlasSprite get(RandomSource random) {
        return sprites.get(random.nextInt(sprites.size()));
    }

    public TextureAtlasSprite get(int age, int lifetime) {
        // A zero lifetime picks the first sprite in this stub; Minecraft's set divides by the
        // lifetime as given.
        return sprites.get(age * (sprites.size() - 1) / Math.max(1, lifetime));
    }
}
