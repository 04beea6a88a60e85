// Stand-in for Fabric API's PictureInPictureRendererRegistry (Fabric is not available here): factories of the GUI's extra picture-in-picture renderers.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;

public final class PictureInPictureRendererRegistry {
    private static final List<Factory> FACTORIES = new ArrayList<>();

    public static void register(Factory factory) {
        FACTORIES.add(factory);
    }

    /** One renderer from every registered factory, as the GUI renderer makes them. */
    public static List<PictureInPictureRenderer<?>> createRenderers() {
        List<PictureInPictureRenderer<?>> renderers = new ArrayList<>();
        for (Factory factory : FACTORIES) {
            renderers.add(factory.create(new Context()));
        }
        return renderers;
    }

    @FunctionalInterface
    public interface Factory {
        PictureInPictureRenderer<?> create(Context context);
    }

    public record Context() {
    }
}
