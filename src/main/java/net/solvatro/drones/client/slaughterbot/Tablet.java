package net.solvatro.drones.client.slaughterbot;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.solvatro.drones.DronesMod;
import net.solvatro.drones.client.ClientNet;
import net.solvatro.drones.client.sound.RemoteSounds;
import net.solvatro.drones.registry.ModItems;
import net.solvatro.drones.registry.ModSounds;
import net.solvatro.drones.slaughterbot.SlaughterbotNet;

import org.jetbrains.annotations.Nullable;

/**
 * The slaughterbot tablet: the mouse moves a cursor over its screens, the
 * button presses, and the keys type.
 */
public final class Tablet {

    /**
     * The tablet screen's size, in its own pixels.
     */
    public static final int W = 640, H = 400;
    /**
     * The top bar's height.
     */
    public static final int BAR = 26;

    /**
     * The tablet's screens.
     */
    public enum Screen {
        /**
         * The home screen — the launcher icons.
         */
        HOME,
        /**
         * The map.
         */
        MAP,
        /**
         * A structure target picked — set the groups, confirm.
         */
        STRUCTURE,
        /**
         * The player hunt: type a name.
         */
        PLAYER,
        /**
         * A player named — set the groups, confirm.
         */
        PLAYER_CONFIRM,
        /**
         * An area chosen — set the groups, set the radius, confirm.
         */
        RADIUS,
        /**
         * Waiting for the order's reply.
         */
        SENDING,
        /**
         * The map's name editor.
         */
        NAME,
        /**
         * The map's type-in coordinates.
         */
        COORDS
    }

    private Tablet() {}

    /** Raise animation: 0 = lowered, 1 = raised. */
    private static float raise, prevRaise;
    /**
     * Whether the tablet is raised.
     */
    private static boolean up;
    /**
     * Ticks since the tablet was raised.
     */
    private static int upTicks;
    /**
     * Ticks since the tablet was lowered; it can't be raised again until a few
     * have passed.
     */
    private static int downTicks = 100;
    /**
     * How often the tablet has been raised and lowered.
     */
    public static int raises, lowers;
    static float px = W / 2f, py = 220f;
    static boolean down, dragging;
    static float downX, downY;
    @Nullable
    static String pressed;
    /**
     * Ticks since the last touch — drives the cursor's ripple.
     */
    static int touchAge = 100;
    /**
     * Ticks since the last scroll — a pinch ripples instead of clicking.
     */
    static int pinchAge = 100;
    /**
     * The way the last pinch moved, -1..1.
     */
    static float pinchDir;
    /**
     * Where the last key was struck — the finger-press lands on the glass.
     */
    static float keyX = -1, keyY = -1;
    static int keyAge = 100;
    /**
     * Every touch, counted.
     */
    static int touches;

    static Screen screen = Screen.HOME;
    static int screenAge;
    /**
     * Controllable units and boxes, from the server.
     */
    static int units = -1, boxes;
    /**
     * From the server's status; empty when there is nothing live to show.
     */
    static String live = "";
    /**
     * From the server's status; empty when no strike is under way.
     */
    static String striking = "";
    /**
     * Ticks since "abort" was armed.
     */
    static int abortAge = 1000;
    /**
     * In ticks.
     */
    static final int ABORT_ARMED = 60;
    /**
     * The map's markers — structures discovered so far, and how much of the
     * scan has been done.
     */
    static final Map<Long, SlaughterbotNet.StructureInfo> STRUCTURES = new LinkedHashMap<>();
    static int scanProgress;
    /**
     * The map's selection and its command surfaces.
     */
    static long selected = -1;
    static int selectAge = 100;
    /**
     * 3 is bits 1 and 2; 2 is bit 2 alone.
     */
    private static int structureGroups = 3, areaGroups = 2;
    private static boolean groupsLoaded;
    /**
     * Whether a player order goes through all groups.
     */
    static boolean playerAll;
    static boolean mapForArea;
    /**
     * Whether the area is a picked map point rather than a place.
     */
    static boolean areaAtPoint;
    static int areaX, areaZ;
    static String areaName = "";
    static boolean pointPicked;
    /**
     * The place's name being typed, and the coordinate fields.
     */
    static String markName = "";
    static String coordX = "", coordZ = "";
    /**
     * 0 is the X field, 1 the Z field.
     */
    static int coordField;
    /**
     * The player hunt: the name being typed.
     */
    static String playerName = "";
    /**
     * The area's radius, in blocks.
     */
    static int radius = 32;
    /**
     * The order's plan, from the server.
     */
    @Nullable
    static SlaughterbotNet.Plan plan;
    /**
     * The last order's reply — "sent", or why not.
     */
    static String sendMessage = "";
    static boolean sendOk;
    /**
     * The screen the last order was sent from.
     */
    private static Screen sentFrom = Screen.HOME;
    static int sendAge;

    /**
     * The map's camera, in world blocks, and its zoom (how many blocks a screen
     * pixel covers).
     */
    static double mapX, mapZ;
    static float zoom = 2f;
    /**
     * NaN means no scan has been sent for this level yet.
     */
    private static double scannedX = Double.NaN, scannedZ = Double.NaN;

    private static boolean wasHeld;
    @Nullable
    private static ClientLevel mapLevel;

    public static boolean holding() {
        LocalPlayer p = Minecraft.getInstance().player;
        return p != null && (p.getMainHandItem().is(ModItems.TABLET) || p.getOffhandItem().is(ModItems.TABLET));
    }

    /**
     * Whether the tablet takes input: fully raised, held, and no other screen
     * open.
     */
    public static boolean active() {
        // The 0.999 tolerance lets input open even when float steps of 1/RAISE_TICKS land just
        // short of 1.
        return up && raise >= 0.999f && holding() && Minecraft.getInstance().gui.screen() == null;
    }

    /**
     * Whether the tablet is up and held, even while it is still rising.
     */
    public static boolean engaged() {
        return up && holding();
    }

    /**
     * The raise, eased in and out.
     */
    public static float raise(float partial) {
        float r = Mth.lerp(partial, prevRaise, raise);
        // Smoothstep: the ends ease with zero speed. r = 0.25 gives 0.15625 and r = 0.5 gives 0.5.
        return r * r * (3 - 2 * r);
    }

    /**
     * Ticks the tablet takes to rise or fall.
     */
    public static final int RAISE_TICKS = 9;

    /**
     * Whether the tablet is taking typed input right now.
     */
    public static boolean typing() {
        return active() && (screen == Screen.PLAYER || screen == Screen.NAME || screen == Screen.COORDS);
    }

    /**
     * Raises the tablet on the use key, once it has been down a few ticks.
     */
    public static void onUseKey() {
        // downTicks starts at 100, so the very first use key raises; after a lower, presses in the
        // next 6 ticks are ignored.
        if (up || downTicks < 6) {
            return;
        }
        raiseNow();
    }

    /**
     * Raise the tablet and open it at the home screen.
     */
    public static void raiseNow() {
        LocalPlayer p = Minecraft.getInstance().player;
        // The up check keeps a repeated call from counting another raise or resetting the screen
        // and map.
        if (p == null || up) {
            return;
        }
        up = true;
        raises++;
        upTicks = 0;
        screen = Screen.HOME;
        screenAge = 0;
        px = W / 2f;
        py = H * 0.58f;
        // No stale selection, if no one deselected last time.
        selected = -1;
        pointPicked = false;
        mapForArea = false;
        plan = null;
        mapX = p.getX();
        mapZ = p.getZ();
        sound(ModSounds.TABLET_RAISE, 0.5f, 1f);
        // Wake up around the player and start the map's scan.
        ClientNet.send(new SlaughterbotNet.Wake(p.getBlockX(), p.getBlockZ(), true));
        // Marks the scan origin so the map's rescan in tick waits until the camera moves far away.
        scannedX = p.getX();
        scannedZ = p.getZ();
    }

    /**
     * Lower the tablet.
     */
    public static void lower() {
        if (!up) {
            return;
        }
        up = false;
        lowers++;
        downTicks = 0;
        down = false;
        dragging = false;
        sound(ModSounds.TABLET_LOWER, 0.45f, 1f);
        // Clear the selection on the server, unless an order was just sent.
        if (selected != -1 && screen != Screen.SENDING) {
            ClientNet.send(new SlaughterbotNet.Select(-1));
        }
    }

    /**
     * Move to a screen; the order screens ask for a fresh plan.
     */
    static void go(Screen s) {
        screen = s;
        screenAge = 0;
        pressed = null;
        // The old plan is cleared until the new reply arrives through onPlan.
        if (s == Screen.STRUCTURE || s == Screen.PLAYER_CONFIRM || s == Screen.RADIUS) {
            plan = null;
            requestPlan();
        }
    }

    /**
     * The order as the screens are describing their send.
     */
    private static SlaughterbotNet.Order order(boolean launch) {
        // Mode 0 is a structure, 1 a player, 3 an area at a picked map point and 2 an area at a
        // named place. Any screen that is not STRUCTURE or PLAYER_CONFIRM falls through to 2 or 3.
        int mode = screen == Screen.STRUCTURE ? 0
                : screen == Screen.PLAYER_CONFIRM ? 1 : areaAtPoint ? 3 : 2;
        String name = mode == 1 ? playerName : mode == 3 ? areaName : "";
        // Player orders go through all groups only when playerAll is set.
        int groups = mode == 1 ? (playerAll ? 7 : 0) : groups();
        return new SlaughterbotNet.Order(mode, groups, selected,
                name, radius, areaX, areaZ, launch);
    }


    /**
     * The current screen's groups.
     */
    static int groups() {
        loadGroups();
        return screen == Screen.STRUCTURE ? structureGroups : areaGroups;
    }

    /**
     * Flip one of the send's groups. Returns whether a group is still left.
     */
    static boolean toggleGroup(int bit) {
        // Groups are a bit mask, and the last set bit can never be cleared. With groups 2,
        // toggling bit 2 gives 0 and is refused; with groups 3, toggling bit 1 gives 2, which is
        // stored and saved.
        int g = groups() ^ bit;
        if (g == 0) {
            return false;
        }
        if (screen == Screen.STRUCTURE) {
            structureGroups = g;
        } else {
            areaGroups = g;
        }
        saveGroups();
        return true;
    }

    /*
     * The groups persist in the tablet's own folder, the same one the saved
     * maps live in.
     */
    private static Path groupsFile() {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("drones_tablet_maps").resolve("target_groups_v2.txt");
    }

    private static void loadGroups() {
        if (groupsLoaded) {
            return;
        }
        // Set before reading, so a missing or unreadable file is tried only once and the defaults
        // of 3 and 2 stand.
        groupsLoaded = true;
        try {
            Path f = groupsFile();
            if (!Files.exists(f)) {
                return;
            }
            for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                // The split limit of 2 keeps any further '=' in the value, and lines without '='
                // are skipped. A value that is not a number throws out of the loop, so the lines
                // after it are not read.
                String[] kv = line.trim().split("=", 2);
                if (kv.length != 2) {
                    continue;
                }
                // Only the low four bits count, so 19 becomes 3. A value that masks to 0 is
                // ignored, so each screen keeps at least one group.
                int v = Integer.parseInt(kv[1].trim()) & 0xF;
                if (v != 0 && kv[0].trim().equals("structure")) {
                    structureGroups = v;
                } else if (v != 0 && kv[0].trim().equals("area")) {
                    areaGroups = v;
                }
            }
        } catch (Exception e) {
            DronesMod.LOGGER.warn("Tablet: could not read the target groups ({})", e.toString());
        }
    }

    private static void saveGroups() {
        try {
            Path f = groupsFile();
            // The folder may not exist yet. The write replaces the whole file.
            Files.createDirectories(f.getParent());
            Files.write(f, List.of(
                    "structure=" + structureGroups,
                    "area=" + areaGroups), StandardCharsets.UTF_8);
        } catch (Exception e) {
            DronesMod.LOGGER.warn("Tablet: could not save the target groups ({})", e.toString());
        }
    }

    /**
     * Ask for the current count. The reply comes back asynchronously and lands on
     * {@link #onPlan}.
     */
    static void requestPlan() {
        ClientNet.send(order(false));
    }

    /**
     * Send the order.
     */
    static void launch() {
        // The order is built before go(SENDING), because order() reads the screen to pick its
        // mode; built after, every launch would take the area branch.
        ClientNet.send(order(true));
        sentFrom = screen;
        sendMessage = "";
        sendOk = false;
        go(Screen.SENDING);
        sound(ModSounds.TABLET_CONFIRM, 0.6f, 1f);
    }

    /**
     * Move the cursor by a mouse delta; a press that moves far enough becomes a
     * drag.
     */
    public static void onMouseMove(double dx, double dy) {
        // The cursor's speed scales with the game's mouse sensitivity.
        double sens = 0.35 + Minecraft.getInstance().options.sensitivity().get() * 0.9;
        float ox = px, oy = py;
        // Clamped to 0..W-1 and 0..H-1, so the cursor always sits on a real pixel.
        px = Mth.clamp(px + (float) (dx * sens), 0, W - 1);
        py = Mth.clamp(py + (float) (dy * sens), 0, H - 1);
        if (down) {
            // Five pixels of slop before a press turns into a drag. Once it is dragging, the
            // release no longer activates anything.
            if (!dragging && Math.hypot(px - downX, py - downY) > 5) {
                dragging = true;
            }
            if (dragging) {
                // The delta uses clamped positions, so a drag stops moving at the screen's edge.
                TabletApp.onDrag(px - ox, py - oy);
            }
        }
    }

    public static void onButton(boolean pressDown) {
        if (pressDown) {
            down = true;
            dragging = false;
            downX = px;
            downY = py;
            touchAge = 0;
            touches++;
            // The target is fixed at press time. A release activates it only if no drag happened
            // and the cursor is still on the same target, so sliding off cancels the press.
            pressed = TabletApp.hit(px, py);
            if (pressed != null) {
                sound(ModSounds.TABLET_TAP, 0.35f, 1f + (float) Math.random() * 0.08f);
                TabletApp.onPress(pressed);
            }
        } else if (down) {
            down = false;
            String now = TabletApp.hit(px, py);
            if (!dragging && pressed != null && pressed.equals(now)) {
                TabletApp.activate(pressed);
            }
            dragging = false;
            pressed = null;
        }
    }

    /**
     * Where the picked area point is — {@code null} when the area isn't a point.
     */
    @Nullable
    public static int[] areaPoint() {
        // Returns a new array on each call.
        return areaAtPoint ? new int[] { areaX, areaZ } : null;
    }

    /**
     * The area's name.
     */
    public static String areaName() {
        return areaName;
    }

    /**
     * The tablet's current screen.
     */
    public static Screen screen() {
        return screen;
    }

    // ---- Hooks that drive the tablet directly ----
    /**
     * Centre the map on a world position and open it, as a tap would.
     */
    public static void touchMapAt(double wx, double wz) {
        mapX = wx;
        mapZ = wz;
        px = W / 2f;
        // Centred below the top bar: 26 + 374 / 2 = 213.
        py = BAR + (H - BAR) / 2f;
        TabletApp.activate("map");
    }

    /**
     * Place the cursor, in the tablet's pixels.
     */
    public static void pointAt(float x, float y) {
        px = x;
        py = y;
    }

    /**
     * Centre the map on a world position.
     */
    public static void centreMap(double x, double z) {
        mapX = x;
        mapZ = z;
    }

    /**
     * Set the groups for both structure and area orders.
     */
    public static void setGroups(int g) {
        // Loading first means a later lazy load cannot overwrite the value set here. Only
        // toggleGroup saves, so this value is not written to the file.
        loadGroups();
        structureGroups = g;
        areaGroups = g;
    }

    public static int currentGroups() {
        return groups();
    }

    public static boolean abortWaiting() {
        return abortArmed();
    }

    /**
     * Set both screens' groups by a count key: {@code 0} or less gives 2,
     * {@code 1} gives 7, anything more gives 15.
     */
    public static void setTargets(int k) {
        // Loads first for the same reason as setGroups. 15 sets all four group bits and 7 the low
        // three.
        loadGroups();
        int g = k <= 0 ? 2 : k == 1 ? 7 : 15;
        structureGroups = g;
        areaGroups = g;
    }

    @Nullable
    public static SlaughterbotNet.Plan plan() {
        return plan;
    }

    /**
     * Type text at the tablet's program as if the keyboard had struck it.
     */
    public static void type(String text) {
        for (char c : text.toCharArray()) {
            onChar(c);
        }
    }

    /**
     * How many blocks a map pixel covers.
     */
    public static float mapZoom() {
        return zoom;
    }

    /**
     * Press a touch target by name, exactly as a finger would.
     */
    public static void press(String id) {
        TabletApp.activate(id);
    }

    public static void onScroll(double amount) {
        // A scroll is a pinch: it counts as a touch and ripples by its age.
        pinchAge = 0;
        touches++;
        pinchDir = (float) Math.signum(amount);
        TabletApp.onScroll(amount);
    }

    /**
     * Text entry. Printable keys arrive here as characters rather than as
     * scancodes, so the shift question answers itself.
     */
    public static void onChar(int codepoint) {
        // Only chars below 0x80 pass the checks below, so fields stay ASCII.
        char c = (char) codepoint;
        if (screen == Screen.NAME) {
            if ((Character.isLetterOrDigit(c) || " _-'".indexOf(c) >= 0)
                    && c < 0x80 && markName.length() < 20) {
                markName = markName + c;
                keyTap(Character.toUpperCase(c));
                sound(ModSounds.TABLET_KEY, 0.3f, 0.95f + (float) Math.random() * 0.1f);
            }
            return;
        }
        if (screen == Screen.COORDS) {
            // Typed digits go through the keypad's own targets, so typing and tapping share one
            // path.
            if (Character.isDigit(c) || c == '-') {
                TabletApp.activate("ck:" + c);
            }
            return;
        }
        if (screen != Screen.PLAYER) {
            return;
        }
        // Player names take at most 16 chars: letters, digits and underscore.
        if ((Character.isLetterOrDigit(c) || c == '_') && c < 0x80 && playerName.length() < 16) {
            playerName = playerName + c;
            keyTap(Character.toUpperCase(c));
            sound(ModSounds.TABLET_KEY, 0.3f, 0.95f + (float) Math.random() * 0.1f);
        }
    }

    /**
     * Editing and navigation keys, as GLFW key codes. Returns whether the
     * tablet took the key.
     */
    public static boolean onKey(int key) {
        // GLFW codes: 256 Esc, 259 Backspace, 258 Tab, 257 Enter and 335 keypad Enter.
        if (key == 256) { // ESC — back out, or lower from home
            if (screen == Screen.HOME || screen == Screen.SENDING) {
                lower();
            } else {
                TabletApp.activate("back");
            }
            return true;
        }
        if (screen == Screen.NAME || screen == Screen.COORDS) {
            // Backspace edits the field, Tab switches coordinate fields, Enter confirms.
            if (key == 259) {
                if (screen == Screen.NAME) {
                    if (!markName.isEmpty()) {
                        markName = markName.substring(0, markName.length() - 1);
                        keyTap('<');
                        sound(ModSounds.TABLET_KEY, 0.3f, 0.85f);
                    }
                } else {
                    // The coordinate keypad handles its own backspace.
                    TabletApp.activate("ck:<");
                }
                return true;
            }
            if (key == 258 && screen == Screen.COORDS) {
                // coordField only ever toggles between 0 and 1.
                coordField = 1 - coordField;
                return true;
            }
            if (key == 257 || key == 335) { // Enter / keypad Enter
                TabletApp.activate(screen == Screen.NAME ? "name.ok" : "coords.go");
                return true;
            }
            // While a field is open, every key is claimed, even ones that do nothing.
            return true; // consumed, not acted on
        }
        // Screens without text entry take only Esc.
        if (screen != Screen.PLAYER) {
            return false;
        }
        if (key == 259) { // backspace
            if (!playerName.isEmpty()) {
                playerName = playerName.substring(0, playerName.length() - 1);
                keyTap('<');
                sound(ModSounds.TABLET_KEY, 0.3f, 0.85f);
            }
            return true;
        }
        if (key == 257 || key == 335) { // Enter / keypad Enter
            TabletApp.activate("next");
            return true;
        }
        return true; // consumed, not acted on
    }

    /**
     * Show a press on the on-screen key for a typed character.
     */
    private static void keyTap(char c) {
        float[] at = TabletApp.keyCentre(c);
        if (at != null) {
            keyX = at[0];
            keyY = at[1];
            keyAge = 0;
            touches++;
        }
    }

    static void sound(SoundEvent s, float volume, float pitch) {
        RemoteSounds.play(s, volume, pitch);
    }

    /**
     * Client tick: animates the raise and keeps the map and the server up to date.
     */
    public static void tick(Minecraft mc) {
        prevRaise = raise;
        // mapLevel starts null, so this also fires on the first tick a level appears.
        if (mc.level != mapLevel) {
            mapLevel = mc.level;
            // A new level starts empty — stale structures from the last world
            // should not survive the switch.
            STRUCTURES.clear();
            scanProgress = 0;
            selected = -1;
            scannedX = Double.NaN;
            if (mc.level != null && mc.player != null && holding()) {
                ClientNet.send(new SlaughterbotNet.Wake(mc.player.getBlockX(), mc.player.getBlockZ(), true));
            }
        }
        // Taking the tablet in hand wakes it at the home screen.
        boolean held = holding();
        // Fires only on the tick the tablet comes into hand, not on every tick it is held.
        if (held && !wasHeld) {
            sound(ModSounds.TABLET_WAKE, 0.3f, 1f);
            screen = Screen.HOME;
            screenAge = 0;
            if (mc.player != null) {
                ClientNet.send(new SlaughterbotNet.Wake(mc.player.getBlockX(), mc.player.getBlockZ(), true));
            }
        }
        wasHeld = held;

        // Dropping the item (the drop key is an ordinary binding) must not
        // leave the screen frozen with the tablet gone from your hands.
        if (up && (!holding() || mc.player == null || !mc.player.isAlive())) {
            up = false;
            down = false;
        }
        // Steps 1/9 per tick, so a full rise or fall takes nine ticks.
        raise = Mth.clamp(raise + (up ? 1f : -1f) / RAISE_TICKS, 0, 1);
        if (up) {
            upTicks++;
        }
        touchAge++;
        pinchAge++;
        downTicks++;
        keyAge++;
        abortAge++;
        screenAge++;
        sendAge++;
        selectAge++;
        // A selection or picked point on the map opens its order screen after a
        // short pause.
        if (screen == Screen.MAP && selected != -1 && selectAge == 12) {
            go(Screen.STRUCTURE);
        }
        if (screen == Screen.MAP && pointPicked && selectAge == 12) {
            pointPicked = false;
            go(Screen.RADIUS);
        }
        // Refresh the plan every two seconds while an order screen is open.
        if ((screen == Screen.STRUCTURE || screen == Screen.PLAYER_CONFIRM || screen == Screen.RADIUS)
                && screenAge % 40 == 39) {
            requestPlan();
        }
        // The level and in-hand checks above still run while the tablet is lowered.
        if (!up) {
            // Lowered: only keep the server posted where the player is.
            if (held && mc.player != null && mc.player.tickCount % 40 == 0) {
                ClientNet.send(new SlaughterbotNet.Wake(mc.player.getBlockX(), mc.player.getBlockZ(), false));
            }
            return;
        }

        // The order's reply: a sent order lowers the tablet, a refused one
        // returns to the screen that made it.
        if (screen == Screen.SENDING && !sendMessage.isEmpty()) {
            // A success lowers the tablet after 26 ticks; a refusal keeps its message up for 50.
            int hold = sendOk ? 26 : 50;
            if (sendAge > hold) {
                if (sendOk) {
                    lower();
                } else {
                    // A refused order goes back to the screen it was sent from.
                    go(selected != -1 ? Screen.STRUCTURE
                            : (sentFrom != Screen.PLAYER_CONFIRM ? Screen.RADIUS : Screen.PLAYER_CONFIRM));
                }
            }
        }

        // Scan again wherever the map's camera has moved far enough, unless
        // zoomed far out.
        if (screen == Screen.MAP && mc.player != null && zoom < 64
                && (Double.isNaN(scannedX)
                        || Math.hypot(mapX - scannedX, mapZ - scannedZ) > Math.max(900f, zoom * 150f))) {
            scannedX = mapX;
            scannedZ = mapZ;
            // The int cast truncates toward zero.
            ClientNet.send(new SlaughterbotNet.Wake((int) mapX, (int) mapZ, true));
        }
        if (screen == Screen.MAP) {
            SurveyCache.tick();
        }
        // Every 40 ticks, two seconds; false asks for no map scan.
        if (mc.player != null && mc.player.tickCount % 40 == 0) {
            ClientNet.send(new SlaughterbotNet.Wake(mc.player.getBlockX(), mc.player.getBlockZ(), false));
        }
    }

    public static void onStatus(SlaughterbotNet.Status s) {
        units = s.units();
        boxes = s.boxes();
        live = s.live();
        striking = s.striking();
        if (striking.isEmpty()) {
            // No strike under way disarms any pending abort.
            abortAge = 1000;
        }
    }

    /**
     * Whether there is anything live to show.
     */
    public static boolean showsLive() {
        return !live.isEmpty();
    }

    /**
     * Whether a second abort touch now would confirm it.
     */
    static boolean abortArmed() {
        // Armed for 60 ticks, three seconds, after the first touch. abortAge starts at 1000, so it
        // begins unarmed.
        return abortAge < ABORT_ARMED;
    }

    /**
     * The abort touch: the first arms it, a second within the window sends it.
     */
    static void abortTouched() {
        if (!abortArmed()) {
            abortAge = 0;
            sound(ModSounds.TABLET_DENY, 0.45f, 1.3f);
            return;
        }
        ClientNet.send(new SlaughterbotNet.Abort());
        // Reset to 1000, so a third touch arms again rather than sending a second abort.
        abortAge = 1000;
        striking = "";
        live = ""; // goes dark at once, not on the next status update
        sound(ModSounds.TABLET_SELECT, 0.5f, 0.8f);
    }

    /**
     * The abort button, only while something can be cancelled.
     */
    public static boolean showsAbort() {
        return !striking.isEmpty();
    }

    /**
     * Ask to watch the live feed, and put the tablet away.
     */
    static void watchFeed() {
        ClientNet.send(new SlaughterbotNet.FeedWatch());
        live = "";
        sound(ModSounds.TABLET_SELECT, 0.5f, 1.1f);
        lower();
    }

    public static void onStructures(SlaughterbotNet.StructureBatch b) {
        for (var e : b.entries()) {
            // Entries with the same key replace each other. LinkedHashMap keeps a key's first
            // place in the order.
            STRUCTURES.put(e.key(), e);
        }
        scanProgress = b.progress();
    }

    public static void onPlan(SlaughterbotNet.Plan p) {
        plan = p;
    }

    public static void onLaunch(SlaughterbotNet.LaunchResult r) {
        sendMessage = r.message();
        sendOk = r.ok();
        sendAge = 0;
        if (!r.ok()) {
            sound(ModSounds.TABLET_DENY, 0.6f, 1f);
        }
    }

    public static void onDisconnect() {
        up = false;
        // prevRaise is zeroed too, so the next frame does not ease down from the old raise.
        prevRaise = raise = 0;
        STRUCTURES.clear();
        units = -1;
        live = "";
        striking = "";
        abortAge = 1000;
    }

    /**
     * The tablet's pointer, as fractions of its screen — a just-struck key
     * holds it for a few ticks.
     */
    public static float pointerX() {
        // keyX stays -1 until a key is struck. For 6 ticks after a key, the pointer sits on that
        // key.
        return keyAge < 6 && keyX >= 0 ? keyX / W : px / W;
    }

    public static float pointerY() {
        return keyAge < 6 && keyY >= 0 ? keyY / H : py / H;
    }

    /**
     * Touches so far — a rise by one is a fresh touch.
     */
    public static int touchCount() {
        return touches;
    }

    public static InteractionHand hand() {
        LocalPlayer p = Minecraft.getInstance().player;
        // The main hand is chosen if it holds the tablet; otherwise the off hand is returned,
        // whatever it holds.
        return p != null && p.getMainHandItem().is(ModItems.TABLET)
                ? InteractionHand.MAIN_HAND
                : InteractionHand.OFF_HAND;
    }
}
