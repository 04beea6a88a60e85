// Stand-in for Minecraft's TextureAtlasSprite (no atlas here): a sprite handle without pixels.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
}
