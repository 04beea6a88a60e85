// Stand-in for the game loader's mixin start (Fabric Loader is not available here): reads fabric.mod.json's configs.
package standin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinStart {
    static GameClassLoader loader;

    private MixinStart() {
    }

    /**
     * Boots sponge-mixin with this service, adds the configs that fabric.mod.json names (client ones only when
     * the game has its client side), enters DEFAULT.
     */
    static IMixinTransformer boot(GameClassLoader gameLoader) {
        loader = gameLoader;
        MixinBootstrap.init();
        IMixinTransformer transformer = MixinServiceStandin.factory.createTransformer();
        MixinExtrasBootstrap.init();
        for (JsonElement e : modJson().getAsJsonArray("mixins")) {
            if (!e.isJsonObject()) {
                Mixins.addConfiguration(e.getAsString());
            } else if (hasClient() || !e.getAsJsonObject().has("environment")
                    || !e.getAsJsonObject().get("environment").getAsString().equals("client")) {
                Mixins.addConfiguration(e.getAsJsonObject().get("config").getAsString());
            }
        }
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
        return transformer;
    }

    /** Whether the game's client side is on the class path. */
    private static boolean hasClient() {
        return loader.getParent().getResource("net/minecraft/client/Minecraft.class") != null;
    }

    public static JsonObject modJson() {
        try (InputStream in = loader.getParent().getResourceAsStream("fabric.mod.json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception ex) {
            throw new IllegalStateException("fabric.mod.json not on the class path", ex);
        }
    }
}
