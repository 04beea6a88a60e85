// Stand-in for the game loader's class loader (Fabric Loader is not available here): applies the mixins.
package standin;

import java.io.IOException;
import java.io.InputStream;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Installed as the system class loader ({@code -Djava.system.class.loader=standin.GameClassLoader}), so the
 * program and the tests load the game, the stand-in and the mod through it; their classes pass through
 * sponge-mixin's transformer when they are defined.
 */
public final class GameClassLoader extends ClassLoader {
    /**
     * Only classes whose names start with these prefixes are read and transformed here; Fabric
     * Loader's Knot loader decides which classes to transform by where they come from, not by
     * package prefix.
     */
    private static final String[] GAME = {"net.minecraft.", "net.solvatro.", "net.fabricmc.", "com.mojang.", "standin."};

    static {
        registerAsParallelCapable();
    }

    private IMixinTransformer transformer;
    private boolean booting;

    public GameClassLoader(ClassLoader parent) {
        super(parent);
    }

    static boolean isGame(String name) {
        if (name.startsWith("standin.Mixin") || name.equals(GameClassLoader.class.getName())) {
            return false;
        }
        for (String prefix : GAME) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isGame(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes = bytes(name);
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                bytes = transformer().transformClassBytes(name, name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    byte[] bytes(String name) {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    private synchronized IMixinTransformer transformer() {
        if (transformer == null) {
            if (booting) {
                throw new IllegalStateException("game class loaded while mixins boot");
            }
            booting = true;
            transformer = MixinStart.boot(this);
        }
        return transformer;
    }
}
