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

    /** Boots sponge-mixin with this service, adds every config that fabric.mod.json names, enters DEFAULT. */
    static IMixinTransformer boot(GameClassLoader gameLoader) {
        loader = gameLoader;
        MixinBootstrap.init();
        IMixinTransformer transformer = MixinServiceStandin.factory.createTransformer();
        MixinExtrasBootstrap.init();
        for (JsonElement e : modJson().getAsJsonArray("mixins")) {
            // Every config is added, whatever an object entry's environment field says; Fabric
            // Loader applies an entry marked client or server only on that side.
            Mixins.addConfiguration(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString());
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

    public static JsonObject modJson() {
        try (InputStream in = loader.getParent().getResourceAsStream("fabric.mod.json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception ex) {
            throw new IllegalStateException("fabric.mod.json not on the class path", ex);
        }
    }
}
