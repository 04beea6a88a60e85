// Stand-in for Minecraft's ShaderManager (no shaders compiled here): a post chain exists where its post_effect file does.
package net.minecraft.client.renderer;

import java.util.Set;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public class ShaderManager {
    @Nullable
    public PostChain getPostChain(Identifier id, Set<Identifier> targets) {
        String file = "/assets/" + id.getNamespace() + "/post_effect/" + id.getPath() + ".json";
        // The targets are ignored; Minecraft checks that the chain uses only those.
        return ShaderManager.class.getResource(file) == null ? null : new PostChain(id);
    }
}
