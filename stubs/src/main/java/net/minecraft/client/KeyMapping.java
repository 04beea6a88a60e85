// Stand-in for Minecraft's KeyMapping (the game is not available here): a named binding of one key or mouse button, held state and queued presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<Bound, List<KeyMapping>> BY_KEY = new HashMap<>();

    private final Bound bound;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.bound = new Bound(type, key);
        KeyMapping old = ALL.put(name, this);
        if (old != null) {
            BY_KEY.get(old.bound).remove(old);
        }
        BY_KEY.computeIfAbsent(bound, b -> new ArrayList<>()).add(this);
    }

    /** The bound key or mouse button. */
    public Bound getKey() {
        return bound;
    }

    public boolean isDown() {
        return isDown;
    }

    /** Takes one queued press, if any. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** The bound key's name: the character for printable keys, else the code. */
    public Component getTranslatedKeyMessage() {
        int key = bound.key();
        if (bound.type() == InputConstants.Type.MOUSE) {
            return Component.literal("Button " + (key + 1));
        }
        // Codes 33 to 96 show as their character and every other key shows as "Key" and its code,
        // unlike the game, which shows the key's translated name.
        return Component.literal(key > 32 && key < 97 ? String.valueOf((char) key) : "Key " + key);
    }

    @Nullable
    public static KeyMapping byName(String name) {
        return ALL.get(name);
    }

    /** Holds or lets go of every mapping bound to the key. */
    public static void set(InputConstants.Type type, int key, boolean down) {
        for (KeyMapping m : BY_KEY.getOrDefault(new Bound(type, key), List.of())) {
            m.isDown = down;
        }
    }

    /** Queues a press on every mapping bound to the key. */
    public static void click(InputConstants.Type type, int key) {
        for (KeyMapping m : BY_KEY.getOrDefault(new Bound(type, key), List.of())) {
            m.clickCount++;
        }
    }

    public static void releaseAll() {
        for (KeyMapping m : ALL.values()) {
            m.isDown = false;
        }
    }

    /** A kind of input and its GLFW code. */
    public record Bound(InputConstants.Type type, int key) {
    }

    public record Category(Identifier id) {
        private static final Set<Identifier> REGISTERED = new HashSet<>();

        public static Category register(Identifier id) {
            if (!REGISTERED.add(id)) {
                throw new IllegalArgumentException("key mapping category registered twice: " + id);
            }
            return new Category(id);
        }
    }
}
