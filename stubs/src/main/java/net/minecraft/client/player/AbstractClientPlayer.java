// Stand-in for Minecraft's AbstractClientPlayer (the game is not available here): a player on the client, with its skin.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;

public abstract class AbstractClientPlayer extends Player {
    private static final Skin DEFAULT_SKIN = new Skin(new Texture(
            Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png")));

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** No skins are downloaded here: every player wears the default one. */
    public Skin getSkin() {
        // Minecraft falls back to a default skin picked from the player's UUID, not always this
        // one.
        return DEFAULT_SKIN;
    }

    /** No skin customisation here: every part shows. */
    public boolean isModelPartShown(PlayerModelPart part) {
        return true;
    }

    public record Skin(Texture body) {
    }

    public record Texture(Identifier texturePath) {
    }
}
