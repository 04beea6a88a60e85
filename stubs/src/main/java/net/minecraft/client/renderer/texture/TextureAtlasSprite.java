// Stand-in for Minecraft's TextureAtlasSprite (no atlas here): a named sprite.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
}
