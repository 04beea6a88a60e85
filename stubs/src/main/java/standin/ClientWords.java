// The stand-in game's console words for the client (the game is not available here): keys, mouse and typing into it, and what its last frame showed.
package standin;

import com.mojang.blaze3d.platform.InputConstants;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.solvatro.drones.client.slaughterbot.FeedClient;
import net.solvatro.drones.client.slaughterbot.Tablet;
import org.lwjgl.glfw.GLFW;

/**
 * A key is a key mapping's name ({@code key.forward}, {@code key.drones.night_vision}), a mouse button
 * ({@code mouse.left}, {@code mouse.right}, {@code mouse.middle}, {@code mouse.4}, {@code mouse.5}), a letter
 * or digit, or a named key ({@code escape}, {@code enter}, {@code kp_enter}, {@code backspace}, {@code tab},
 * {@code space}, {@code left_shift}, {@code f1}, {@code f5}, {@code slash}). Everything goes in through the
 * client's keyboard and mouse handlers, as the window would send it.
 */
public final class ClientWords {
    private static final Map<String, Integer> KEYS = Map.of("escape", GLFW.GLFW_KEY_ESCAPE, "enter", GLFW.GLFW_KEY_ENTER,
            "kp_enter", GLFW.GLFW_KEY_KP_ENTER, "backspace", GLFW.GLFW_KEY_BACKSPACE, "tab", GLFW.GLFW_KEY_TAB,
            "space", GLFW.GLFW_KEY_SPACE, "left_shift", GLFW.GLFW_KEY_LEFT_SHIFT, "f1", GLFW.GLFW_KEY_F1,
            "f5", GLFW.GLFW_KEY_F5, "slash", GLFW.GLFW_KEY_SLASH);
    private static final Map<String, Integer> BUTTONS = Map.of("left", GLFW.GLFW_MOUSE_BUTTON_LEFT,
            "right", GLFW.GLFW_MOUSE_BUTTON_RIGHT, "middle", GLFW.GLFW_MOUSE_BUTTON_MIDDLE, "4", GLFW.GLFW_MOUSE_BUTTON_4,
            "5", GLFW.GLFW_MOUSE_BUTTON_5);

    private final PrintStream out;
    private final Supplier<Client> client;
    private Minecraft soundsOf;
    private int soundsSeen;

    public ClientWords(PrintStream out, Supplier<Client> client) {
        this.out = out;
        this.client = client;
    }

    /** The words, by name. */
    public Map<String, Console.Word> words() {
        Map<String, Console.Word> w = new LinkedHashMap<>();
        w.put("press", a -> {
            key(a, GLFW.GLFW_PRESS);
            key(a, GLFW.GLFW_RELEASE);
        });
        w.put("hold", a -> key(a, GLFW.GLFW_PRESS));
        w.put("release", a -> key(a, GLFW.GLFW_RELEASE));
        w.put("scroll", a -> input().mouseHandler.onScroll(window(), 0.0, Double.parseDouble(arg(a, "scroll AMOUNT"))));
        w.put("mouse", a -> moveBy(Double.parseDouble(arg(a, "mouse DX DY")), Double.parseDouble(a.length > 1 ? a[1] : "0")));
        w.put("point", a -> point(a));
        w.put("type", a -> {
            Minecraft mc = input();
            String.join(" ", a).codePoints().forEach(c -> mc.keyboardHandler.charTyped(window(), new CharacterEvent(c, 0)));
        });
        w.put("screen", a -> screen());
        w.put("render", a -> render());
        w.put("heard", a -> heard());
        return w;
    }

    private Minecraft mc() {
        return client.get().minecraft;
    }

    /** The client, after a fresh frame: each input acts on what the window shows. */
    private Minecraft input() {
        client.get().freshFrame();
        return mc();
    }

    private long window() {
        return mc().getWindow().handle();
    }

    private static String arg(String[] a, String usage) {
        if (a.length == 0) {
            throw new IllegalArgumentException("usage: " + usage);
        }
        return a[0];
    }

    /** A key or button goes down or up. */
    private void key(String[] a, int action) {
        String name = arg(a, "press|hold|release KEY");
        KeyMapping mapping = KeyMapping.byName(name);
        KeyMapping.Bound bound = mapping != null ? mapping.getKey() : name.startsWith("mouse.")
                ? new KeyMapping.Bound(InputConstants.Type.MOUSE, glfw(BUTTONS, name.substring(6)))
                : new KeyMapping.Bound(InputConstants.Type.KEYBOARD, glfw(KEYS, name));
        if (bound.type() == InputConstants.Type.MOUSE) {
            input().mouseHandler.onButton(window(), new MouseButtonInfo(bound.key(), 0), action);
        } else {
            input().keyboardHandler.keyPress(window(), action, new KeyEvent(bound.key(), 0, 0));
        }
    }

    /** A named key or button, or a letter or digit key (its character's code). */
    private static int glfw(Map<String, Integer> names, String name) {
        Integer code = names.get(name);
        if (code == null && names == KEYS && name.length() == 1 && Character.isLetterOrDigit(name.charAt(0))) {
            code = (int) Character.toUpperCase(name.charAt(0));
        }
        if (code == null) {
            throw new IllegalArgumentException("no key, button or key mapping '" + name + "'");
        }
        return code;
    }

    /** The cursor moves by DX, DY window pixels (turning the view when no screen is open). */
    private void moveBy(double dx, double dy) {
        Minecraft mc = input();
        mc.mouseHandler.onMove(window(), mc.mouseHandler.xpos() + dx, mc.mouseHandler.ypos() + dy);
    }

    /** The cursor moves to X, Y in GUI pixels (what the screen reads). */
    private void point(String[] a) {
        if (a.length < 2) {
            throw new IllegalArgumentException("usage: point X Y");
        }
        Minecraft mc = mc();
        double scale = (double) mc.getWindow().getWidth() / mc.getWindow().getGuiScaledWidth();
        moveBy(Double.parseDouble(a[0]) * scale - mc.mouseHandler.xpos(),
                Double.parseDouble(a[1]) * scale - mc.mouseHandler.ypos());
    }

    /** The open screen, the tablet when it is up, the feed while it runs, and what the last frame's HUD and screen drew. */
    private void screen() {
        Minecraft mc = mc();
        Screen screen = mc.gui.screen();
        out.println("screen: " + (screen == null ? "none" : screen.getClass().getSimpleName())
                + (Tablet.engaged() ? ", tablet " + Tablet.screen() + (Tablet.active() ? "" : " (raising)") : "")
                + (FeedClient.isActive() ? ", feed " + FeedClient.phase() + " \"" + FeedClient.label() + "\"" : ""));
        int fills = 0;
        int images = 0;
        for (GuiGraphicsExtractor.Drawn d : client.get().frame().drawn()) {
            switch (d.kind()) {
                case FILL -> fills++;
                case BLIT -> images++;
                case TEXT -> out.println(String.format(Locale.ROOT, "  \"%s\" at %.0f %.0f", d.text(), d.x0(), d.y0()));
            }
        }
        out.println("  " + fills + " fills, " + images + " images");
    }

    /** Where the camera was, what each renderer submitted in the last frame, the post effects on it, and the live particles. */
    private void render() {
        Minecraft mc = mc();
        Camera camera = mc.gameRenderer.mainCamera();
        out.println(String.format(Locale.ROOT, "camera at %.2f %.2f %.2f yaw %.1f pitch %.1f fov %.0f%s%s",
                camera.position().x, camera.position().y, camera.position().z, camera.yRot(), camera.xRot(),
                camera.getFov(), camera.isDetached() ? ", behind" : "",
                camera.entity() == null ? "" : ", on #" + camera.entity().getId()));
        Map<String, SubmitNodeCollector.Tally> tallies = mc.gameRenderer.collector().tallies();
        out.println("submitted: " + (tallies.isEmpty() ? "nothing" : tallies.entrySet().stream()
                .map(e -> e.getKey() + " " + e.getValue().submits + (e.getValue().vertices == 0 ? "" : String.format(
                        Locale.ROOT, " (%d vertices, top %.2f)", e.getValue().vertices, e.getValue().top)))
                .collect(Collectors.joining(", "))));
        List<?> effects = mc.gameRenderer.mainRenderTarget().postEffects;
        if (!effects.isEmpty()) {
            out.println("post effects: " + effects.stream().map(Object::toString).collect(Collectors.joining(", ")));
        }
        List<Particle> particles = mc.level == null ? List.of() : mc.level.particleEngine().particles();
        if (!particles.isEmpty()) {
            out.println("particles: " + particles.stream().collect(Collectors.groupingBy(
                    p -> p.getClass().getSimpleName(), LinkedHashMap::new, Collectors.counting())).entrySet().stream()
                    .map(e -> e.getKey() + " x" + e.getValue()).collect(Collectors.joining(", ")));
        }
    }

    /** The sounds the client started since last asked, and the ones still playing. */
    private void heard() {
        if (mc() != soundsOf) {
            soundsOf = mc();
            soundsSeen = 0;
        }
        List<SoundInstance> played = mc().getSoundManager().played();
        Map<String, Long> started = played.subList(soundsSeen, played.size()).stream()
                .collect(Collectors.groupingBy(s -> s.getLocation().toString(), LinkedHashMap::new, Collectors.counting()));
        soundsSeen = played.size();
        out.println("heard: " + (started.isEmpty() ? "nothing" : started.entrySet().stream()
                .map(e -> e.getKey() + " x" + e.getValue()).collect(Collectors.joining(", "))));
        String playing = played.stream().filter(mc().getSoundManager()::isActive).map(s -> s.getLocation().toString())
                .distinct().collect(Collectors.joining(", "));
        if (!playing.isEmpty()) {
            out.println("playing: " + playing);
        }
    }
}
