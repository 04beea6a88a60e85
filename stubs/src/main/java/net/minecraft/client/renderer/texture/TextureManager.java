// Stand-in for Minecraft's TextureManager (no GPU here): textures registered under their ids.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new HashMap<>();

    public void register(Identifier id, DynamicTexture texture) {
        // Replacing an id here does not close the old texture, as the game does.
        textures.put(id, texture);
    }
}
