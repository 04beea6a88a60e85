// Stand-in for Minecraft's Options (the game is not available here): the key mappings with their default keys, sensitivity, field of view and camera type.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

public class Options {
    private static final KeyMapping.Category MOVEMENT = category("movement");
    private static final KeyMapping.Category GAMEPLAY = category("gameplay");
    private static final KeyMapping.Category INVENTORY = category("inventory");
    private static final KeyMapping.Category MULTIPLAYER = category("multiplayer");
    private static final KeyMapping.Category MISC = category("misc");

    /**
     * Only these key mappings exist here, while Minecraft's Options defines many more.
     */
    public final KeyMapping keyUp = key("key.forward", GLFW.GLFW_KEY_W, MOVEMENT);
    public final KeyMapping keyLeft = key("key.left", GLFW.GLFW_KEY_A, MOVEMENT);
    public final KeyMapping keyDown = key("key.back", GLFW.GLFW_KEY_S, MOVEMENT);
    public final KeyMapping keyRight = key("key.right", GLFW.GLFW_KEY_D, MOVEMENT);
    public final KeyMapping keyJump = key("key.jump", GLFW.GLFW_KEY_SPACE, MOVEMENT);
    public final KeyMapping keyShift = key("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, MOVEMENT);
    public final KeyMapping keyInventory = key("key.inventory", GLFW.GLFW_KEY_E, INVENTORY);
    public final KeyMapping keySwapOffhand = key("key.swapOffhand", GLFW.GLFW_KEY_F, INVENTORY);
    public final KeyMapping keyDrop = key("key.drop", GLFW.GLFW_KEY_Q, INVENTORY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE,
            GLFW.GLFW_MOUSE_BUTTON_RIGHT, GAMEPLAY);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE,
            GLFW.GLFW_MOUSE_BUTTON_LEFT, GAMEPLAY);
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE,
            GLFW.GLFW_MOUSE_BUTTON_MIDDLE, GAMEPLAY);
    public final KeyMapping keyChat = key("key.chat", GLFW.GLFW_KEY_T, MULTIPLAYER);
    public final KeyMapping keyCommand = key("key.command", GLFW.GLFW_KEY_SLASH, MULTIPLAYER);
    public final KeyMapping keySocialInteractions = key("key.socialInteractions", GLFW.GLFW_KEY_P, MULTIPLAYER);
    public final KeyMapping keyTogglePerspective = key("key.togglePerspective", GLFW.GLFW_KEY_F5, MISC);
    public final KeyMapping keyAdvancements = key("key.advancements", GLFW.GLFW_KEY_L, MISC);
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];

    /**
     * These values stay at Minecraft's defaults, because nothing reads or writes options.txt here
     * the way Minecraft's Options loads and saves it.
     */
    private final OptionInstance<Double> sensitivity = new OptionInstance<>(0.5);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public Options() {
        for (int i = 0; i < 9; i++) {
            keyHotbarSlots[i] = key("key.hotbar." + (i + 1), GLFW.GLFW_KEY_1 + i, INVENTORY);
        }
    }

    private static KeyMapping.Category category(String name) {
        return KeyMapping.Category.register(Identifier.withDefaultNamespace(name));
    }

    private static KeyMapping key(String name, int key, KeyMapping.Category category) {
        return new KeyMapping(name, InputConstants.Type.KEYBOARD, key, category);
    }

    public OptionInstance<Double> sensitivity() {
        return sensitivity;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }
}
