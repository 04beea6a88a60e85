/*
 * Draws the slaughterbot tablet's touch interface onto a 640 by 400 Canvas and turns taps, drags
 * and scroll input into changes of the shared static state held in Tablet. Each call to draw
 * clears the region list being built and works out hover from the regions kept from the previous
 * draw. It then paints the background, the current screen (which registers its touch rectangles as
 * it paints them), the status bar and the touch overlays, and finally publishes the new region
 * list. Input arrives as a region id through onPress and activate, or as raw motion through onDrag
 * and onScroll. These edit Tablet's fields, play sounds, send a structure selection to the server
 * or ask Tablet for a new plan. The map screen's terrain is a cached low-resolution image, rebuilt
 * from MapCache chunks and SurveyCache tiles only when the view or the data changes.
 */
package net.solvatro.drones.client.slaughterbot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.solvatro.drones.client.ClientNet;
import net.solvatro.drones.client.slaughterbot.ui.Canvas;
import net.solvatro.drones.client.slaughterbot.ui.StrokeFont;
import net.solvatro.drones.registry.ModSounds;
import net.solvatro.drones.slaughterbot.SlaughterbotNet;
import net.solvatro.drones.slaughterbot.mission.Mission;
import net.solvatro.drones.slaughterbot.mission.TargetGroups;

import org.jetbrains.annotations.Nullable;

/**
 * The slaughterbot tablet's touch UI.
 * <p>
 * Every screen's draw method also registers the touch rectangles it painted
 * through {@link #region}. Hit testing picks the <i>topmost</i> region (the
 * last registered) under the finger.
 */
final class TabletApp {

    /**
     * Only static members are used; the class is never instantiated.
     */
    private TabletApp() {}

    // ---- palette ----------------------------------------------------------
    static final int BG0 = 0xFF0B1118, BG1 = 0xFF05080C, PANEL = 0xFF111A23, PANEL_HI = 0xFF172330;
    /**
     * Shared colour constants for all screens, also used by other classes in this package since
     * they are package-private.
     */
    static final int LINE = 0xFF263644, TEXT = 0xFFE6F1F7, DIM = 0xFF7D8E9C, FAINT = 0xFF3A4A58;
    static final int CYAN = 0xFF3FD8FF, AMBER = 0xFFFFB23A, RED = 0xFFFF4A3D, GREEN = 0xFF6DFF9E;

    // ---- touch regions, rebuilt each frame --------------------------------
    private record Region(String id, float x0, float y0, float x1, float y1) {}

    /**
     * Regions published by the last completed draw; hit reads this list. draw replaces it with a
     * fresh copy of building at its end, so a hit test made during a draw still sees the whole
     * previous layout rather than a half-built one.
     */
    private static List<Region> regions = new ArrayList<>();
    /**
     * Regions registered by the draw in progress. Cleared at the start of draw and copied into
     * regions at the end.
     */
    private static final List<Region> building = new ArrayList<>();

    /** Topmost region containing {@code (x, y)}, or {@code null}. */
    @Nullable
    static String hit(float x, float y) {
        // Walks from the end because later registrations are painted later and so sit on top; the
        // first match from the back wins. Bounds are half-open, so a point on the shared edge of
        // two adjacent buttons belongs to the one starting there.
        for (int i = regions.size() - 1; i >= 0; i--) {
            Region r = regions.get(i);
            if (x >= r.x0 && x < r.x1 && y >= r.y0 && y < r.y1) return r.id;
        }
        return null;
    }

    /** Registers a touch region and reports whether the pointer is over it. */
    private static boolean region(String id, float x0, float y0, float x1, float y1) {
        // Hotness comes from hover, which was computed from the previous draw's regions. A button
        // that moves between draws therefore shows its hover state one draw late.
        building.add(new Region(id, x0, y0, x1, y1));
        return id.equals(hover);
    }

    /**
     * Id of the region under the pointer, set at the top of each draw from the previous layout;
     * null when the pointer is over no region.
     */
    @Nullable
    private static String hover;

    /** True while the finger is down on the region it first pressed. */
    private static boolean isPressed(String id) {
        // Both conditions must hold: the finger is still down and the id matches the one recorded
        // when the press started, so sliding onto another button does not light it as pressed.
        return Tablet.down && id.equals(Tablet.pressed);
    }

    // =====================================================================
    // Touch dispatch
    // =====================================================================

    /** Press has landed on {@code id}. */
    static void onPress(String id) {
        // The slider responds at the moment of touch as well as while dragging, so a single tap on
        // the track moves the knob without waiting for the release.
        if (id.equals("slider")) setRadiusFrom(Tablet.px);
    }

    /** Finger lifted while still over {@code id}: do the thing. Drags (map
     *  pan, slider slide) are handled continuously in {@link #onDrag}. */
    static void activate(String id) {
        // Runs on release over the same id. Each case mutates Tablet state and mostly ends with
        // Tablet.go to switch screens or a sound; ids with a prefix (grp:, key:, ck:, chip:) carry
        // their argument after the colon and are handled in the default branch.
        switch (id) {
            // ---- home ----
            case "home.map" -> {
                // Entering the map for a structure target clears any earlier structure selection
                // and picked point, so the map starts in plain selection mode.
                Tablet.selected = -1;
                Tablet.mapForArea = false;
                Tablet.pointPicked = false;
                Tablet.go(Tablet.Screen.MAP);
            }
            case "home.player" -> Tablet.go(Tablet.Screen.PLAYER);
            case "home.radius" -> {
                Tablet.selected = -1;
                // Same map screen as STRUCTURE, but mapForArea makes a tap set a strike centre
                // instead of selecting a structure.
                Tablet.mapForArea = true;
                Tablet.pointPicked = false;
                Tablet.go(Tablet.Screen.MAP);
            }
            case "home.watch" -> Tablet.watchFeed();
            case "home.abort" -> Tablet.abortTouched();
            case "back" -> {
                // Back is a fixed table keyed on the screen it is pressed from: STRUCTURE returns
                // to the map and tells the server the selection is cleared with key -1,
                // PLAYER_CONFIRM goes to PLAYER, RADIUS and COORDS go to MAP, NAME goes to RADIUS,
                // HOME lowers the tablet, and anything else goes HOME.
                Tablet.Screen from = Tablet.screen;
                if (from == Tablet.Screen.STRUCTURE) {
                    Tablet.selected = -1;
                    ClientNet.send(new SlaughterbotNet.Select(-1L));
                    Tablet.go(Tablet.Screen.MAP);
                } else if (from == Tablet.Screen.PLAYER_CONFIRM) {
                    Tablet.go(Tablet.Screen.PLAYER);
                } else if (from == Tablet.Screen.RADIUS || from == Tablet.Screen.COORDS) {
                    Tablet.go(Tablet.Screen.MAP);
                } else if (from == Tablet.Screen.NAME) {
                    Tablet.go(Tablet.Screen.RADIUS);
                } else if (from == Tablet.Screen.HOME) {
                    Tablet.lower();
                } else {
                    Tablet.go(Tablet.Screen.HOME);
                }
            }

            // ---- structure map ----
            case "map" -> {
                // Saved targets take priority over both other map actions: a tap within 13 px of a
                // saved marker loads its centre, radius and name whatever mode the map is in.
                SavedTargets.Target at = savedAt(Tablet.px, Tablet.py);
                if (at != null) {
                    Tablet.areaAtPoint = true;
                    Tablet.areaX = at.x();
                    Tablet.areaZ = at.z();
                    // The stored radius is clamped to the slider's 4 to 128 range so a saved value
                    // outside it cannot put the knob off the track.
                    Tablet.radius = Mth.clamp(at.radius(), 4, 128);
                    Tablet.areaName = at.name();
                    Tablet.pointPicked = true;
                    Tablet.selectAge = 0;
                    Tablet.sound(ModSounds.TABLET_SELECT, 0.5f, 1.0f);
                } else if (Tablet.mapForArea) {
                    // Set the strike point at the tapped ground.
                    Tablet.areaAtPoint = true;
                    // Screen to world: 320 is the horizontal screen centre and zoom is blocks per
                    // screen pixel. Example: mapX 100, zoom 2, tap at px 400 gives floor(100 + 80
                    // * 2) = 260.
                    Tablet.areaX = Mth.floor(Tablet.mapX + (Tablet.px - 320) * Tablet.zoom);
                    Tablet.areaZ = Mth.floor(Tablet.mapZ + (Tablet.py - mapCy()) * Tablet.zoom);
                    Tablet.areaName = "";
                    Tablet.pointPicked = true;
                    Tablet.selectAge = 0;
                    Tablet.sound(ModSounds.TABLET_SELECT, 0.5f, 1.0f);
                } else {
                    // In structure mode a tap away from every structure does nothing; a hit stores
                    // the structure key locally and sends it to the server as the selection.
                    Long hitKey = structureAt(Tablet.px, Tablet.py);
                    if (hitKey != null) {
                        Tablet.selected = hitKey;
                        Tablet.selectAge = 0;
                        ClientNet.send(new SlaughterbotNet.Select(hitKey));
                        Tablet.sound(ModSounds.TABLET_SELECT, 0.5f, 1.0f);
                    }
                }
            }

            // ---- map ↔ radius ----
            case "map.me" -> {
                // Strike round the player.
                Tablet.areaAtPoint = false;
                Tablet.areaName = "";
                Tablet.go(Tablet.Screen.RADIUS);
            }
            case "map.xz" -> {
                // Both fields start empty and X is the active field each time the coordinate
                // screen opens.
                Tablet.coordX = "";
                Tablet.coordZ = "";
                Tablet.coordField = 0;
                Tablet.go(Tablet.Screen.COORDS);
            }

            // ---- coordinates ----
            case "cf:0" -> Tablet.coordField = 0;
            case "cf:1" -> Tablet.coordField = 1;
            case "coords.go" -> {
                try {
                    // parseInt throws on an empty field or a lone minus sign, which the catch
                    // turns into a deny sound and no screen change. The keypad limits each field
                    // to 8 digits plus a sign, which always fits in an int.
                    int x = Integer.parseInt(Tablet.coordX);
                    int z = Integer.parseInt(Tablet.coordZ);
                    Tablet.areaAtPoint = true;
                    Tablet.areaX = x;
                    Tablet.areaZ = z;
                    Tablet.areaName = "";
                    // Centre the map there too.
                    Tablet.mapX = x;
                    Tablet.mapZ = z;
                    Tablet.sound(ModSounds.TABLET_SELECT, 0.5f, 1.0f);
                    Tablet.go(Tablet.Screen.RADIUS);
                } catch (NumberFormatException bad) {
                    Tablet.sound(ModSounds.TABLET_DENY, 0.5f, 1.0f);
                }
            }

            // ---- naming ----
            case "save" -> {
                Tablet.markName = "";
                Tablet.go(Tablet.Screen.NAME);
            }
            case "forget" -> {
                // Removes by the current area name, then clears the name so the radius screen
                // offers SAVE again; the plan is requested anew.
                SavedTargets.remove(Tablet.areaName);
                Tablet.areaName = "";
                Tablet.sound(ModSounds.TABLET_DENY, 0.4f, 1.2f);
                Tablet.requestPlan();
            }
            case "name.ok" -> {
                // A name of only spaces counts as empty after trim and is refused. The saved name
                // is the trimmed text.
                String n = Tablet.markName.trim();
                if (n.isEmpty()) {
                    Tablet.sound(ModSounds.TABLET_DENY, 0.5f, 1.0f);
                } else {
                    SavedTargets.put(n, Tablet.areaX, Tablet.areaZ, Tablet.radius);
                    Tablet.areaName = n;
                    Tablet.sound(ModSounds.TABLET_CONFIRM, 0.5f, 1.2f);
                    Tablet.go(Tablet.Screen.RADIUS);
                }
            }

            // ---- map gestures ----
            case "zoom+" -> zoomBy(-1);
            case "zoom-" -> zoomBy(1);
            case "recentre" -> {
                LocalPlayer me = Minecraft.getInstance().player;
                if (me != null) {
                    Tablet.mapX = me.getX();
                    Tablet.mapZ = me.getZ();
                }
            }
            case "world" -> {
                // Acts as a toggle with a 10 percent margin: below 90 percent of the whole-world
                // zoom it saves the current view and jumps to the world border centre; otherwise
                // it returns to the saved view, or to the player at zoom 2 if no view was ever
                // saved.
                if (Tablet.zoom < worldZoom() * 0.9f) {
                    savedView = new double[] { Tablet.mapX, Tablet.mapZ, Tablet.zoom };
                    var mc = Minecraft.getInstance();
                    // With no level loaded the map falls back to the world origin.
                    Tablet.mapX = mc.level == null ? 0 : mc.level.getWorldBorder().getCenterX();
                    Tablet.mapZ = mc.level == null ? 0 : mc.level.getWorldBorder().getCenterZ();
                    Tablet.zoom = worldZoom();
                } else if (savedView != null) {
                    Tablet.mapX = savedView[0];
                    Tablet.mapZ = savedView[1];
                    Tablet.zoom = (float) savedView[2];
                } else {
                    var me = Minecraft.getInstance().player;
                    Tablet.mapX = me == null ? 0 : me.getX();
                    Tablet.mapZ = me == null ? 0 : me.getZ();
                    Tablet.zoom = 2f;
                }
                Tablet.sound(ModSounds.TABLET_KEY, 0.2f, 1.0f);
            }

            // ---- player ----
            case "toggle" -> {
                // Flipping between player only and player plus surroundings changes the strike, so
                // the plan is requested again; the sound pitch is higher for the wider setting.
                Tablet.playerAll = !Tablet.playerAll;
                Tablet.sound(ModSounds.TABLET_SELECT, 0.4f,
                        Tablet.playerAll ? 1.15f : 0.9f);
                Tablet.requestPlan();
            }
            case "next" -> {
                // Usernames shorter than 3 characters are refused here, matching the test that
                // greys out the NEXT button.
                if (Tablet.playerName.length() >= 3) {
                    Tablet.go(Tablet.Screen.PLAYER_CONFIRM);
                    Tablet.sound(ModSounds.TABLET_SELECT, 0.4f, 1.0f);
                } else {
                    Tablet.sound(ModSounds.TABLET_DENY, 0.5f, 1.0f);
                }
            }

            // ---- launch ----
            case "confirm" -> {
                // Launch needs a plan that exists and reports ok; the same condition lights the
                // confirm button.
                if (Tablet.plan != null && Tablet.plan.ok()) Tablet.launch();
                else Tablet.sound(ModSounds.TABLET_DENY, 0.5f, 1.0f);
            }

            default -> {
                if (id.startsWith("grp:")) {
                    // The digit after "grp:" picks the bit: "grp:2" gives 1 << 2 = 4. toggleGroup
                    // reports whether the change was accepted, and the sound pitch shows whether
                    // that bit is now on.
                    int bit = 1 << (id.charAt(4) - '0');
                    if (Tablet.toggleGroup(bit)) {
                        Tablet.sound(ModSounds.TABLET_SELECT, 0.4f,
                                (Tablet.groups() & bit) != 0 ? 1.15f : 0.9f);
                    } else {
                        Tablet.sound(ModSounds.TABLET_DENY, 0.45f, 1.0f);
                    }
                } else if (id.startsWith("key:") && Tablet.screen == Tablet.Screen.NAME) {
                    char k = id.charAt(4);
                    if (k == '<') {
                        if (!Tablet.markName.isEmpty()) Tablet.markName = Tablet.markName.substring(0, Tablet.markName.length() - 1);
                    } else if (Tablet.markName.length() < 20) {
                        // For place names the underscore key types a space; names stop at 20
                        // characters and further keys are ignored.
                        Tablet.markName += k == '_' ? " " : String.valueOf(k);
                    }
                } else if (id.startsWith("ck:")) {
                    char k = id.charAt(3);
                    String t = Tablet.coordField == 0 ? Tablet.coordX : Tablet.coordZ;
                    // The minus key toggles a leading sign rather than typing a character. Digits
                    // are counted without the sign, so "-1234567" has 7 and accepts one more,
                    // giving 8 at most.
                    if (k == '<') t = t.isEmpty() ? t : t.substring(0, t.length() - 1);
                    else if (k == '-') t = t.startsWith("-") ? t.substring(1) : "-" + t;
                    else if (t.replace("-", "").length() < 8) t += k;
                    if (Tablet.coordField == 0) Tablet.coordX = t;
                    else Tablet.coordZ = t;
                    // Pitch varies randomly between 0.95 and 1.05 so repeated key taps do not
                    // sound identical.
                    Tablet.sound(ModSounds.TABLET_KEY, 0.3f, 0.95f + (float) Math.random() * 0.1f);
                } else if (id.startsWith("key:")) {
                    char k = id.charAt(4);
                    if (k == '<') {
                        if (!Tablet.playerName.isEmpty()) Tablet.playerName = Tablet.playerName.substring(0, Tablet.playerName.length() - 1);
                    } else if (Tablet.playerName.length() < 16) {
                        // Usernames keep the underscore literally and stop at 16 characters.
                        Tablet.playerName += k == '_' ? "_" : String.valueOf(k);
                    }
                } else if (id.startsWith("chip:")) {
                    // A chip's id carries the full player name after "chip:", so tapping it
                    // replaces whatever was typed.
                    Tablet.playerName = id.substring(5);
                }
            }
        }
    }

    /** Drag updates that are continuous rather than per-tap. */
    static void onDrag(float dx, float dy) {
        // Panning only happens when the press started on the map region itself, so dragging off a
        // map button does not move the map. Subtracting makes the ground follow the finger: a 10
        // px drag right at zoom 4 moves the centre 40 blocks west.
        if (Tablet.screen == Tablet.Screen.MAP && "map".equals(Tablet.pressed)) {
            Tablet.mapX -= dx * Tablet.zoom;
            Tablet.mapZ -= dy * Tablet.zoom;
            clampView();
        } else if (Tablet.screen == Tablet.Screen.RADIUS && "slider".equals(Tablet.pressed)) {
            // The slider tracks the finger's x while held, even when the finger leaves the
            // slider's rectangle.
            setRadiusFrom(Tablet.px);
        }
    }

    /** Scroll wheel: zoom on the map, nudge the radius on the radius screen. */
    static void onScroll(double amount) {
        // Scrolling up zooms in on the map or adds 2 to the radius; each scroll event moves one
        // step regardless of its size.
        if (Tablet.screen == Tablet.Screen.MAP) zoomBy(amount > 0 ? -1 : 1);
        else if (Tablet.screen == Tablet.Screen.RADIUS) {
            Tablet.radius = Mth.clamp(Tablet.radius + (amount > 0 ? 2 : -2), 4, 128);
            Tablet.requestPlan();
        }
    }

    // ---- map model --------------------------------------------------------

    @Nullable private static double[] savedView;

    /**
     * Blocks per pixel that fits the whole world border across the 640 px map with 15 percent
     * margin, never below 32. A border of size 60,000,000 gives about 107,812; a border of 1,000
     * gives 1.8, raised to 32.
     */
    static float worldZoom() {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, a size of 60,000,000 is assumed.
        double size = mc.level == null ? 60_000_000 : mc.level.getWorldBorder().getSize();
        return (float) Math.max(32, size / 640 * 1.15);
    }

    static void clampView() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            WorldBorder b = mc.level.getWorldBorder();
            // Keeps the view centre inside the world border; the edges of the view may still
            // extend past it, where the terrain image draws a dark dither.
            Tablet.mapX = Mth.clamp(Tablet.mapX, b.getMinX(), b.getMaxX());
            Tablet.mapZ = Mth.clamp(Tablet.mapZ, b.getMinZ(), b.getMaxZ());
        }
    }

    private static void zoomBy(int step) {
        float before = Tablet.zoom;
        // Steps are larger when far out: above 64 blocks per pixel each step multiplies or divides
        // by 2.5, otherwise by 1.5. Example: zoom 100 zooming out gives 250, clamped to worldZoom.
        float k = before > 64 ? 2.5f : 1.5f;
        float after = Mth.clamp(step < 0 ? before / k : before * k, 0.125f, worldZoom());
        // Keep the world point under the finger fixed while zooming.
        double wx = Tablet.mapX + (Tablet.px - 320) * before;
        double wz = Tablet.mapZ + (Tablet.py - mapCy()) * before;
        Tablet.zoom = after;
        Tablet.mapX = wx - (Tablet.px - 320) * after;
        Tablet.mapZ = wz - (Tablet.py - mapCy()) * after;
        clampView();
        Tablet.sound(ModSounds.TABLET_KEY, 0.18f, step < 0 ? 1.2f : 0.9f);
    }

    /** Slider position to radius, 4 .. 128, with a tick sound every 4. */
    private static void setRadiusFrom(float x) {
        // Maps the 380 px track starting at x 130 onto 0 to 1, then onto 4 to 128. Example: x 320
        // gives t 0.5 and radius round(4 + 62) = 66; anything left of 130 gives 4, right of 510
        // gives 128.
        float t = Mth.clamp((x - 130) / 380f, 0f, 1f);
        int r = Math.round(4 + t * 124);
        // Work is done only when the integer radius changes, so small drags within one step
        // neither tick nor request a plan; the tick sounds on multiples of 4.
        if (r != Tablet.radius) {
            Tablet.radius = r;
            if (r % 4 == 0) Tablet.sound(ModSounds.TABLET_KEY, 0.12f, 1.4f);
            Tablet.requestPlan();
        }
    }

    private static float mapTop() {
        // The map area starts under the 26 px status bar.
        return 26;
    }

    private static float mapCy() {
        // Vertical centre of the map area between the status bar and the bottom edge: (26 + 400) /
        // 2 = 213. This, with the fixed 320 horizontal centre, is where mapX and mapZ are drawn.
        return (mapTop() + 400) / 2f;
    }

    private static float sx(double worldX) {
        // World to screen, the inverse of the tap conversion in activate: a block 64 east of mapX
        // at zoom 2 lands 32 px right of centre.
        return (float) (320 + (worldX - Tablet.mapX) / Tablet.zoom);
    }

    private static float sy(double worldZ) {
        return (float) (mapCy() + (worldZ - Tablet.mapZ) / Tablet.zoom);
    }

    // =====================================================================
    // Frame
    // =====================================================================

    static void draw(Canvas c, float pt) {
        // Order matters here: building must be emptied before any screen method registers into it,
        // and hover is computed from the previous layout before this draw starts changing it.
        building.clear();
        hover = hit(Tablet.px, Tablet.py);
        Minecraft mc = Minecraft.getInstance();
        // Animation time in ticks with the partial tick added, so effects move smoothly between
        // game ticks; it is 0 plus the partial tick when there is no level.
        float t = (mc.level != null ? mc.level.getGameTime() : 0) + pt;

        // Paint order is the layer order: background, screen, status bar, then cursor, ripple and
        // fade on top. Regions follow the same order, so a later screen element wins hit tests
        // over the map region registered under it.
        background(c, t);
        switch (Tablet.screen) {
            case HOME -> home(c, t);
            case MAP -> map(c, t);
            case STRUCTURE -> structureConfirm(c, t);
            case PLAYER -> playerEntry(c, t);
            case PLAYER_CONFIRM -> playerConfirm(c, t);
            case RADIUS -> radius(c, t);
            case SENDING -> sending(c, t);
            case NAME -> nameEntry(c, t);
            case COORDS -> coordsEntry(c, t);
            default -> { }
        }
        statusBar(c, t);

        // Touch cursor, hidden where the map draws its own reticle.
        if (!(Tablet.screen == Tablet.Screen.MAP && "map".equals(hover))) {
            c.ring(Tablet.px, Tablet.py, 7, 1.6f, Canvas.withAlpha(0xFFFFFFFF, 0.75f));
            c.fillCircle(Tablet.px, Tablet.py, 2.2f, Canvas.withAlpha(CYAN, 0.9f));
        }
        // The expanding touch ripple, drawn on top of everything.
        if (Tablet.touchAge < 8) {
            // The ripple lasts 8 ticks at the touch-down point: its radius grows from 6 to 24 px
            // while its width and alpha fall to zero.
            float grow = Tablet.touchAge / 8f;
            c.ring(Tablet.downX, Tablet.downY, 6 + grow * 18, 2.5f * (1 - grow),
                    Canvas.withAlpha(CYAN, 0.8f * (1 - grow)));
        }
        // Fade in on arriving at the home screen.
        if (Tablet.screenAge < 6 && Tablet.screen == Tablet.Screen.HOME) {
            // Over the first 6 ticks on the home screen a black cover fades from opaque to clear.
            float k = Tablet.screenAge / 6f;
            c.fillRect(0, 0, 640, 400, Canvas.withAlpha(0xFF000000, 1 - k));
        }

        // Publishes a copy so the next draw can clear building without emptying the list hit
        // reads.
        regions = new ArrayList<>(building);
    }

    private static void background(Canvas c, float t) {
        c.gradient(0, 0, 640, 400, BG0, BG1);
        // A faint dot texture.
        for (int y = 40; y < 400; y += 28) {
            // Dots in alternating rows are shifted by half their 32 px spacing to form a staggered
            // pattern: y 40 gives 40 / 28 = 1 and a 16 px offset, y 68 gives 2 and no offset.
            for (int x = (y / 28) % 2 * 16; x < 640; x += 32) {
                c.fillCircle(x, y, 1.1f, 0x22FFFFFF);
            }
        }
    }

    private static void statusBar(Canvas c, float t) {
        c.fillRect(0, 0, 640, 26, 0xEE070B10);
        // A 1 px divider on the bar's last row, at y 25.
        c.fillRect(0, 25, 640, 26, LINE);
        // Swarm link glyph: a centre dot with four spokes ending in rings.
        float sx = 16, sy = 13;
        for (int i = 0; i < 4; i++) {
            // Four spokes at 45, 135, 225 and 315 degrees, 6 px long, each ending in a small ring
            // around the amber centre dot.
            double ang = Math.PI / 4 + i * Math.PI / 2;
            float ex = sx + (float) Math.cos(ang) * 6, ey = sy + (float) Math.sin(ang) * 6;
            c.line(sx, sy, ex, ey, 1.6f, CYAN);
            c.ring(ex, ey, 2.4f, 1.1f, CYAN);
        }
        c.fillCircle(sx, sy, 2.2f, AMBER);
        c.text("SWARM LINK", 30, 9, 8, TEXT, Canvas.LEFT);

        Minecraft mc = Minecraft.getInstance();
        // The overworld clock is shifted by 6000 and wrapped to a 24000-tick day, with 1000 ticks
        // per hour. A clock time of 0 reads 06:00; 18000 reads 00:00; 6500 gives tod 12500 and
        // reads 12:30.
        long tod = mc.level != null ? (mc.level.getOverworldClockTime() + 6000) % 24000 : 0;
        String clock = String.format(Locale.ROOT, "%02d:%02d", tod / 1000, (tod % 1000) * 60 / 1000);
        c.text(clock, 320, 9, 8, TEXT, Canvas.CENTER);

        // Signal bars.
        float bx = 554;
        for (int i = 0; i < 4; i++) {
            // Four bars 5 px apart, each 3 px taller than the last; the first three are lit.
            c.fillRect(bx + i * 5, 17 - i * 3, bx + i * 5 + 3, 18, i < 3 ? TEXT : FAINT);
        }
        // Battery.
        c.strokeRound(582, 8, 22, 11, 2, 1.2f, TEXT);
        c.fillRect(604, 11, 606, 16, TEXT);
        c.fillRect(584, 10, 598, 17, GREEN);
        c.text("87", 609, 9, 7, DIM, Canvas.LEFT);
    }

    // =====================================================================
    // HOME — three big targets
    // =====================================================================

    private static void home(Canvas c, float t) {
        c.text("SLAUGHTERBOTS  //  SWARM CONTROL", 320, 54, 11, DIM, Canvas.CENTER);

        // The strip appears while either a live feed or a striking label is set.
        if (!Tablet.live.isEmpty() || !Tablet.striking.isEmpty()) liveStrip(c, t);

        float size = 124, y = 122;
        float gap = 42;
        float total = size * 3 + gap * 2;
        // Three 124 px tiles with two 42 px gaps span 456 px, so the row starts at (640 - 456) / 2
        // = 92.
        float x0 = (640 - total) / 2;

        String[] ids = {"home.map", "home.player", "home.radius"};
        String[] labels = {"STRUCTURE", "PLAYER", "AREA"};
        for (int i = 0; i < 3; i++) {
            float x = x0 + i * (size + gap);
            boolean hot = region(ids[i], x, y, x + size, y + size);
            boolean down = isPressed(ids[i]);
            // A held tile is inset 3 px on every side so it looks pushed in.
            float pressIn = down ? 3 : 0;
            if (hot) c.glowRound(x, y, size, size, 18, 16, Canvas.withAlpha(CYAN, 0.55f));
            c.fillRound(x + pressIn, y + pressIn, size - pressIn * 2, size - pressIn * 2,
                    18, down ? 0xFF1C2C3A : hot ? PANEL_HI : PANEL);
            c.strokeRound(x + pressIn, y + pressIn, size - pressIn * 2, size - pressIn * 2,
                    18, hot ? 2.4f : 1.4f, hot ? CYAN : LINE);
            float cx = x + size / 2, cy = y + size / 2;
            switch (i) {
                case 0 -> pin(c, cx, cy, 1.0f);
                case 1 -> head(c, cx, cy, 1.0f);
                default -> bursts(c, cx, cy, 1.0f, t);
            }
            c.text(labels[i], cx, y + size + 14, 9, hot ? TEXT : DIM, Canvas.CENTER);
        }

        // A negative unit count means no answer yet and zero means none nearby; otherwise it shows
        // units and boxes with a singular BOX for exactly one.
        String units = Tablet.units < 0 ? "CONNECTING..."
                : Tablet.units == 0 ? "NO UNITS IN RANGE"
                : Tablet.units + " UNITS READY  -  " + Tablet.boxes + (Tablet.boxes == 1 ? " BOX" : " BOXES");
        c.text(units, 320, 340, 9, Tablet.units > 0 ? GREEN : AMBER, Canvas.CENTER);
        c.text("TOUCH A TARGET MODE", 320, 362, 7, FAINT, Canvas.CENTER);
    }

    /**
     * Live feed strip for a running strike, with the abort button beside it.
     */
    private static void liveStrip(Canvas c, float t) {
        float x = 60, y = 74, h = 34;
        float aw = 116, gap = 8;
        // The strip and the abort button share 520 px from x 60: the strip is 396 px wide, then an
        // 8 px gap and the 116 px abort button from x 464 to 580.
        float w = 520 - aw - gap;
        boolean watchable = !Tablet.live.isEmpty();
        // The watch region is registered only when there is a live feed, thanks to the
        // short-circuit; otherwise the strip is inert and just shows the striking label in amber.
        boolean hot = watchable && region("home.watch", x, y, x + w, y + h);
        boolean down = watchable && isPressed("home.watch");
        float pressIn = down ? 2 : 0;
        if (hot) c.glowRound(x, y, w, h, 8, 12, Canvas.withAlpha(RED, 0.5f));
        c.fillRound(x + pressIn, y + pressIn, w - pressIn * 2, h - pressIn * 2,
                8, down ? 0xFF3A1412 : hot ? 0xFF2E1110 : 0xFF210D0C);
        c.strokeRound(x + pressIn, y + pressIn, w - pressIn * 2, h - pressIn * 2,
                8, hot ? 2.2f : 1.4f, watchable ? RED : LINE);

        // Pulse factor between 0 and 1 with a period of about 25 ticks, driving the live dot's
        // alpha.
        float k = (float) (Math.sin(t * 0.25) * 0.5 + 0.5);
        c.fillCircle(x + 20, y + h / 2f, 5, watchable ? Canvas.withAlpha(RED, 0.45f + 0.55f * k) : AMBER);
        c.text(watchable ? "LIVE" : "SWARM", x + 32, y + h / 2f - 5, 10, watchable ? RED : AMBER, Canvas.LEFT);
        String where = (watchable ? Tablet.live : Tablet.striking).toUpperCase(Locale.ROOT);
        float wx = x + (watchable ? 80 : 94);
        // Space left for the place text, which is narrower when the WATCH FEED label and arrow
        // take the right side.
        float room = x + w - (watchable ? 112 : 14) - wx;
        // Over-long text is cut one character at a time until it plus a trailing dot fits, then
        // trimmed so the dot does not follow a space.
        if (StrokeFont.width(where, 8) > room) {
            while (where.length() > 1 && StrokeFont.width(where + ".", 8) > room) where = where.substring(0, where.length() - 1);
            where = where.trim() + ".";
        }
        c.text(where, wx, y + h / 2f - 4, 8, TEXT, Canvas.LEFT);
        if (watchable) {
            c.text("WATCH FEED", x + w - 30, y + h / 2f - 4, 8, hot ? TEXT : DIM, Canvas.RIGHT);
            float ax = x + w - 18, ay = y + h / 2f;
            c.line(ax - 4, ay - 5, ax + 2, ay, 1.6f, hot ? TEXT : RED);
            c.line(ax - 4, ay + 5, ax + 2, ay, 1.6f, hot ? TEXT : RED);
        }

        // ABORT sits beside it; it needs a second tap while armed.
        float abx = x + w + gap;
        // Abort works in two taps: the first arms it (handled in Tablet.abortTouched), and while
        // armed the button blinks and asks for a second tap.
        boolean armed = Tablet.abortArmed();
        boolean ah = region("home.abort", abx, y, abx + aw, y + h);
        boolean ap = isPressed("home.abort");
        float aPress = ap ? 2 : 0;
        float blink = armed ? (float) (Math.sin(t * 0.6) * 0.5 + 0.5) : 0;
        if (ah || armed) c.glowRound(abx, y, aw, h, 8, 12, Canvas.withAlpha(RED, armed ? 0.35f + 0.4f * blink : 0.5f));
        c.fillRound(abx + aPress, y + aPress, aw - aPress * 2, h - aPress * 2,
                8, ap ? 0xFF4A1210 : armed ? 0xFF5A1612 : ah ? 0xFF2E1110 : 0xFF210D0C);
        c.strokeRound(abx + aPress, y + aPress, aw - aPress * 2, h - aPress * 2,
                8, ah || armed ? 2.2f : 1.4f, RED);
        if (armed) {
            c.text("TAP AGAIN", abx + aw / 2, y + 7, 8, 0xFFFFFFFF, Canvas.CENTER);
            c.text("TO ABORT", abx + aw / 2, y + 20, 6, 0xFFFF8A80, Canvas.CENTER);
        } else {
            c.text("ABORT", abx + aw / 2, y + h / 2f - 5, 10, ah ? TEXT : 0xFFFF8A80, Canvas.CENTER);
        }
    }

    // =====================================================================
    // Mode icons
    // =====================================================================

    /** The map pin: a teardrop pointing down, with a white bay and a shadow. */
    static void pin(Canvas c, float cx, float cy, float s) {
        // The pin head is a circle of radius 22s centred 10s above cy, and the tip sits 38s below
        // cy.
        float r = 22 * s, top = cy - 10 * s;
        // Teardrop: arc over the top, point at the bottom.
        int n = 40;
        float[] px = new float[n + 1], py = new float[n + 1];
        for (int i = 0; i < n; i++) {
            // Forty points sweep 250 degrees of the circle from -215 degrees, leaving a 110-degree
            // gap at the bottom where the last vertex joins them to the tip.
            double a = Math.toRadians(-215 + i * 250.0 / (n - 1));
            px[i] = cx + (float) Math.cos(a) * r;
            py[i] = top + (float) Math.sin(a) * r;
        }
        px[n] = cx; py[n] = cy + 38 * s;
        c.fillPoly(px, py, 0xFFB01E1A);
        float[] qx = new float[n + 1], qy = new float[n + 1];
        // The lighter inner teardrop is the outer one scaled to 90 percent about the head centre
        // and nudged 1.5s up and left, which leaves a darker rim on the lower right.
        for (int i = 0; i <= n; i++) { qx[i] = cx + (px[i] - cx) * 0.9f - 1.5f * s; qy[i] = top + (py[i] - top) * 0.9f - 1.5f * s; }
        c.fillPoly(qx, qy, 0xFFE8322B);
        // Bay.
        c.fillCircle(cx, top, 8.5f * s, 0xFFFFFFFF);
        c.fillCircle(cx, top, 4.2f * s, 0xFF7A1210);
        // Ground shadow.
        c.fillRound(cx - 12 * s, cy + 37 * s, 24 * s, 5 * s, 2.5f * s, 0x55000000);
    }

    /** A pixel-art head inside a red reticle. */
    static void head(Canvas c, float cx, float cy, float s) {
        // The face is an 8 by 8 grid of cells u = 50s / 8 wide, its top-left corner 25s left and
        // 27s above the centre; every feature below is placed in whole or half cells.
        float u = 50 * s / 8f, x = cx - 25 * s, y = cy - 25 * s - 2 * s;
        // Drop shadow pad.
        c.fillRect(x + 4 * s, y + 4 * s, x + 50 * s + 4 * s, y + 50 * s + 4 * s, 0x66000000);
        // Skin.
        c.fillRect(x, y, x + 8 * u, y + 8 * u, 0xFFC99A7C);
        // Hair.
        c.fillRect(x, y, x + 8 * u, y + 2 * u, 0xFF4A2F22);
        c.fillRect(x, y + 2 * u, x + u, y + 3 * u, 0xFF4A2F22);
        c.fillRect(x + 7 * u, y + 2 * u, x + 8 * u, y + 3 * u, 0xFF4A2F22);
        // Eyes.
        c.fillRect(x + u, y + 4 * u, x + 3 * u, y + 5 * u, 0xFFFFFFFF);
        c.fillRect(x + 2 * u, y + 4 * u, x + 3 * u, y + 5 * u, 0xFF3A5FA8);
        c.fillRect(x + 5 * u, y + 4 * u, x + 7 * u, y + 5 * u, 0xFFFFFFFF);
        c.fillRect(x + 5 * u, y + 4 * u, x + 6 * u, y + 5 * u, 0xFF3A5FA8);
        // Nose and mouth.
        c.fillRect(x + 3 * u, y + 5 * u, x + 5 * u, y + 6 * u, 0xFFA8735C);
        c.fillRect(x + 2.5f * u, y + 6.4f * u, x + 5.5f * u, y + 7 * u, 0xFF6E3E30);
        // Outline and the reticle around it.
        c.strokeRound(x, y, 50 * s, 50 * s, 1, 1.2f, 0x55000000);
        c.ring(cx, cy - 2 * s, 39 * s, 1.6f * s, Canvas.withAlpha(RED, 0.8f));
        for (int i = 0; i < 4; i++) {
            double a = i * Math.PI / 2;
            // Four tick marks from 35s to 45s out, at right, bottom, left and top, crossing the
            // 39s ring.
            c.line(cx + (float) Math.cos(a) * 35 * s, cy - 2 * s + (float) Math.sin(a) * 35 * s,
                    cx + (float) Math.cos(a) * 45 * s, cy - 2 * s + (float) Math.sin(a) * 45 * s,
                    2 * s, Canvas.withAlpha(RED, 0.8f));
        }
    }

    /** Three star bursts in a triangle. */
    static void bursts(Canvas c, float cx, float cy, float s, float t) {
        // Two bursts sit up left and up right by 20s and 12.4s, the third 19s below centre; each
        // gets a different phase so their shapes and rotations differ.
        float d = 20 * s;
        burst(c, cx - d, cy - d * 0.62f, 17 * s, t, 0);
        burst(c, cx + d, cy - d * 0.62f, 17 * s, t, 1);
        burst(c, cx, cy + d * 0.95f, 17 * s, t, 2);
    }

    private static void burst(Canvas c, float cx, float cy, float r, float t, int phase) {
        int points = 9;
        float[] xs = new float[points * 2], ys = new float[points * 2];
        // Each burst turns by 0.7 radians per phase, and its outer points vary between 92 and 100
        // percent of r by a sine of the phase and index, giving a hand-drawn look.
        float rot = phase * 0.7f;
        for (int i = 0; i < points * 2; i++) {
            double a = rot + Math.PI * i / points;
            // Even vertices are outer tips and odd ones inner notches at 46 percent of r; 9 points
            // make 18 vertices spaced pi / 9 apart.
            float rr = i % 2 == 0 ? r * (0.92f + 0.08f * (float) Math.sin(phase * 3 + i)) : r * 0.46f;
            xs[i] = cx + (float) Math.cos(a) * rr;
            ys[i] = cy + (float) Math.sin(a) * rr;
        }
        c.fillPoly(xs, ys, 0xFFE8551E);
        // The inner flame reuses the arrays, scaled to 62 percent about the centre.
        for (int i = 0; i < xs.length; i++) { xs[i] = cx + (xs[i] - cx) * 0.62f; ys[i] = cy + (ys[i] - cy) * 0.62f; }
        c.fillPoly(xs, ys, 0xFFFFB02E);
        c.fillCircle(cx, cy, r * 0.22f, 0xFFFFF4C8);
    }

    // =====================================================================
    // Structure map
    // =====================================================================

    /**
     * The map screen: terrain, grid, structures, saved targets, the player
     * and the map controls.
     */
    private static void map(Canvas c, float t) {
        float top = mapTop();
        // Registered first so every map button registered later sits on top of it in hit testing.
        region("map", 0, top, 640, 400);

        // Terrain first — everything below draws over it.
        refreshMapImage();
        // The image is drawn before the clip is set; it already covers exactly the map area.
        c.blit(mapImg, MAP_W, MAP_H, 0, top, 640, 400 - top);
        c.clip(0, (int) top, 640, 400);

        // Grid lines, spaced at least 60 px apart.
        float step = 256 / Tablet.zoom;
        while (step < 60) step *= 2;
        double gridBlocks = step * Tablet.zoom;
        // The first line is the multiple of the spacing at or left of the screen's left edge in
        // world blocks, so lines stay on fixed world positions while panning.
        double gx0 = Math.floor((Tablet.mapX - 320 * Tablet.zoom) / gridBlocks) * gridBlocks;
        for (double gx = gx0; sx(gx) < 640; gx += gridBlocks) {
            c.fillRect(sx(gx), top, sx(gx) + 1, 400, 0x18FFFFFF);
        }
        double gz0 = Math.floor((Tablet.mapZ - (mapCy() - top) * Tablet.zoom) / gridBlocks) * gridBlocks;
        for (double gz = gz0; sy(gz) < 400; gz += gridBlocks) {
            c.fillRect(0, sy(gz), 640, sy(gz) + 1, 0x18FFFFFF);
        }

        // Saved targets win over structures under the finger.
        SavedTargets.Target hotSaved = "map".equals(hover) ? savedAt(Tablet.px, Tablet.py) : null;
        // A structure is highlighted only when the pointer is over the map, not over a saved
        // marker, and the map is in structure mode; in area mode structures stay unhighlighted.
        Long hot = "map".equals(hover) && hotSaved == null && !Tablet.mapForArea
                ? structureAt(Tablet.px, Tablet.py) : null;
        for (var e : Tablet.STRUCTURES.values()) {
            drawStructure(c, e, hot != null && hot == e.key(), Tablet.selected == e.key(), t);
        }
        for (var st : SavedTargets.all()) {
            drawSaved(c, st, st == hotSaved, t);
        }

        // The strike circle — at the picked point, or following the finger
        // until one is picked.
        if (Tablet.mapForArea) {
            // Radius in blocks divided by blocks per pixel gives screen pixels; circles are drawn
            // at least 4 px so a small strike stays visible when zoomed out.
            float rr = Tablet.radius / Tablet.zoom;
            if (Tablet.pointPicked) {
                float pulse = (float) (0.5 + 0.5 * Math.sin(t * 0.5));
                // The half-block offset centres the marker in the block rather than on its corner.
                float ax = sx(Tablet.areaX + 0.5), ay = sy(Tablet.areaZ + 0.5);
                c.fillCircle(ax, ay, Math.max(rr, 4), Canvas.withAlpha(RED, 0.16f));
                c.ring(ax, ay, Math.max(rr, 4), 2, Canvas.withAlpha(RED, 0.7f + 0.3f * pulse));
            } else if ("map".equals(hover) && hotSaved == null) {
                c.fillCircle(Tablet.px, Tablet.py, Math.max(rr, 4), Canvas.withAlpha(RED, 0.08f));
                c.ring(Tablet.px, Tablet.py, Math.max(rr, 4), 1.3f, Canvas.withAlpha(RED, 0.65f));
            }
        }

        // The player: a heading arrow with a pulsing ring.
        LocalPlayer me = Minecraft.getInstance().player;
        if (me != null) {
            float ux = sx(me.getX()), uy = sy(me.getZ());
            float yaw = (float) Math.toRadians(me.getYRot());
            // Unit heading vector from the player's yaw, with -sin for x and cos for z. rx, rz is
            // the same vector turned 90 degrees, used for the arrow's width.
            float fx = -(float) Math.sin(yaw), fz = (float) Math.cos(yaw);
            float rx = -fz, rz = fx;
            // Four-vertex arrow: tip 9 px ahead, two back corners 6 px behind and 6 px to each
            // side, and a notch 3 px behind the centre.
            c.fillPoly(new float[] { ux + fx * 9, ux - fx * 6 + rx * 6, ux - fx * 3, ux - fx * 6 - rx * 6 },
                    new float[] { uy + fz * 9, uy - fz * 6 + rz * 6, uy - fz * 3, uy - fz * 6 - rz * 6 },
                    CYAN);
            // The ring repeats every 20 ticks, growing from 13 to 29 px while fading out.
            c.ring(ux, uy, 13 + (t % 20) * 0.8f, 1.2f, Canvas.withAlpha(CYAN, 1 - (t % 20) / 20f));
        }

        // The controls and readouts below are drawn unclipped, over the whole map area.
        c.resetClip();

        // Reticle: amber over a structure, white elsewhere.
        if ("map".equals(hover)) {
            int col = hot != null ? AMBER : 0xCCFFFFFF;
            c.line(Tablet.px - 12, Tablet.py, Tablet.px - 4, Tablet.py, 1.4f, col);
            c.line(Tablet.px + 4, Tablet.py, Tablet.px + 12, Tablet.py, 1.4f, col);
            c.line(Tablet.px, Tablet.py - 12, Tablet.px, Tablet.py - 4, 1.4f, col);
            c.line(Tablet.px, Tablet.py + 4, Tablet.px, Tablet.py + 12, 1.4f, col);
            c.ring(Tablet.px, Tablet.py, 2, 1.2f, col);
            // Coordinate readout for the point under the finger.
            double wx = Tablet.mapX + (Tablet.px - 320) * Tablet.zoom, wz = Tablet.mapZ + (Tablet.py - mapCy()) * Tablet.zoom;
            panel(c, 8, 326, 150, 18);
            c.text(String.format(Locale.ROOT, "X %d  Z %d", Math.round(wx), Math.round(wz)), 16, 332, 7, TEXT, Canvas.LEFT);
        }

        backButton(c);
        // Mode/selection readout, centred.
        panel(c, 210, top + 8, 220, 22);
        // Title priority: a saved target under the pointer, then a highlighted structure, then the
        // mode's prompt.
        String title = hotSaved != null ? hotSaved.name().toUpperCase()
                : hot != null && Tablet.STRUCTURES.get(hot) != null ? Tablet.STRUCTURES.get(hot).label().toUpperCase()
                : Tablet.mapForArea ? "TOUCH THE MIDDLE OF THE STRIKE" : "SELECT A STRUCTURE";
        c.text(title, 320, top + 15, 8,
                hotSaved != null ? RED : hot != null ? AMBER : TEXT, Canvas.CENTER);

        if (Tablet.mapForArea) areaChoices(c);

        // Zoom rocker + recentre + world-zoom.
        float zx = 596;
        // Four 32 by 28 buttons stacked down the right edge with 4 px between them: zoom in, zoom
        // out, recentre, whole world.
        boolean zin = region("zoom+", zx, top + 8, zx + 32, top + 36);
        c.fillRound(zx, top + 8, 32, 28, 6, zin ? PANEL_HI : 0xDD0C141B);
        c.strokeRound(zx, top + 8, 32, 28, 6, 1.2f, zin ? CYAN : LINE);
        c.text("+", zx + 16, top + 16, 12, TEXT, Canvas.CENTER);

        boolean zout = region("zoom-", zx, top + 40, zx + 32, top + 68);
        c.fillRound(zx, top + 40, 32, 28, 6, zout ? PANEL_HI : 0xDD0C141B);
        c.strokeRound(zx, top + 40, 32, 28, 6, 1.2f, zout ? CYAN : LINE);
        c.text("-", zx + 16, top + 48, 12, TEXT, Canvas.CENTER);

        boolean rc = region("recentre", zx, top + 72, zx + 32, top + 100);
        c.fillRound(zx, top + 72, 32, 28, 6, rc ? PANEL_HI : 0xDD0C141B);
        c.strokeRound(zx, top + 72, 32, 28, 6, 1.2f, rc ? CYAN : LINE);
        c.ring(zx + 16, top + 86, 6, 1.4f, TEXT);
        c.fillCircle(zx + 16, top + 86, 2f, TEXT);

        boolean wd = region("world", zx, top + 104, zx + 32, top + 132);
        c.fillRound(zx, top + 104, 32, 28, 6, wd ? PANEL_HI : 0xDD0C141B);
        c.strokeRound(zx, top + 104, 32, 28, 6, 1.2f, wd ? CYAN : LINE);
        c.ring(zx + 16, top + 118, 8, 1.3f, TEXT);
        c.line(zx + 8, top + 118, zx + 24, top + 118, 1.1f, TEXT);
        c.polyline(new float[] { zx + 16, top + 110, zx + 12, top + 114, zx + 12, top + 122, zx + 16, top + 126 }, 1.1f, TEXT);
        c.polyline(new float[] { zx + 16, top + 110, zx + 20, top + 114, zx + 20, top + 122, zx + 16, top + 126 }, 1.1f, TEXT);

        // Compass rose.
        float nx = 612, ny = 304;
        c.fillPoly(new float[] { nx, nx + 6, nx, nx - 6 }, new float[] { ny - 12, ny + 6, ny + 2, ny + 6 }, TEXT);
        c.text("N", nx, ny - 24, 8, TEXT, Canvas.CENTER);

        // Scale bar.
        double scaleBlocks = niceScale(80 * Tablet.zoom);
        float bar = (float) (scaleBlocks / Tablet.zoom);
        panel(c, 640 - bar - 70, 326, bar + 24, 18);
        c.fillRect(640 - bar - 58, 338, 582, 340, TEXT);
        // Lengths of 1000 blocks or more show whole kilometres, so 2000 reads 2 KM.
        c.text(scaleBlocks >= 1000 ? (int) (scaleBlocks / 1000) + " KM" : (int) scaleBlocks + " M",
                582 - bar / 2, 330, 6, TEXT, Canvas.CENTER);

        // Shown until the scan reports 100 percent.
        if (Tablet.scanProgress < 100) {
            float sty = top + 38;
            panel(c, 8, sty, 118, 18);
            c.text("SCANNING " + Tablet.scanProgress + "%", 16, sty + 6, 7, AMBER, Canvas.LEFT);
        }
    }

    /**
     * The two other ways to set a strike centre, laid over the map: round
     * the player, or typed coordinates.
     */
    private static void areaChoices(Canvas c) {
        float bw = 156, bh = 36, gap = 12;
        // Two 156 px buttons and a 12 px gap span 324 px, so they start at x 158; they sit 72 px
        // above the bottom edge, at y 292.
        float x0 = (640 - (bw * 2 + gap)) / 2;
        float y = 400 - bh - 72;
        String[] ids = { "map.me", "map.xz" };
        String[] labels = { "AROUND ME", "TYPE X / Z" };
        for (int i = 0; i < 2; i++) {
            float x = x0 + i * (bw + gap);
            boolean hot = region(ids[i], x, y, x + bw, y + bh);
            boolean down = isPressed(ids[i]);
            if (hot) c.glowRound(x, y, bw, bh, 10, 10, Canvas.withAlpha(CYAN, 0.5f));
            c.fillRound(x, y, bw, bh, 10,
                    down ? 0xFF24425A : hot ? 0xF0182A38 : 0xF0101B25);
            c.strokeRound(x, y, bw, bh, 10, hot ? 2.2f : 1.6f, CYAN);
            float ix = x + 24, iy = y + bh / 2f;
            if (i == 0) {
                // A pointer arrow: "me".
                c.fillPoly(new float[] { ix, ix + 6, ix, ix - 6 }, new float[] { iy - 9, iy + 6, iy + 3, iy + 6 }, CYAN);
                c.ring(ix, iy, 12, 1.4f, Canvas.withAlpha(CYAN, 0.8f));
            } else {
                // A grid: typed coordinates.
                for (int k = -1; k <= 1; k += 2) {
                    c.line(ix + k * 4, iy - 10, ix + k * 4, iy + 10, 1.6f, CYAN);
                    c.line(ix - 10, iy + k * 4, ix + 10, iy + k * 4, 1.6f, CYAN);
                }
            }
            c.text(labels[i], x + 44, iy - 5, 10, TEXT, Canvas.LEFT);
        }
    }

    /**
     * A saved target: a red ring with a tick each quarter, and its name.
     */
    private static void drawSaved(Canvas c, SavedTargets.Target st, boolean hot, float t) {
        float x = sx(st.x() + 0.5), y = sy(st.z() + 0.5);
        // Markers more than 40 px outside the screen are skipped, leaving margin for rings and
        // labels that reach onto it.
        if (x < -40 || x > 680 || y < -40 || y > 440) return;
        if (hot) {
            // The strike circle this target would get.
            float rr = st.radius() / Tablet.zoom;
            // The radius ring only appears when it would be more than 6 px, so it does not
            // collapse into the marker when zoomed out.
            if (rr > 6) c.ring(x, y, rr, 1.2f, Canvas.withAlpha(RED, 0.6f));
        }
        float r = hot ? 9 : 7;
        c.fillCircle(x, y, r + 1.5f, 0xEE05080C);
        c.ring(x, y, r, 1.6f, RED);
        for (int i = 0; i < 4; i++) {
            double ang = i * Math.PI / 2;
            c.line(x + (float) Math.cos(ang) * (r - 3), y + (float) Math.sin(ang) * (r - 3),
                    x + (float) Math.cos(ang) * (r + 4), y + (float) Math.sin(ang) * (r + 4), 1.4f, RED);
        }
        c.fillCircle(x, y, 1.8f, RED);
        String label = st.name().toUpperCase();
        float lw = StrokeFont.width(label, 7);
        c.fillRound(x - lw / 2 - 5, y + r + 5, lw + 10, 13, 3, 0xDD05080C);
        c.text(label, x, y + r + 8, 7, hot ? TEXT : 0xFFFF8A80, Canvas.CENTER);
    }

    /** The saved target under a tap, or {@code null}. */
    @Nullable
    static SavedTargets.Target savedAt(float px, float py) {
        SavedTargets.Target best = null;
        // Picks the nearest marker strictly within 13 px of the point; with none that close it
        // returns null.
        double bd = 13;
        for (var st : SavedTargets.all()) {
            double d = Math.hypot(px - sx(st.x() + 0.5), py - sy(st.z() + 0.5));
            if (d < bd) { bd = d; best = st; }
        }
        return best;
    }

    private static double niceScale(double wantBlocks) {
        // Rounds down to 1, 2 or 5 times a power of ten. Example: 240 gives pow 100 and n 2.4, so
        // 200; 7300 gives 5000. Input must be positive for the logarithm, which holds since zoom
        // is at least 0.125.
        double pow = Math.pow(10, Math.floor(Math.log10(wantBlocks)));
        double n = wantBlocks / pow;
        return (n < 2 ? 1 : n < 5 ? 2 : 5) * pow;
    }

    private static void drawStructure(Canvas c, SlaughterbotNet.StructureInfo e,
                                      boolean hot, boolean sel, float t) {
        BoundingBox b = e.box();
        float x0 = sx(b.minX()), y0 = sy(b.minZ());
        // Adding 1 to the maximum corner makes the footprint cover the last block fully, so a 1 by
        // 1 box is one block wide on screen.
        float x1 = sx(b.maxX() + 1), y1 = sy(b.maxZ() + 1);
        // Footprints wholly beyond 40 px outside the screen are skipped.
        if (x1 < -40 || x0 > 680 || y1 < -40 || y0 > 440) return;

        float cx = (x0 + x1) / 2, cy = (y0 + y1) / 2;
        int col = sel ? CYAN : AMBER;

        // Zoomed far out, an unremarked structure is just a dot.
        if (Tablet.zoom > 12 && !hot && !sel) {
            c.fillCircle(cx, cy, 2.2f, Canvas.withAlpha(col, 0.85f));
            return;
        }

        // Footprint floor + outline, once it is big enough to read.
        if (x1 - x0 > 7) {
            c.fillRect(x0, y0, x1, y1, Canvas.withAlpha(col, sel ? 0.22f : hot ? 0.2f : 0.1f));
            c.strokeRound(x0, y0, x1 - x0, y1 - y0, 1, sel ? 2.6f : hot ? 2.0f : 1.1f,
                    Canvas.withAlpha(col, sel || hot ? 1f : 0.75f));
            if (sel) {
                // Animated selection halo.
                float pulse = (float) (0.5 + 0.5 * Math.sin(t * 0.35));
                c.glowRound(x0, y0, x1 - x0, y1 - y0, 1, 8 + pulse * 6, Canvas.withAlpha(CYAN, 0.6f));
            }
        }
        float r = hot || sel ? 9 : 7;
        // Pin with a glyph for the structure type.
        c.fillCircle(cx, cy, r + 1.5f, 0xEE05080C);
        c.ring(cx, cy, r, 1.4f, col);
        icon(c, e.type().getPath(), cx, cy, r * 0.62f, col);
        // Names appear on highlighted and selected structures, and on all of them once the map is
        // zoomed in below 1.2 blocks per pixel.
        if (hot || sel || Tablet.zoom < 1.2f) {
            String label = e.label().toUpperCase();
            float lw = StrokeFont.width(label, 7);
            c.fillRound(cx - lw / 2 - 5, cy + r + 4, lw + 10, 13, 3, 0xDD05080C);
            c.text(label, cx, cy + r + 7, 7, hot || sel ? TEXT : DIM, Canvas.CENTER);
        }
    }

    /**
     * A small line glyph for a structure type, chosen by its registry path.
     */
    static void icon(Canvas c, String path, float x, float y, float s, int col) {
        // Stroke width scales with the glyph but is at least 1.1 px.
        float w = Math.max(1.1f, s * 0.22f);
        // Branches are tested in order and the first match wins, so a path containing several
        // keywords takes the earliest; "ocean_ruin" matches the ocean branch, and any path
        // matching none gets the diamond.
        if (path.startsWith("village")) {
            c.polyline(new float[] { x - s, y + s * 0.8f, x - s, y - s * 0.1f, x, y - s, x + s, y - s * 0.1f, x + s, y + s * 0.8f, x - s, y + s * 0.8f }, w, col);
        } else if (path.contains("outpost") || path.contains("end_city")) {
            c.polyline(new float[] { x - s * 0.5f, y + s, x - s * 0.5f, y - s * 0.6f, x + s * 0.5f, y - s * 0.6f, x + s * 0.5f, y + s }, w, col);
            c.line(x, y - s * 0.6f, x, y - s * 1.1f, w, col);
            c.line(x, y - s * 1.1f, x + s * 0.7f, y - s * 0.85f, w, col);
        } else if (path.contains("pyramid") || path.contains("temple")) {
            c.polyline(new float[] { x - s, y + s * 0.8f, x, y - s * 0.9f, x + s, y + s * 0.8f, x - s, y + s * 0.8f }, w, col);
        } else if (path.contains("mansion") || path.contains("fortress") || path.contains("bastion")) {
            c.polyline(new float[] { x - s, y + s, x - s, y - s * 0.8f, x - s * 0.5f, y - s * 0.8f,
                    x - s * 0.5f, y - s * 0.3f, x, y - s * 0.3f, x, y - s * 0.8f, x + s * 0.5f, y - s * 0.8f,
                    x + s * 0.5f, y - s * 0.3f, x + s, y - s * 0.3f, x + s, y + s, x - s, y + s }, w, col);
        } else if (path.contains("stronghold")) {
            c.ring(x, y, s * 0.8f, w, col);
            c.fillCircle(x, y, s * 0.35f, col);
        } else if (path.contains("monument") || path.contains("ocean") || path.contains("shipwreck")) {
            c.polyline(new float[] { x - s, y, x - s * 0.5f, y + s * 0.7f, x + s * 0.5f, y + s * 0.7f, x + s, y }, w, col);
            c.line(x, y + s * 0.7f, x, y - s, w, col);
            c.line(x - s * 0.5f, y - s * 0.3f, x + s * 0.5f, y - s * 0.3f, w, col);
        } else if (path.contains("portal")) {
            c.polyline(new float[] { x - s * 0.7f, y + s, x - s * 0.7f, y - s, x + s * 0.7f, y - s, x + s * 0.7f, y + s }, w, col);
        } else if (path.contains("igloo") || path.contains("hut")) {
            c.polyline(new float[] { x - s, y + s * 0.6f, x - s * 0.7f, y - s * 0.3f, x, y - s * 0.8f, x + s * 0.7f, y - s * 0.3f, x + s, y + s * 0.6f, x - s, y + s * 0.6f }, w, col);
        } else if (path.contains("ancient_city") || path.contains("trial") || path.contains("trail")) {
            for (int i = -1; i <= 1; i++) {
                // The product and remainder bind left to right, so heights come out 0.5s, 0.9s and
                // 1.3s for the three columns, rising left to right.
                c.line(x + i * s * 0.6f, y + s, x + i * s * 0.6f, y - s * (0.5f + 0.4f * (i + 1) % 2f), w, col);
            }
            c.line(x - s, y + s, x + s, y + s, w, col);
        } else {
            // Unknown: a diamond.
            c.polyline(new float[] { x, y - s, x + s, y, x, y + s, x - s, y, x, y - s }, w, col);
        }
    }

    /**
     * The structure whose centre is nearest a map point, among those whose
     * footprint or pin the point touches.
     */
    @Nullable
    static Long structureAt(float px, float py) {
        Long best = null;
        // Among structures whose footprint, grown by 2 px, contains the point, or whose centre is
        // within 12 px of it, the one with the nearest centre wins; this lets small pins be tapped
        // and separates overlapping boxes.
        double bd = Double.MAX_VALUE;
        for (var e : Tablet.STRUCTURES.values()) {
            BoundingBox b = e.box();
            float x0 = sx(b.minX()), y0 = sy(b.minZ());
            float x1 = sx(b.maxX() + 1), y1 = sy(b.maxZ() + 1);
            float cx = (x0 + x1) / 2, cy = (y0 + y1) / 2;
            double d = Math.hypot(px - cx, py - cy);
            boolean inside = px >= x0 - 2 && px <= x1 + 2 && py >= y0 - 2 && py <= y1 + 2;
            if ((inside || d < 12) && d < bd) { bd = d; best = e.key(); }
        }
        return best;
    }

    // =====================================================================
    // MAP TERRAIN
    // =====================================================================

    private static final int MAP_W = 320, MAP_H = 187;        // drawn scaled up 2×
    private static final int[] mapImg = new int[MAP_W * MAP_H];

    /**
     * Parameters of the last rebuild. imgX starts as NaN, which compares unequal to any centre, so
     * the first call always rebuilds; the -1 versions do the same for data.
     */
    private static double imgX = Double.NaN, imgZ;
    private static float imgZoom;
    private static int imgVersion = -1, imgSurvey = -1;
    private static long imgTime;

    /** Survey detail level for the current zoom, clamped to 2 .. 18. */
    private static int surveyLevel() {
        // Each image pixel spans 2 screen pixels, so zoom 1 means 2 blocks per image pixel. l is
        // ceil(log2) of twice that: zoom 1 gives level 2, zoom 16 gives 32 blocks, 64, level 6.
        float blocksPerImagePixel = Tablet.zoom * 640f / MAP_W;
        int l = (int) Math.ceil(Math.log(Math.max(1, blocksPerImagePixel * 2)) / Math.log(2));
        return Mth.clamp(l, 2, 18);
    }

    /**
     * Requests the survey tiles covering the view, inside the world border,
     * each with its distance from the view centre.
     */
    private static void wantSurvey() {
        int level = surveyLevel();

        float top = mapTop();
        // The visible world rectangle: 320 px either side of the centre horizontally, and from the
        // top of the map area to the bottom edge vertically around mapCy.
        double x0 = Tablet.mapX - 320 * Tablet.zoom, x1 = Tablet.mapX + 320 * Tablet.zoom;
        double z0 = Tablet.mapZ - (mapCy() - top) * Tablet.zoom, z1 = Tablet.mapZ + (400 - mapCy()) * Tablet.zoom;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            WorldBorder b = mc.level.getWorldBorder();
            x0 = Math.max(x0, b.getMinX());
            // Subtracting 1 keeps the last block inside the border, so the tile of a block on the
            // far edge is not requested.
            x1 = Math.min(x1, b.getMaxX() - 1);
            z0 = Math.max(z0, b.getMinZ());
            z1 = Math.min(z1, b.getMaxZ() - 1);
        }
        // Nothing is requested when the view lies wholly outside the border.
        if (x1 < x0 || z1 < z0) return;

        int tx0 = SurveyCache.tileOf(level, (long) Math.floor(x0));
        int tx1 = SurveyCache.tileOf(level, (long) Math.floor(x1));
        int tz0 = SurveyCache.tileOf(level, (long) Math.floor(z0));
        int tz1 = SurveyCache.tileOf(level, (long) Math.floor(z1));
        // Too many tiles for one view: ask for none.
        if ((long) (tx1 - tx0 + 1) * (tz1 - tz0 + 1) > 400) return;
        // A tile at level L spans 32 times 2 to the L blocks: 128 at level 2, 2048 at level 6.
        double span = 32.0 * (1L << level);

        for (int tz = tz0; tz <= tz1; tz++) {
            for (int tx = tx0; tx <= tx1; tx++) {
                double cx = (tx + 0.5) * span, cz = (tz + 0.5) * span;
                // Each tile is requested with its centre's distance from the view centre, so the
                // cache can serve the middle of the screen first.
                SurveyCache.want(level, tx, tz, Math.hypot(cx - Tablet.mapX, cz - Tablet.mapZ));
            }
        }
    }

    /**
     * Rebuilds the terrain image when the view moves, or when new map or
     * survey data has arrived and the last rebuild is over 150 ms old.
     * Loaded chunks give exact colours, survey tiles fill in the rest.
     */
    private static void refreshMapImage() {
        var mc = Minecraft.getInstance();
        long now = System.currentTimeMillis();
        boolean viewChanged = Tablet.mapX != imgX || Tablet.mapZ != imgZ || Tablet.zoom != imgZoom;
        boolean landChanged = (MapCache.version() != imgVersion || SurveyCache.version() != imgSurvey)
                && now - imgTime > 150;
        // Tiles are requested on every call, even when no rebuild follows, so requests continue
        // while the view is still.
        wantSurvey();
        // A moved view rebuilds at once; new data alone rebuilds at most once every 150 ms, so a
        // stream of arriving tiles does not rebuild on every draw.
        if (!viewChanged && !landChanged) return;
        // The stored parameters are updated before building, so the checks above compare against
        // this rebuild.
        imgX = Tablet.mapX; imgZ = Tablet.mapZ; imgZoom = Tablet.zoom;
        imgVersion = MapCache.version(); imgSurvey = SurveyCache.version();
        imgTime = now;

        int level = surveyLevel();
        WorldBorder border = mc.level == null ? null : mc.level.getWorldBorder();
        float top = mapTop();
        // Image pixel → screen → world.
        float sxScale = 640f / MAP_W, syScale = (400 - top) / (float) MAP_H;
        // Reuse the chunk lookup while consecutive pixels stay in one chunk.
        int lastCx = Integer.MIN_VALUE, lastCz = Integer.MIN_VALUE;
        int[] chunk = null;
        for (int j = 0; j < MAP_H; j++) {
            float screenY = top + (j + 0.5f) * syScale;
            // Each pixel is sampled at its centre, hence the half-pixel offset; the row's world z
            // is computed once per row.
            int wz = Mth.floor(Tablet.mapZ + (screenY - mapCy()) * Tablet.zoom);
            for (int i = 0; i < MAP_W; i++) {
                float screenX = (i + 0.5f) * sxScale;
                int wx = Mth.floor(Tablet.mapX + (screenX - 320) * Tablet.zoom);
                // Arithmetic shift gives the chunk index for negative coordinates too: -1 >> 4 is
                // -1, the chunk covering x -16 to -1.
                int cx = wx >> 4, cz = wz >> 4;
                // Adjacent pixels usually fall in the same 16-block chunk, so the lookup is
                // repeated only when the chunk changes.
                if (cx != lastCx || cz != lastCz) {
                    chunk = MapCache.chunk(cx, cz);
                    lastCx = cx;
                    lastCz = cz;
                }

                double wxd = Tablet.mapX + (screenX - 320) * Tablet.zoom;
                double wzd = Tablet.mapZ + (screenY - mapCy()) * Tablet.zoom;
                int col;
                // Colour precedence: outside the border, then exact colour from a loaded chunk,
                // then a survey tile colour, then a plain fill. The border test uses unfloored
                // world coordinates.
                if (border != null && (wxd < border.getMinX() || wxd >= border.getMaxX()
                        || wzd < border.getMinZ() || wzd >= border.getMaxZ())) {
                    // Outside the world border: dark dither.
                    col = (i + j & 3) == 0 ? 0xFF0C1016 : 0xFF020406;
                } else if (chunk != null) {
                    // Loaded chunk: exact colour.
                    col = chunk[(wz & 15) << 4 | wx & 15];
                } else if ((col = SurveyCache.colorAt(level, (long) Math.floor(wxd), (long) Math.floor(wzd))) == 0) {
                    // Nothing known: dark, with a 64-block grid when zoomed in.
                    boolean grid = (wx & 63) == 0 || (wz & 63) == 0;
                    // Grid lines fall on multiples of 64 blocks and show only below 4 blocks per
                    // pixel, where they are at most 16 px apart.
                    col = grid && Tablet.zoom < 4 ? 0xFF101C27 : 0xFF0A1219;
                }
                mapImg[j * MAP_W + i] = col;
            }
        }
    }

    // =====================================================================
    // STRUCTURE confirm
    // =====================================================================

    private static void structureConfirm(Canvas c, float t) {
        backButton(c);
        // The selection may have left the structure table, which is reported instead of drawing
        // the panels.
        SlaughterbotNet.StructureInfo e = Tablet.STRUCTURES.get(Tablet.selected);
        c.text("TARGET STRUCTURE", 320, 44, 11, DIM, Canvas.CENTER);
        if (e == null) {
            c.text("STRUCTURE NOT FOUND", 320, 190, 12, RED, Canvas.CENTER);
            return;
        }
        // Left: the footprint.
        panel(c, 40, 74, 220, 200);
        BoundingBox b = e.box();
        float bw = b.getXSpan(), bh = b.getZSpan();
        // Scales the footprint to fit a 170 by 150 box, keeping its proportions: a 40 by 20 box
        // gets min(4.25, 7.5) = 4.25 px per block and draws 170 by 85.
        float s = Math.min(170f / bw, 150f / bh);
        float ox = 150 - bw * s / 2, oy = 174 - bh * s / 2;
        c.fillRect(ox, oy, ox + bw * s, oy + bh * s, Canvas.withAlpha(CYAN, 0.18f));
        c.strokeRound(ox, oy, bw * s, bh * s, 2, 2.2f, CYAN);
        icon(c, e.type().getPath(), 150, 174, 14, CYAN);
        c.text(b.getXSpan() + " x " + b.getZSpan() + " M", 150, 252, 7, DIM, Canvas.CENTER);

        // Right: the facts and the decisions.
        float x = 290;
        c.text(e.label().toUpperCase(), x, 84, 13, AMBER, Canvas.LEFT);
        // X and Z are the integer midpoints of the box; Y shows its lowest level.
        c.text(String.format(Locale.ROOT, "X %d  Y %d  Z %d",
                        (b.minX() + b.maxX()) / 2, b.minY(), (b.minZ() + b.maxZ()) / 2),
                x, 108, 8, TEXT, Canvas.LEFT);
        planLines(c, x, 132);
        SlaughterbotNet.Plan p = Tablet.plan;
        // Group buttons show counts only when the plan is ok and carries a census; otherwise they
        // show dashes.
        groupButtons(c, 290, 210, p != null && p.ok() && p.counted() ? p.census() : null);
        confirmButton(c, 290, 278, t);
    }

    // =====================================================================
    // PLAYER entry + keyboard
    // =====================================================================

    private static void playerEntry(Canvas c, float t) {
        backButton(c);
        c.text("TARGET PLAYER", 320, 44, 11, DIM, Canvas.CENTER);

        // Name field.
        float fx = 120, fy = 68, fw = 400, fh = 36;
        c.fillRound(fx, fy, fw, fh, 8, 0xFF0A1118);
        c.strokeRound(fx, fy, fw, fh, 8, 1.8f, CYAN);
        String name = Tablet.playerName;
        // text returns the drawn width, used to place the blinking caret after the name; the caret
        // is lit for 11 of every 20 ticks.
        float tw = c.text(name.isEmpty() ? "" : name.toUpperCase(), fx + 14, fy + 12, 12, TEXT, Canvas.LEFT);
        if (name.isEmpty()) c.text("TYPE A USERNAME", fx + 14, fy + 13, 10, FAINT, Canvas.LEFT);
        if ((t % 20) < 11) c.fillRect(fx + 16 + tw, fy + 9, fx + 18 + tw, fy + fh - 9, CYAN);

        // Other online players as quick-pick chips.
        List<String> online = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        // Lists online players except the local player, by profile name; nothing is listed without
        // a connection and a player.
        if (mc.getConnection() != null && mc.player != null) {
            for (PlayerInfo pi : mc.getConnection().getOnlinePlayers()) {
                String n = pi.getProfile().name();
                if (!n.equals(mc.player.getGameProfile().name())) online.add(n);
            }
        }
        float cx = 120;
        // At most the first five names get chips; each chip is its text width plus 18 px, and they
        // run left to right 6 px apart.
        for (int i = 0; i < Math.min(5, online.size()); i++) {
            String n = online.get(i);
            float w = StrokeFont.width(n.toUpperCase(), 7) + 18;
            boolean hot = region("chip:" + n, cx, 110, cx + w, 128);
            c.fillRound(cx, 110, w, 18, 9, hot ? PANEL_HI : PANEL);
            c.strokeRound(cx, 110, w, 18, 9, 1.1f, hot ? CYAN : LINE);
            c.text(n.toUpperCase(), cx + w / 2, 116, 7, TEXT, Canvas.CENTER);
            cx += w + 6;
        }
        if (online.isEmpty()) c.text("NO OTHER PLAYERS ONLINE", 120, 116, 7, FAINT, Canvas.LEFT);

        // Keyboard.
        keyboard(c);

        // Next: the targeting options are on the following screen.
        boolean ok = Tablet.playerName.length() >= 3;
        boolean hot = region("next", 470, 340, 600, 380);
        c.fillRound(470, 340, 130, 40, 10, ok ? (hot ? 0xFF1F5A3A : 0xFF173F2B) : PANEL);
        c.strokeRound(470, 340, 130, 40, 10, 1.6f, ok ? GREEN : LINE);
        c.text("NEXT  >", 535, 354, 10, ok ? TEXT : FAINT, Canvas.CENTER);
    }

    /**
     * Row layout of the on-screen keyboard; '<' is delete. Keys register as "key:" plus the
     * character, which activate reads back with charAt(4).
     */
    private static final String[] KEY_ROWS = { "1234567890", "QWERTYUIOP", "ASDFGHJKL_", "ZXCVBNM<" };

    private static void keyboard(Canvas c) {
        for (int row = 0; row < KEY_ROWS.length; row++) {
            for (int col = 0; col < KEY_ROWS[row].length(); col++) {
                char k = KEY_ROWS[row].charAt(col);
                float[] r = keyRect(row, col);
                String id = "key:" + k;
                boolean hot = region(id, r[0], r[1], r[2], r[3]);
                // Briefly lit when the last key press landed on this key.
                boolean flash = Tablet.keyAge < 4
                        && Math.abs((r[0] + r[2]) / 2 - Tablet.keyX) < 1
                        && Math.abs((r[1] + r[3]) / 2 - Tablet.keyY) < 1;
                c.fillRound(r[0], r[1], r[2] - r[0], r[3] - r[1], 5,
                        isPressed(id) || flash ? 0xFF24425A : hot ? PANEL_HI : PANEL);
                c.strokeRound(r[0], r[1], r[2] - r[0], r[3] - r[1], 5, 1.1f, hot || flash ? CYAN : LINE);
                String label = k == '<' ? "DEL" : String.valueOf(k);
                c.text(label, (r[0] + r[2]) / 2, (r[1] + r[3]) / 2 - 4, 8, TEXT, Canvas.CENTER);
            }
        }
    }

    private static float[] keyRect(int row, int col) {
        float kw = 38, kh = 34, gap = 5;
        int n = KEY_ROWS[row].length();
        // Rows are centred: 10 keys need 10 * 38 + 9 * 5 = 425 px, starting at x 107.5. The last
        // row is shifted 24 px right and its delete key is 30 px wider than the others.
        float rowW = n * kw + (n - 1) * gap;
        float x0 = (640 - rowW) / 2 + (row == 3 ? 24 : 0);
        // Rows are 39 px apart from y 144.
        float y0 = 144 + row * (kh + gap);
        // The delete key is wider.
        float wide = KEY_ROWS[row].charAt(col) == '<' ? 30f : 0;
        float x = x0 + col * (kw + gap);
        return new float[] { x, y0, x + kw + wide, y0 + kh };
    }

    /** Screen centre of the key for {@code c}, or {@code null} if there is none. */
    @Nullable
    static float[] keyCentre(char c) {
        for (int row = 0; row < KEY_ROWS.length; row++) {
            // Finds the character's row and column in the layout and returns the same centre
            // keyboard compares against; characters not on it give null.
            int col = KEY_ROWS[row].indexOf(c);
            if (col >= 0) {
                float[] r = keyRect(row, col);
                return new float[] { (r[0] + r[2]) / 2, (r[1] + r[3]) / 2 };
            }
        }
        return null;
    }

    // =====================================================================
    // PLAYER confirm
    // =====================================================================

    private static void playerConfirm(Canvas c, float t) {
        backButton(c);
        c.text("TARGET PLAYER", 320, 44, 11, DIM, Canvas.CENTER);

        // Left: who.
        panel(c, 40, 74, 220, 200);
        // The head is drawn at 1.4 times the home tile size inside the left panel.
        head(c, 150, 160, 1.4f);
        c.text(Tablet.playerName.toUpperCase(), 150, 240, 10, AMBER, Canvas.CENTER);

        // Right: name, range estimate, targeting options.
        float x = 290;
        c.text(Tablet.playerName.toUpperCase(), x, 84, 13, AMBER, Canvas.LEFT);
        planLines(c, x, 112);
        // The toggle takes the place where planLines would draw its census line on other screens.
        toggle(c, "PLAYER ONLY", "PLAYER + ALL AROUND", 290, 214);
        confirmButton(c, 290, 278, t);
    }

    // =====================================================================
    // RADIUS
    // =====================================================================

    private static void radius(Canvas c, float t) {
        backButton(c);
        c.text("AREA STRIKE", 320, 44, 11, DIM, Canvas.CENTER);

        // Huge radius readout.
        String r = Tablet.radius + " M";
        c.text(r, 320, 82, 30, TEXT, Canvas.CENTER);
        String where = !Tablet.areaAtPoint ? "RADIUS ROUND YOU"
                : !Tablet.areaName.isEmpty() ? "RADIUS ROUND " + Tablet.areaName.toUpperCase()
                : "RADIUS ROUND X " + Tablet.areaX + "  Z " + Tablet.areaZ;
        c.text(where, 320, 124, 7, Tablet.areaAtPoint && !Tablet.areaName.isEmpty() ? 0xFFFF8A80 : DIM, Canvas.CENTER);

        // Slider: 4 .. 128.
        float x0 = 130, x1 = 510, y = 156;
        // The touch area extends 12 px past each end of the track and 18 px above and below, so
        // the knob can be grabbed at either extreme.
        boolean hot = region("slider", x0 - 12, y - 18, x1 + 12, y + 18);
        // Knob position from radius: 4 gives 0 and 128 gives 1; 66 gives 0.5, the middle of the
        // track.
        float k = (Tablet.radius - 4) / 124f;
        c.fillRound(x0, y - 3, x1 - x0, 6, 3, PANEL_HI);
        c.fillRound(x0, y - 3, (x1 - x0) * k, 6, 3, RED);
        // Nine ticks divide the track into eighths, about 15.5 blocks of radius each.
        for (int i = 0; i <= 8; i++) {
            float tx = x0 + (x1 - x0) * i / 8f;
            c.fillRect(tx - 0.5f, y + 8, tx + 0.5f, y + 13, FAINT);
        }
        c.text("4", x0, y + 18, 6, FAINT, Canvas.CENTER);
        c.text("128", x1, y + 18, 6, FAINT, Canvas.CENTER);
        // Knob.
        float kx = x0 + (x1 - x0) * k;
        if (hot || isPressed("slider")) c.glowRound(kx - 11, y - 11, 22, 22, 11, 10,
                Canvas.withAlpha(RED, 0.6f));
        c.fillCircle(kx, y, 11, 0xFFF2F5F7);
        c.ring(kx, y, 11, 2, RED);

        // A chosen point shows the server's plan and census; an area round
        // the player is counted here.
        int[] census = null;
        // A chosen point depends on the server's plan; an area round the player is counted locally
        // from what the client can see.
        if (Tablet.areaAtPoint) {
            SlaughterbotNet.Plan p = Tablet.plan;
            if (p == null) c.text("CALCULATING...", 320, 192, 8, DIM, Canvas.CENTER);
            else if (!p.ok()) c.text(p.message().toUpperCase(), 320, 192, 8, RED, Canvas.CENTER);
            else {
                // Distances of 1000 or more show in kilometres with two decimals: 2345 reads 2.35
                // KM.
                String dist = p.distance() >= 1000 ? String.format(Locale.ROOT, "%.2f KM", p.distance() / 1000.0)
                        : p.distance() + " M";
                // Ticks to seconds at 20 per second, shown as minutes and seconds: 1500 ticks is
                // 75 s and reads 1:15.
                int secs = p.etaTicks() / 20;
                String[] range = { "IN RANGE", "MARGINAL", "BEYOND BATTERY RANGE" };
                int[] colors = { TEXT, AMBER, RED };
                c.text(String.format(Locale.ROOT, "%s AWAY  -  ETA %d:%02d  -  %d UNITS  -  %s",
                                dist, secs / 60, secs % 60, p.units(), range[p.range()]),
                        320, 186, 7, colors[p.range()], Canvas.CENTER);
                census = p.counted() ? p.census() : null;
            }
        } else {
            // Count the living targets the client can see within the radius,
            // leaving out the player's own pets and exempt players.
            census = new int[4];
            var mc = Minecraft.getInstance();
            if (mc.level != null && mc.player != null) {
                // The query box is a cube around the player, so the horizontal distance test below
                // trims it to a circle; height is limited only by the cube.
                for (var e : mc.level.getEntitiesOfClass(LivingEntity.class,
                        mc.player.getBoundingBox().inflate(Tablet.radius))) {
                    if (e == mc.player || !e.isAlive() || e instanceof ArmorStand
                            || !Mission.worthADrone(e)
                            || Math.hypot(e.getX() - mc.player.getX(), e.getZ() - mc.player.getZ()) > Tablet.radius) continue;
                    // Tamed animals count unless their owner reference matches the local player's
                    // UUID.
                    if (e instanceof TamableAnimal pet && pet.getOwnerReference() != null
                            && mc.player.getUUID().equals(pet.getOwnerReference().getUUID())) continue;
                    // Spectators, creative players and players allied to the local player are left
                    // out.
                    if (e instanceof Player pl && (pl.isSpectator() || pl.isCreative() || pl.isAlliedTo(mc.player))) continue;
                    // Each remaining entity adds one to its group's slot in the four-slot census.
                    census[TargetGroups.index(TargetGroups.of(e))]++;
                }
            }
        }
        // The line sits lower in point mode, under the plan summary at y 186.
        if (census != null) thereNow(c, census, 320, Tablet.areaAtPoint ? 200 : 192, Canvas.CENTER);

        groupButtons(c, 180, 220, census);

        // Save / forget only apply to an area chosen by point.
        if (Tablet.areaAtPoint) {
            boolean saved = !Tablet.areaName.isEmpty();
            // A named area offers FORGET and an unnamed one SAVE; both share one rectangle, so
            // only one is registered.
            String id = saved ? "forget" : "save";
            boolean bh = region(id, 490, 224, 600, 264);
            c.fillRound(490, 224, 110, 40, 10,
                    isPressed(id) ? 0xFF24425A : bh ? PANEL_HI : PANEL);
            c.strokeRound(490, 224, 110, 40, 10, bh ? 2.0f : 1.3f,
                    bh ? (saved ? RED : CYAN) : LINE);
            c.text(saved ? "FORGET" : "SAVE", 545, 232, 9, saved ? 0xFFFF8A80 : TEXT, Canvas.CENTER);
            c.text(saved ? "THIS PLACE" : "THIS PLACE", 545, 247, 6, DIM, Canvas.CENTER);
        }
        confirmButton(c, 180, 290, t);
    }

    // =====================================================================
    // NAME / COORDS entry
    // =====================================================================

    /**
     * Name entry for a saved place, with its coordinates and radius shown
     * under the field.
     */
    private static void nameEntry(Canvas c, float t) {
        backButton(c);
        c.text("NAME THIS PLACE", 320, 44, 11, DIM, Canvas.CENTER);

        float fx = 120, fy = 68, fw = 400, fh = 36;
        c.fillRound(fx, fy, fw, fh, 8, 0xFF0A1118);
        c.strokeRound(fx, fy, fw, fh, 8, 1.6f, CYAN);
        String shown = Tablet.markName.toUpperCase();
        float tw = StrokeFont.width(shown, 12);
        if (shown.isEmpty()) c.text("E.G. STEVE'S BASE", fx + 14, fy + 13, 10, FAINT, Canvas.LEFT);
        else c.text(shown, fx + 14, fy + 11, 12, TEXT, Canvas.LEFT);
        // Caret after the typed name, measured with the same font size as the text.
        if ((t % 20) < 11) c.fillRect(fx + 16 + tw, fy + 9, fx + 18 + tw, fy + fh - 9, CYAN);

        c.text("X " + Tablet.areaX + "   Z " + Tablet.areaZ + "   -   " + Tablet.radius + " M ROUND IT", 320, 116, 7, DIM, Canvas.CENTER);

        keyboard(c);
        // Same trimmed-empty test as the name.ok case, so a greyed button is refused on tap as
        // well.
        boolean ok = !Tablet.markName.trim().isEmpty();
        boolean hot = region("name.ok", 470, 340, 600, 380);
        c.fillRound(470, 340, 130, 40, 10, ok ? (hot ? 0xFF1F5A3A : 0xFF173F2B) : PANEL);
        c.strokeRound(470, 340, 130, 40, 10, 1.6f, ok ? GREEN : LINE);
        c.text("SAVE  >", 535, 354, 10, ok ? TEXT : FAINT, Canvas.CENTER);
    }

    /**
     * X / Z entry: two fields and a numeric pad.
     */
    private static void coordsEntry(Canvas c, float t) {
        backButton(c);
        c.text("GO TO COORDINATES", 320, 44, 11, DIM, Canvas.CENTER);

        for (int i = 0; i < 2; i++) {
            float fx = 140 + i * 200, fy = 70, fw = 160, fh = 38;
            boolean sel = Tablet.coordField == i;
            // Tapping a field makes it the one the keypad edits; the selected field gets the cyan
            // outline and the caret.
            boolean hot = region("cf:" + i, fx, fy, fx + fw, fy + fh);
            c.fillRound(fx, fy, fw, fh, 8, 0xFF0A1118);
            c.strokeRound(fx, fy, fw, fh, 8, sel ? 2.0f : 1.2f, sel ? CYAN : (hot ? TEXT : LINE));
            c.text(i == 0 ? "X" : "Z", fx + 14, fy + 13, 10, DIM, Canvas.LEFT);
            String v = i == 0 ? Tablet.coordX : Tablet.coordZ;
            c.text(v.isEmpty() ? "" : v, fx + 36, fy + 12, 12, TEXT, Canvas.LEFT);
            if (sel && (t % 20) < 11) {
                float vw = StrokeFont.width(v, 12);
                c.fillRect(fx + 38 + vw, fy + 9, fx + 40 + vw, fy + fh - 9, CYAN);
            }
        }

        // 4×3 pad: digits, sign and delete.
        String pad = "123456789-0<";
        float kw = 64, kh = 40, gap = 8;
        float x0 = 320 - (3 * kw + 2 * gap) / 2, y0 = 126;
        for (int i = 0; i < pad.length(); i++) {
            char k = pad.charAt(i);
            // Twelve keys in three columns: index i goes to column i % 3 and row i / 3, so "-" is
            // at the left of the last row, "0" in the middle and delete on the right. The pad
            // starts at x 216.
            float x = x0 + (i % 3) * (kw + gap), y = y0 + (i / 3) * (kh + gap);
            String id = "ck:" + k;
            boolean hot = region(id, x, y, x + kw, y + kh);
            c.fillRound(x, y, kw, kh, 6, isPressed(id) ? 0xFF24425A : hot ? PANEL_HI : PANEL);
            c.strokeRound(x, y, kw, kh, 6, 1.1f, hot ? CYAN : LINE);
            c.text(k == '<' ? "DEL" : k == '-' ? "+/-" : String.valueOf(k),
                    x + kw / 2, y + kh / 2 - 5, 10, TEXT, Canvas.CENTER);
        }

        // The button is lit only when both fields hold more than a sign; a lone "-" would still
        // fail parsing in activate.
        boolean ok = !Tablet.coordX.isEmpty() && !Tablet.coordZ.isEmpty() && !Tablet.coordX.equals("-") && !Tablet.coordZ.equals("-");
        boolean hot = region("coords.go", 470, 340, 600, 380);
        c.fillRound(470, 340, 130, 40, 10, ok ? (hot ? 0xFF1F5A3A : 0xFF173F2B) : PANEL);
        c.strokeRound(470, 340, 130, 40, 10, 1.6f, ok ? GREEN : LINE);
        c.text("GO  >", 535, 354, 10, ok ? TEXT : FAINT, Canvas.CENTER);
    }

    // =====================================================================
    // SENDING
    // =====================================================================

    private static void sending(Canvas c, float t) {
        // An empty message means no reply yet; once a message arrives the title shows success or
        // refusal from sendOk.
        boolean waiting = Tablet.sendMessage.isEmpty();
        c.text(waiting ? "TRANSMITTING" : (Tablet.sendOk ? "SWARM LAUNCHED" : "LAUNCH REFUSED"),
                320, 150, 16, waiting ? CYAN : (Tablet.sendOk ? GREEN : RED), Canvas.CENTER);
        if (waiting) {
            for (int i = 0; i < 3; i++) {
                // Three rings offset by a third of a cycle each, cycling every 4 ticks: each grows
                // from 10 to 50 px and fades as it grows.
                float a = ((t * 0.25f) + i * 0.33f) % 1;
                c.ring(320, 230, 10 + a * 40, 2, Canvas.withAlpha(CYAN, 1 - a));
            }
        } else {
            c.text(Tablet.sendMessage.toUpperCase(), 320, 196, 8, TEXT, Canvas.CENTER);
        }
    }

    // =====================================================================
    // Shared widgets
    // =====================================================================

    private static void panel(Canvas c, float x, float y, float w, float h) {
        c.fillRound(x, y, w, h, 6, 0xDD0C141B);
        c.strokeRound(x, y, w, h, 6, 1.1f, LINE);
    }

    private static void backButton(Canvas c) {
        float x = 10, y = 34;
        boolean hot = region("back", x, y, x + 34, y + 30);
        c.fillRound(x, y, 34, 30, 8, hot ? PANEL_HI : 0xDD0C141B);
        c.strokeRound(x, y, 34, 30, 8, 1.3f, hot ? CYAN : LINE);
        // Chevron.
        c.line(x + 21, y + 8, x + 13, y + 15, 2, TEXT);
        c.line(x + 13, y + 15, x + 21, y + 22, 2, TEXT);
    }

    /**
     * The strike plan as text lines: distance, ETA, units and range.
     */
    private static void planLines(Canvas c, float x, float y) {
        SlaughterbotNet.Plan p = Tablet.plan;
        if (p == null) {
            c.text("CALCULATING...", x, y, 8, DIM, Canvas.LEFT);
            return;
        }
        if (!p.ok()) {
            c.text(p.message().toUpperCase(), x, y, 8, RED, Canvas.LEFT);
            return;
        }
        String dist = p.distance() >= 1000
                ? String.format(Locale.ROOT, "%.2f KM", p.distance() / 1000.0) : p.distance() + " M";
        int secs = p.etaTicks() / 20;
        // Lines are 16 px apart: distance, ETA, units and range, then the census at +64 where
        // shown.
        c.text("DISTANCE   " + dist, x, y, 8, TEXT, Canvas.LEFT);
        c.text(String.format(Locale.ROOT, "ETA        %d:%02d", secs / 60, secs % 60), x, y + 16, 8, TEXT, Canvas.LEFT);
        c.text("UNITS      " + p.units(), x, y + 32, 8, TEXT, Canvas.LEFT);
        String[] range = { "IN RANGE", "MARGINAL - BATTERIES", "BEYOND BATTERY RANGE" };
        int[] colors = { GREEN, AMBER, RED };
        // The plan's range index 0 to 2 picks both the text and its colour.
        c.text("RANGE      " + range[p.range()], x, y + 48, 8, colors[p.range()], Canvas.LEFT);
        // The player confirm screen has its toggle where this line would go.
        if (p.counted() && Tablet.screen != Tablet.Screen.PLAYER_CONFIRM) thereNow(c, p.census(), x, y + 64, Canvas.LEFT);
    }

    /**
     * How many targets are there now in the chosen groups, and how many in
     * the others.
     */
    private static void thereNow(Canvas c, int[] census, float x, float y, int align) {
        int g = Tablet.groups();
        // n is the count TargetGroups.chosen gives for the chosen group mask; the same call with
        // mask 15, all four bits, gives the total, so others is the number in groups left off.
        int n = TargetGroups.chosen(census, g);
        int others = TargetGroups.chosen(census, 15) - n;
        String what = "THERE NOW  " + n + (n == 1 ? " TARGET" : " TARGETS")
                + (others > 0 ? "  (" + others + " LEFT ALONE)" : "");
        c.text(what, x, y, 8, n > 0 ? GREEN : AMBER, align);
        // With no targets in the chosen groups, a second line tells whether other groups have any.
        if (n == 0) {
            c.text(others > 0
                            ? "NONE OF THOSE THERE - LIGHT ANOTHER GROUP BELOW"
                            : "NOTHING TO STRIKE THERE NOW",
                    x, y + 11, 6, AMBER, align);
        }
    }

    /**
     * Four group toggle buttons plus the legend for the one being pointed
     * at. The {@code census}, when present, puts the count for each group on
     * its button.
     */
    private static void groupButtons(Canvas c, float x, float y, @Nullable int[] census) {
        float gap = 6, h = 44;
        // Four buttons and three 6 px gaps share 300 px, so each is 70.5 px wide.
        float bw = (300 - gap * 3) / 4f;
        int g = Tablet.groups();
        int pointed = -1;
        for (int i = 0; i < 4; i++) {
            float bx = x + i * (bw + gap);
            String id = "grp:" + i;
            boolean on = (g & 1 << i) != 0;
            boolean hot = region(id, bx, y, bx + bw, y + h);
            if (hot) pointed = i;
            boolean pr = isPressed(id);
            // Group ink by bit: the fourth group red, the third amber, the first two green.
            int ink = (1 << i) == 8 ? RED : (1 << i) == 4 ? AMBER : GREEN;
            c.fillRound(bx, y, bw, h, 8, pr ? 0xFF24425A
                    : on ? (hot ? 0xFF223A2C : 0xFF17281F) : hot ? PANEL_HI : PANEL);
            c.strokeRound(bx, y, bw, h, 8, on ? 1.8f : 1.1f, on ? ink : (hot ? CYAN : LINE));
            c.text(TargetGroups.NAMES[i], bx + bw / 2, y + 8, 7, on ? TEXT : DIM, Canvas.CENTER);
            // A dash when there is no census.
            String n = census != null && census.length > i ? String.valueOf(census[i]) : "-";
            c.text(n, bx + bw / 2, y + 22, 11, on ? ink : FAINT, Canvas.CENTER);
        }
        // Name who is in the group under the finger.
        float cx = x + 150;
        // The legend below names who is in the group under the pointer, from the two text lines
        // TargetGroups.WHO holds for it.
        if (pointed >= 0) {
            c.text(TargetGroups.WHO[pointed][0], cx, y + h + 5, 6, TEXT, Canvas.CENTER);
            c.text(TargetGroups.WHO[pointed][1], cx, y + h + 14, 6, TEXT, Canvas.CENTER);
        } else {
            c.text("POINT AT A GROUP TO SEE WHO IS IN IT", cx, y + h + 9, 6, FAINT, Canvas.CENTER);
        }
    }

    private static void toggle(Canvas c, String off, String on, float x, float y) {
        float w = 300, h = 40;
        boolean hot = region("toggle", x, y, x + w, y + h);
        c.fillRound(x, y, w, h, 10, hot ? PANEL_HI : PANEL);
        c.strokeRound(x, y, w, h, 10, hot ? 2.0f : 1.3f, hot ? CYAN : LINE);
        // Switch.
        float sx = x + 14, sy = y + 12;
        // The knob sits right with a red track when playerAll is on and left with a green track
        // when it is off.
        c.fillRound(sx, sy, 34, 16, 8, Tablet.playerAll ? 0xFF7A231D : 0xFF1D3A2A);
        c.fillCircle(Tablet.playerAll ? sx + 26 : sx + 8, sy + 8, 6.5f, 0xFFF2F5F7);
        c.text("TARGETS:", sx + 46, y + 10, 7, DIM, Canvas.LEFT);
        c.text(Tablet.playerAll ? on : off, sx + 46, y + 22, 9, Tablet.playerAll ? RED : GREEN, Canvas.LEFT);
    }

    private static void confirmButton(Canvas c, float x, float y, float t) {
        float w = 300, h = 46;
        // The button accepts taps whatever its state; activate checks the same plan condition and
        // plays a deny sound when it fails.
        boolean ok = Tablet.plan != null && Tablet.plan.ok();
        boolean hot = region("confirm", x, y, x + w, y + h);
        boolean pr = isPressed("confirm");
        if (ok && hot) c.glowRound(x, y, w, h, 12, 12, Canvas.withAlpha(RED, 0.55f));
        c.fillRound(x, y, w, h, 12, !ok ? PANEL : pr ? 0xFF8E1F18 : hot ? 0xFFB3271E : 0xFF8A1E17);
        c.strokeRound(x, y, w, h, 12, 1.6f, ok ? 0xFFFF6A5E : LINE);
        c.text("CONFIRM STRIKE", x + w / 2, y + 17, 12, ok ? 0xFFFFFFFF : FAINT, Canvas.CENTER);
    }
}
