/*
 * Shows the player's deployed drones as a centred grid of tiles on a CRT-styled panel and sends
 * the player's choice back to the server. A DroneList (or a SwarmMenu turned into one with asList)
 * is laid out by layout() into tile bounds in squares, and rendering and click hit-testing both
 * index squares in parallel with list.drones(), so layout must run after every list change. Each
 * frame records the mouse, finds the hovered tile, then draws panel, tiles, models and badges in
 * that order under a scissor that opens over six ticks. In swarm mode clicks toggle a set of picks
 * and the footer buttons send SwarmSelect; otherwise a click on a linkable drone sends SelectDrone
 * and closes.
 */
package net.solvatro.drones.client.screen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.solvatro.drones.client.ClientNet;
import net.solvatro.drones.client.sound.RemoteSounds;
import net.solvatro.drones.drone.DroneStatus;
import net.solvatro.drones.drone.DroneTask;
import net.solvatro.drones.drone.DroneType;
import net.solvatro.drones.drone.battery.DroneBattery;
import net.solvatro.drones.drone.swarm.SwarmCoordinator;
import net.solvatro.drones.network.DronePayloads;
import net.solvatro.drones.registry.ModComponents;
import net.solvatro.drones.registry.ModSounds;

import org.jetbrains.annotations.Nullable;

/**
 * The drone select menu: a grid of squares, one per deployed drone, each
 * showing a turntable model, the unit number, a battery bar and its state.
 * Clicking a linkable drone selects it. In swarm mode the same grid picks
 * the drones for a formation instead.
 *
 * While open, the screen asks the server for a fresh list every 20 ticks.
 */
public class DroneSelectScreen extends Screen {

    // CRT palette.
    private static final int FRAME_LIGHT = 0xFF5B6460;
    private static final int FRAME_MID = 0xFF2E3532;
    private static final int FRAME_DARK = 0xFF121614;
    private static final int SCREEN_BG = 0xFF07100C;
    private static final int GRID = 0xFF102019;
    private static final int GREEN = 0xFF7CFFB2;
    private static final int GREEN_DIM = 0xFF3E8C63;
    private static final int RED = 0xFFFF4A3D;
    private static final int AMBER = 0xFFFFC23D;
    private static final int CYAN = 0xFF7CF4FF;

    /**
     * Current server snapshot, replaced whole by update; once layout has run, tile i in squares
     * describes list.drones().get(i).
     */
    private DronePayloads.DroneList list;
    /**
     * Each entry is {x, y, size} of a square tile, in the same order as the drone list.
     */
    private final List<int[]> squares = new ArrayList<>(); // x, y, size
    private int panelX;
    private int panelY;
    private int panelSize;

    /**
     * Recomputed every frame, -1 when the pointer is over no tile; lastHovered lets the hover
     * sound play only when the hovered tile changes.
     */
    private int hovered = -1;
    private int lastHovered = -1;
    /**
     * Tick counter that wraps at 20 to pace the server poll.
     */
    private int refresh;
    /**
     * Ticks left of the red outline blink on a rejected click, set to 16 on rejection; errorIndex
     * names the tile that blinks.
     */
    private int errorFlash;
    private int errorIndex = -1;

    /**
     * Game time at init; render time counts from it to drive the boot scan, radar sweep and model
     * spin.
     */
    private long openedAt;

    /** Swarm menu snapshot from the server. Null in plain select mode. */
    @Nullable
    private DronePayloads.SwarmMenu swarm;
    /** The drones the player has ticked for the coming formation. */
    private final Set<UUID> picked = new HashSet<>();
    /** Live bounds of the formation buttons, built by drawSwarmButtons. */
    private final int[] formButton = new int[4];
    /**
     * Same {x, y, w, h} layout as formButton; it is zeroed while hidden, and inside() treats a
     * zero width as no hit.
     */
    private final int[] disbandButton = new int[4];
    /**
     * Mouse position from the last render, read by button() because drawPanel is not passed the
     * mouse coordinates.
     */
    private int mouseXi;
    private int mouseYi;

    /**
     * Plain select mode: swarm stays null, so every swarm branch below is skipped.
     */
    public DroneSelectScreen(DronePayloads.DroneList list) {
        this(Component.translatable("screen.drones.select"), list);
    }

    private DroneSelectScreen(Component title, DronePayloads.DroneList list) {
        super(title);
        this.list = list;
    }

    /** The formation picker: same grid, assembly rules, formation actions. */
    public static DroneSelectScreen swarmPicker(DronePayloads.SwarmMenu menu) {
        // Drones the server reports as current members start out picked, so reopening an active
        // formation shows its members already ticked.
        DroneSelectScreen screen = new DroneSelectScreen(
                Component.translatable("screen.drones.swarm"), menu.asList());
        screen.swarm = menu;
        for (DronePayloads.SwarmCandidate c : menu.drones()) {
            if (c.member()) {
                screen.picked.add(c.info().id());
            }
        }
        return screen;
    }

    public boolean isSwarmPicker() {
        return swarm != null;
    }

    /** Absorb a fresh server push without resetting the open animation. */
    public void update(DronePayloads.DroneList list) {
        // Only the list changes, not openedAt, so the boot scan does not replay; picked is keyed
        // by UUID and survives the refresh even if indices shift.
        this.list = list;
        layout();
    }

    /**
     * candidate(i) reads swarm.drones() at the same index as list.drones(), so both are taken from
     * the same menu here.
     */
    public void update(DronePayloads.SwarmMenu menu) {
        this.swarm = menu;
        this.list = menu.asList();
        layout();
    }

    @Nullable
    private DronePayloads.SwarmCandidate candidate(int i) {
        // Null in select mode and for any index outside the candidate list.
        return swarm == null || i < 0 || i >= swarm.drones().size()
                ? null : swarm.drones().get(i);
    }

    /**
     * Decodes the server's reason ordinal; the clamp maps a negative value to the first constant
     * and a too-large one to the last, and a missing candidate counts as OFFLINE, which is what
     * every index reports in select mode.
     */
    private SwarmCoordinator.JoinCheck joinCheck(int i) {
        DronePayloads.SwarmCandidate c = candidate(i);
        var v = SwarmCoordinator.JoinCheck.values();
        return c == null ? SwarmCoordinator.JoinCheck.OFFLINE
                : v[Mth.clamp(c.reason(), 0, v.length - 1)];
    }

    /**
     * Picks can include drones that have since become ineligible or dropped out, so only those
     * whose check is OK right now are sent; the leader reports LEADER, never OK, so it is never in
     * this list.
     */
    private java.util.List<java.util.UUID> joiningPicks() {
        java.util.List<java.util.UUID> out = new ArrayList<>();
        for (int i = 0; i < list.drones().size(); i++) {
            java.util.UUID id = list.drones().get(i).id();
            if (picked.contains(id) && joinCheck(i) == SwarmCoordinator.JoinCheck.OK) {
                out.add(id);
            }
        }
        return out;
    }

    /**
     * Linear scan by UUID, -1 when the drone is not in the current list.
     */
    public int indexOf(java.util.UUID id) {
        for (int i = 0; i < list.drones().size(); i++) {
            if (list.drones().get(i).id().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns a copy so callers cannot move the live bounds; all zeros until the first swarm-mode
     * render has placed the button.
     */
    public int[] formButtonBounds() {
        return formButton.clone();
    }

    @Override
    protected void init() {
        // Falls back to time 0 when no level is loaded; render also guards against a missing
        // level.
        openedAt = minecraft != null && minecraft.level != null
                ? minecraft.level.getGameTime() : 0L;
        layout();
    }

    private void layout() {
        // The panel is a square with a 12 px margin on each side, capped at 280; an 854x480 window
        // gives min(830, 456, 280) = 280, panelX 287 and panelY 100.
        panelSize = Math.min(Math.min(width - 24, height - 24), 280);
        panelX = (width - panelSize) / 2;
        panelY = (height - panelSize) / 2;

        // Clearing first and returning on zero drones leaves squares empty, which turns off hover,
        // clicks and all tile drawing.
        squares.clear();
        int n = list.drones().size();
        if (n == 0) {
            return;
        }
        // At most three tiles per row and rows rounded up: five drones give perRow 3, rows 2, and
        // the second row holds two tiles centred on their own.
        int perRow = n <= 3 ? n : 3;
        int rows = (n + perRow - 1) / perRow;
        // Tile size leaves room for three per row: with panel 280, (250 / 3) - 4 = 79, under the
        // 84 cap. The area skips a 38 px header and 30 px footer, so two rows (2*79 + 10 = 168 px)
        // start 22 px below areaTop in the 212 px area.
        int sq = Math.min(84, (panelSize - 30) / 3 - 4);
        int gap = 10;
        int areaTop = panelY + 38;
        int areaH = panelSize - 38 - 30;
        int totalH = rows * sq + (rows - 1) * gap;
        int y = areaTop + (areaH - totalH) / 2;
        int i = 0;
        for (int r = 0; r < rows; r++) {
            int inRow = Math.min(perRow, n - i);
            int totalW = inRow * sq + (inRow - 1) * gap;
            int x = panelX + (panelSize - totalW) / 2;
            for (int c = 0; c < inRow; c++, i++) {
                squares.add(new int[]{x + c * (sq + gap), y + r * (sq + gap), sq});
            }
        }
    }

    /**
     * Copy of tile i's {x, y, size}, or null when i is out of range.
     */
    public int[] squareBounds(int i) {
        return i >= 0 && i < squares.size() ? squares.get(i).clone() : null;
    }

    @Override
    public void tick() {
        // At 20 game ticks per second this polls about once a second; which request is sent
        // follows the mode, so the matching update overload refreshes the screen.
        if (++refresh >= 20) {
            refresh = 0;
            // Swarm mode polls the swarm menu, select mode the plain list.
            ClientNet.send(swarm != null
                    ? new DronePayloads.RequestSwarmMenu()
                    : new DronePayloads.RequestList());
        }
        // Counts down to zero and stops, ending the blink.
        if (errorFlash > 0) {
            errorFlash--;
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // No dim, no blur: the world keeps running behind the panel.
        extractTransparentBackground(ctx);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        mouseXi = mouseX;
        mouseYi = mouseY;
        // Time in ticks since opening plus the partial tick; boot reaches 1 after 6 ticks, e.g. at
        // time 3 boot is 0.5 and the visible band is half the panel high.
        float time = (minecraft.level == null ? 0 : minecraft.level.getGameTime() - openedAt) + delta;
        float boot = Mth.clamp(time / 6.0F, 0.0F, 1.0F);

        // Boot: the panel scans open from its middle line.
        int half = (int) (panelSize / 2.0F * boot);
        int cy = panelY + panelSize / 2;
        // The scissor reaches 4 px past the panel so the outer frame is revealed with it.
        ctx.enableScissor(panelX - 4, cy - half - 4, panelX + panelSize + 4, cy + half + 4);

        drawPanel(ctx, time);

        // Tiles never overlap, so at most one matches; hover is recomputed before drawing so tiles
        // highlight in the same frame.
        hovered = -1;
        for (int i = 0; i < squares.size(); i++) {
            int[] s = squares.get(i);
            if (mouseX >= s[0] && mouseX < s[0] + s[2] && mouseY >= s[1] && mouseY < s[1] + s[2]) {
                hovered = i;
            }
        }
        // Sound plays on entering a tile or moving to another, not on leaving all tiles.
        if (hovered != lastHovered) {
            lastHovered = hovered;
            if (hovered >= 0) {
                RemoteSounds.play(ModSounds.REMOTE_HOVER, 0.3F, 1.2F);
            }
        }
        for (int i = 0; i < squares.size(); i++) {
            drawSquare(ctx, i, time);
        }
        // Models draw after every square so sibling bodies never clip over a
        // neighbouring tile; badges draw after the models so they stay
        // legible on top of 3D geometry.
        for (int i = 0; i < squares.size(); i++) {
            drawModel(ctx, i, time);
        }
        for (int i = 0; i < squares.size(); i++) {
            drawSwarmTag(ctx, i);
        }
        ctx.disableScissor();

        // Drawn after the scissor is released so the tooltip can spill outside the panel, and only
        // once the boot scan has finished.
        if (hovered >= 0 && boot >= 1.0F) {
            drawReadout(ctx, list.drones().get(hovered), mouseX, mouseY);
        }
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    private void drawPanel(GuiGraphicsExtractor ctx, float time) {
        int x0 = panelX;
        int y0 = panelY;
        int x1 = panelX + panelSize;
        int y1 = panelY + panelSize;

        // Backplate + CRT chrome.
        ctx.fill(x0 - 4, y0 - 4, x1 + 4, y1 + 4, 0xFF000000);
        ctx.fill(x0 - 3, y0 - 3, x1 + 3, y1 + 3, FRAME_MID);
        ctx.fill(x0 - 3, y0 - 3, x1 + 2, y0 - 1, FRAME_LIGHT);
        ctx.fill(x0 - 3, y0 - 3, x0 - 1, y1 + 2, FRAME_LIGHT);
        ctx.fill(x0 - 2, y1 + 1, x1 + 3, y1 + 3, FRAME_DARK);
        ctx.fill(x1 + 1, y0 - 2, x1 + 3, y1 + 3, FRAME_DARK);
        ctx.fill(x0, y0, x1, y1, SCREEN_BG);
        ctx.fill(x0, y0, x1, y0 + 2, FRAME_DARK);
        ctx.fill(x0, y0, x0 + 2, y1, FRAME_DARK);
        ctx.fill(x0 + 2, y1 - 2, x1, y1, FRAME_LIGHT);
        ctx.fill(x1 - 2, y0 + 2, x1, y1, FRAME_LIGHT);

        // Low-contrast grid behind the squares.
        for (int gx = x0 + 2 + 16; gx < x1 - 2; gx += 16) {
            ctx.fill(gx, y0 + 2, gx + 1, y1 - 2, GRID);
        }
        for (int gy = y0 + 2 + 16; gy < y1 - 2; gy += 16) {
            ctx.fill(x0 + 2, gy, x1 - 2, gy + 1, GRID);
        }

        // Sweep radar: three range rings plus a rotating beam with ghosts.
        int rcx = (x0 + x1) / 2;
        // The radar sits 8 px below the panel centre so it clears the header; rings fall at one,
        // two and three thirds of the radius.
        int rcy = (y0 + y1) / 2 + 8;
        int radius = panelSize / 2 - 20;
        // The beam turns 0.05 radians per tick, about 126 ticks per turn; the two ghosts trail
        // 0.04 radians apart at alpha 40 and 20 behind the alpha-60 beam.
        double sweep = time * 0.05;
        for (int ring = 1; ring <= 3; ring++) {
            circle(ctx, rcx, rcy, radius * ring / 3, 0x332E6B4A);
        }
        for (int i = 0; i < 3; i++) {
            double a = sweep - i * 0.04;
            int alpha = Math.max(0, 60 - i * 20);
            int ex = rcx + (int) (Math.cos(a) * radius);
            int ey = rcy + (int) (Math.sin(a) * radius);
            // Alpha goes into the top byte and is ORed onto the RGB of the beam colour.
            line(ctx, rcx, rcy, ex, ey, (alpha << 24) | 0x005FD08F);
        }

        // Scanlines.
        for (int y = y0 + 2; y < y1 - 2; y += 2) {
            // Every other row gets a faint black line for the CRT look.
            ctx.fill(x0 + 2, y, x1 - 2, y + 1, 0x14000000);
        }

        // Header + status.
        ctx.text(font, Component.translatable(swarm != null ? "screen.drones.swarm.header" : "screen.drones.select.header"),
                x0 + 10, y0 + 9, GREEN, false);
        if (swarm != null) {
            Component back = Component.translatable("screen.drones.swarm.back");
            ctx.text(font, back, x1 - 10 - font.width(back), y0 + 9, GREEN_DIM, false);
        }
        ctx.fill(x0 + 8, y0 + 21, x1 - 8, y0 + 22, GREEN_DIM);

        // The status lamp is lit for 10 ticks, then dark for 10.
        if (((int) time / 10) % 2 == 0) {
            ctx.fill(x0 + 10, y0 + 27, x0 + 14, y0 + 31, GREEN);
        }
        ctx.text(font, Component.translatable(swarm != null ? "screen.drones.swarm.status" : "screen.drones.select.status"),
                x0 + 18, y0 + 26, GREEN_DIM, false);

        // Footer: count + hint (select) or the formation buttons (assembly).
        ctx.fill(x0 + 8, y1 - 26, x1 - 8, y1 - 25, GREEN_DIM);
        if (swarm != null) {
            drawSwarmButtons(ctx, x0, y1);
        } else {
            // Count of deployed drones against the server-sent maximum.
            String units = Component.translatable("screen.drones.select.units",
                    list.drones().size(), list.max()).getString();
            ctx.text(font, units, x1 - 10 - font.width(units), y1 - 18, GREEN, false);
            ctx.text(font, Component.translatable("screen.drones.select.hint"),
                    x0 + 10, y1 - 18, GREEN_DIM, false);
        }

        // Empty state, centred on the radar.
        if (list.drones().isEmpty()) {
            Component t = Component.translatable("screen.drones.select.empty");
            Component t2 = Component.translatable("screen.drones.select.empty_hint");
            ctx.text(font, t, (x0 + x1) / 2 - font.width(t) / 2, rcy - 10, AMBER, false);
            ctx.text(font, t2, (x0 + x1) / 2 - font.width(t2) / 2, rcy + 4, GREEN_DIM, false);
        }
    }

    private void drawSquare(GuiGraphicsExtractor ctx, int i, float time) {
        int[] s = squares.get(i);
        int x0 = s[0];
        int y0 = s[1];
        int size = s[2];
        int x1 = x0 + size;
        int y1 = y0 + size;
        DronePayloads.DroneInfo d = list.drones().get(i);
        boolean hover = i == hovered;
        // Assembly mode dims what can't join and highlights picks/leaders.
        SwarmCoordinator.JoinCheck join = joinCheck(i);
        boolean lead = swarm != null && join == SwarmCoordinator.JoinCheck.LEADER;
        boolean inSwarm = swarm != null && picked.contains(d.id())
                && join == SwarmCoordinator.JoinCheck.OK;
        boolean dead = swarm != null ? !lead && join != SwarmCoordinator.JoinCheck.OK : !d.linkable();

        // Background priority is leader, then picked, then hover, then plain.
        ctx.fill(x0, y0, x1, y1, lead ? 0xFF0C1A24 : inSwarm ? 0xFF0E2A1A : hover ? 0xFF0E1E17 : 0xFF0A1410);
        ctx.fill(x0, y0, x1, y0 + 1, FRAME_DARK);
        ctx.fill(x0, y0, x0 + 1, y1, FRAME_DARK);
        ctx.fill(x0, y1 - 1, x1, y1, FRAME_LIGHT);
        ctx.fill(x1 - 1, y0, x1, y1, FRAME_LIGHT);
        if (hover) {
            int c = dead ? RED : CYAN;
            ctx.outline(x0 - 2, y0 - 2, size + 4, size + 4, c);
        }

        // Number tag.
        String tag = "#" + d.number();
        ctx.fill(x0 + 2, y0 + 2, x0 + 6 + font.width(tag), y0 + 12, 0xAA000000);
        ctx.text(font, tag, x0 + 4, y0 + 3, dead ? RED : GREEN, false);

        // Battery bar along the bottom.
        int pct = d.hasBattery() ? DroneBattery.percent(d.charge()) : 0;
        int col = pct == 0 ? RED : pct > 40 ? GREEN : pct > 20 ? AMBER : RED;
        ctx.fill(x0 + 4, y1 - 7, x1 - 4, y1 - 4, 0xAA000000);
        ctx.fill(x0 + 4, y1 - 7, x0 + 4 + (int) ((size - 8) * pct / 100f), y1 - 4, col);

        // Status glyph, top-right.
        String glyph = statusGlyph(d);
        // The glyph turns red with the number tag whenever the tile is dead in the current mode.
        ctx.text(font, glyph, x1 - 4 - font.width(glyph), y0 + 3, dead ? RED : GREEN_DIM, false);

        if (swarm != null) {
            Component tag2 = null;
            int col2 = GREEN;
            if (lead) {
                tag2 = Component.translatable("screen.drones.swarm.lead");
                col2 = CYAN;
                ctx.outline(x0 - 1, y0 - 1, size + 2, size + 2, CYAN);
                ctx.outline(x0 - 2, y0 - 2, size + 4, size + 4, CYAN);
            } else if (inSwarm) {
                tag2 = Component.translatable("screen.drones.swarm.in_swarm");
                ctx.outline(x0 - 1, y0 - 1, size + 2, size + 2, GREEN);
                ctx.outline(x0 - 2, y0 - 2, size + 4, size + 4, GREEN);
            } else if (dead) {
                ctx.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, 0x66000000);
                tag2 = Component.translatable("screen.drones.swarm.tag." + join.name().toLowerCase(java.util.Locale.ROOT));
                col2 = join == SwarmCoordinator.JoinCheck.TOO_FAR || join == SwarmCoordinator.JoinCheck.DOCKING ? AMBER : RED;
            }
        } else if (dead) {
            // Red tint and a "no link" label when a click would be rejected.
            ctx.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, 0x44FF2010);
            Component nl = Component.translatable("screen.drones.select.no_link");
            ctx.text(font, nl, x0 + size / 2 - font.width(nl) / 2, y1 - 18, RED, true);
        }

        // Visible while errorFlash % 4 is 0 or 1, so the 16-tick flash blinks four times.
        if (errorIndex == i && errorFlash > 0 && (errorFlash % 4) < 2) {
            ctx.outline(x0 - 2, y0 - 2, size + 4, size + 4, RED);
        }
    }

    private void drawModel(GuiGraphicsExtractor ctx, int i, float time) {
        int[] s = squares.get(i);
        DronePayloads.DroneInfo d = list.drones().get(i);
        DroneType type = DroneType.byId(d.type());
        // Unknown type ids draw no model; the tile itself is already drawn.
        if (type == null) {
            return;
        }
        // A client-side stand-in stack so the renderer draws this drone's
        // model with its number and battery. Nothing is persisted.
        ItemStack stack = new ItemStack(type.item());
        CompoundTag flag = new CompoundTag();
        // Status arrives as an ordinal, so flying is detected by comparing against FLYING's
        // ordinal.
        flag.putBoolean("DronesDisplayFlying", d.status() == DroneStatus.FLYING.ordinal());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(flag));
        CompoundTag data = new CompoundTag();
        data.putInt("Number", d.number());
        if (d.hasBattery()) {
            data.put("Battery", new CompoundTag());
        }
        data.putInt("Ammo", 32);
        stack.set(ModComponents.DRONE_DATA, CustomData.of(data));
        // Spin advances 1.4 per tick and each tile is offset by 70 so neighbours do not turn in
        // lockstep.
        DroneSlotModel.draw(ctx, stack, s[0], s[1], s[2], time * 1.4F + i * 70.0F);
    }

    /** Assembly badge the model would otherwise cover: leader, joined
     *  or the reason the drone cannot join. */
    private void drawSwarmTag(GuiGraphicsExtractor ctx, int i) {
        // Select mode has no badges; its no-link label is drawn with the tile.
        if (swarm == null) {
            return;
        }
        int[] s = squares.get(i);
        int x0 = s[0];
        int size = s[2];
        int y1 = s[1] + size;
        DronePayloads.DroneInfo d = list.drones().get(i);
        SwarmCoordinator.JoinCheck join = joinCheck(i);
        // Repeats drawSquare's classification so the badge and the tile styling agree; the two
        // must change together.
        boolean lead = join == SwarmCoordinator.JoinCheck.LEADER;
        boolean inSwarm = picked.contains(d.id()) && join == SwarmCoordinator.JoinCheck.OK;
        boolean dead = !lead && join != SwarmCoordinator.JoinCheck.OK;
        Component tag2 = null;
        int col2 = GREEN;
        if (lead) {
            tag2 = Component.translatable("screen.drones.swarm.lead");
            col2 = CYAN;
        } else if (inSwarm) {
            tag2 = Component.translatable("screen.drones.swarm.in_swarm");
        } else if (dead) {
            tag2 = Component.translatable("screen.drones.swarm.tag." + join.name().toLowerCase(java.util.Locale.ROOT));
            col2 = join == SwarmCoordinator.JoinCheck.TOO_FAR || join == SwarmCoordinator.JoinCheck.DOCKING ? AMBER : RED;
        }
        if (tag2 != null) {
            int tw = font.width(tag2);
            // Badge is centred on the tile just above the battery bar, on a dark plate so it reads
            // over the model.
            int tx = x0 + size / 2 - tw / 2;
            ctx.fill(tx - 3, y1 - 20, tx + tw + 3, y1 - 9, 0xCC000000);
            ctx.text(font, tag2, tx, y1 - 18, col2, false);
        }
    }

    private void drawReadout(GuiGraphicsExtractor ctx, DronePayloads.DroneInfo d, int mx, int my) {
        List<Component> lines = new ArrayList<>();
        var type = DroneType.byId(d.type());
        lines.add(type == null ? Component.literal("#" + d.number()) : type.numberedName(d.number()));
        lines.add(Component.translatable("screen.drones.select.coords",
                (int) Math.floor(d.pos().x), (int) Math.floor(d.pos().y), (int) Math.floor(d.pos().z)));
        int pct = d.hasBattery() ? DroneBattery.percent(d.charge()) : 0;
        Component bat = d.hasBattery() ? Component.literal(pct + "%")
                : Component.translatable("screen.drones.select.no_battery");
        lines.add(Component.translatable("screen.drones.select.battery", bat));
        lines.add(Component.translatable("screen.drones.select.state", statusText(d)));
        if (!d.sameDimension()) {
            lines.add(Component.translatable("screen.drones.select.other_dimension", d.dimension()));
        }
        // Assembly details: why the drone cannot join, and the distance
        // to it. The last line mirrors the click's effect.
        int swarmLines = lines.size();
        int swarmCol = GREEN;
        // The candidate is found by the drone's position in the list, matching the tile index used
        // elsewhere.
        DronePayloads.SwarmCandidate c = swarm == null ? null : candidate(list.drones().indexOf(d));
        if (c != null) {
            SwarmCoordinator.JoinCheck join = joinCheck(list.drones().indexOf(d));
            // Distance is left out for the leader and for drones in another dimension.
            if (join != SwarmCoordinator.JoinCheck.LEADER && d.sameDimension()) {
                lines.add(Component.translatable("screen.drones.swarm.distance", c.distance()));
            }
            switch (join) {
                case OK -> {
                    lines.add(Component.translatable(picked.contains(d.id())
                            ? "screen.drones.swarm.click_remove" : "screen.drones.swarm.click_add"));
                    swarmCol = CYAN;
                }
                case LEADER -> {
                    lines.add(Component.translatable("screen.drones.swarm.leading"));
                    swarmCol = CYAN;
                }
                default -> {
                    lines.add(Component.translatable(join.translationKey(), 96));
                    swarmCol = RED;
                }
            }
        }

        int w = 0;
        for (Component t : lines) {
            w = Math.max(w, font.width(t));
        }
        // The tooltip sits right of the cursor at 11 px per line plus 6 px padding; it flips left
        // if it would cross the right edge and is pushed up if it would pass the bottom.
        int x = mx + 12;
        int y = my - 4;
        int h = lines.size() * 11 + 6;
        if (x + w + 10 > width) {
            x = mx - w - 18;
        }
        if (y + h > height) {
            y = height - h - 2;
        }
        // Float the tooltip above the models so it stays readable.
        ctx.nextStratum();
        // Border colour shows link state in select mode and the swarm verdict in swarm mode.
        ctx.fill(x - 1, y - 1, x + w + 9, y + h + 1, swarm == null
                ? (d.linkable() ? CYAN : RED) : swarmCol);
        ctx.fill(x, y, x + w + 8, y + h, 0xF0050A08);
        for (int i = 0; i < lines.size(); i++) {
            int col = i == 0 ? 0xFFFFFFFF : GREEN;
            // Index 2 is the battery line, since name, coordinates and battery are always the
            // first three lines.
            if (i == 2 && (pct == 0 || !d.hasBattery())) {
                col = RED;
            } else if (i == 2 && pct <= 20) {
                col = AMBER;
            } else if (i == lines.size() - 1 && c != null && i >= swarmLines) {
                col = swarmCol;
            }
            ctx.text(font, lines.get(i), x + 4, y + 4 + i * 11, col, false);
        }
    }

    private Component statusText(DronePayloads.DroneInfo d) {
        var status = DroneStatus.byId(d.status());
        var task = DroneTask.byId(d.task());
        Component s = Component.translatable("drone_status.drones."
                + status.name().toLowerCase(java.util.Locale.ROOT));
        // The task is appended only while flying with a non-idle task, joined by a middle dot.
        if (status == DroneStatus.FLYING && task != DroneTask.IDLE) {
            return Component.empty().append(s).append(" \u00b7 ")
                    .append(Component.translatable("drone_task.drones."
                            + task.name().toLowerCase(java.util.Locale.ROOT)));
        }
        return s;
    }

    private static String statusGlyph(DronePayloads.DroneInfo d) {
        var status = DroneStatus.byId(d.status());
        // The switch has no default, so adding a DroneStatus constant needs a case here.
        return switch (status) {
            case FLYING -> DroneTask.byId(d.task()) == DroneTask.SENTRY ? "SEN" : "AIR";
            case LANDED -> "GND";
            case DOCKED -> "DCK";
            case SUNK -> "H2O";
            case DEPLETED -> "0%";
        };
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button() == 1 ? 0 : -1;
        int clicked = -1;
        // Hit-testing uses the event position rather than the stored hover, so a click before any
        // render still finds its tile.
        for (int i = 0; i < squares.size(); i++) {
            int[] sq = squares.get(i);
            if (mouseX >= sq[0] && mouseX < sq[0] + sq[2] && mouseY >= sq[1] && mouseY < sq[1] + sq[2]) {
                clicked = i;
            }
        }
        if (swarm != null && button == 0) {
            // A click that swarmClick does not consume falls through to the base screen.
            return swarmClick(clicked, mouseX, mouseY)
                    || super.mouseClicked(event, doubleClick);
        }
        if (button == 0 && clicked >= 0 && clicked < list.drones().size()) {
            hovered = clicked;
            DronePayloads.DroneInfo d = list.drones().get(clicked);
            if (d.linkable()) {
                RemoteSounds.play(ModSounds.REMOTE_SELECT, 0.6F, 1.0F);
                ClientNet.send(new DronePayloads.SelectDrone(d.id()));
                onClose();
            } else {
                // hovered was just set to the clicked tile, so the blink lands on it.
                errorIndex = hovered;
                errorFlash = 16;
                RemoteSounds.play(ModSounds.REMOTE_ERROR, 0.6F, 1.0F);
            }
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /** Assembly-mode clicks: grid picks and the formation buttons. */
    private boolean swarmClick(int clicked, double mx, double my) {
        // Buttons are checked before tiles; with no eligible picks the form button only plays the
        // error sound and the screen stays open.
        if (inside(formButton, mx, my)) {
            java.util.List<java.util.UUID> joining = joiningPicks();
            if (joining.isEmpty()) {
                sound(ModSounds.REMOTE_ERROR, 1.0F);
                return true;
            }
            sound(ModSounds.REMOTE_SELECT, 1.0F);
            ClientNet.send(new DronePayloads.SwarmSelect(joining));
            onClose();
            return true;
        }
        // Disband is live only while a formation is active and sends an empty selection.
        if (swarm != null && swarm.active() && inside(disbandButton, mx, my)) {
            sound(ModSounds.REMOTE_SELECT, 0.8F);
            ClientNet.send(new DronePayloads.SwarmSelect(java.util.List.of()));
            onClose();
            return true;
        }
        if (clicked >= 0 && clicked < list.drones().size()) {
            hovered = clicked;
            java.util.UUID id = list.drones().get(clicked).id();
            if (joinCheck(clicked) == SwarmCoordinator.JoinCheck.OK) {
                // Set.add returns false for an existing pick, so a second click removes it; adds
                // sound higher than removals.
                boolean add = picked.add(id);
                if (!add) {
                    picked.remove(id);
                }
                sound(ModSounds.REMOTE_SELECT, add ? 1.25F : 0.85F);
            } else {
                errorIndex = clicked;
                errorFlash = 16;
                sound(ModSounds.REMOTE_ERROR, 1.0F);
            }
            return true;
        }
        return false;
    }

    private void drawSwarmButtons(GuiGraphicsExtractor ctx, int x0, int y1) {
        // The label count adds one for the leader, and the form button is enabled only when at
        // least one pick can join.
        int n = joiningPicks().size();
        Component form = Component.translatable(swarm != null && swarm.active()
                ? "screen.drones.swarm.update" : "screen.drones.swarm.form", n + 1);
        Component disband = Component.translatable("screen.drones.swarm.disband");
        boolean showDisband = swarm != null && swarm.active();
        int h = 14;
        int gap = 8;
        int y = y1 - 21;
        int fw = font.width(form) + 14;
        int dw = showDisband ? font.width(disband) + 14 : 0;
        int total = fw + (showDisband ? gap + dw : 0);
        // Both buttons are centred as a group; form 60 px and disband 50 px give 118 px, starting
        // 81 px in on a 280 px panel. Bounds are rebuilt here every frame, so clicks always test
        // what was last drawn.
        int x = x0 + (panelSize - total) / 2;
        set(formButton, x, y, fw, h);
        button(ctx, formButton, form, n > 0 ? GREEN : GREEN_DIM, n > 0);
        if (showDisband) {
            set(disbandButton, x + fw + gap, y, dw, h);
            button(ctx, disbandButton, disband, AMBER, true);
        } else {
            set(disbandButton, 0, 0, 0, 0);
        }
    }

    private void button(GuiGraphicsExtractor ctx, int[] b, Component label, int col, boolean enabled) {
        // Disabled buttons never show hover and draw their border and label in fixed dim colours.
        boolean hover = enabled && inside(b, mouseXi, mouseYi);
        ctx.fill(b[0] - 1, b[1] - 1, b[0] + b[2] + 1, b[1] + b[3] + 1,
                enabled ? col : 0xFF2A3A32);
        ctx.fill(b[0], b[1], b[0] + b[2], b[1] + b[3], hover ? 0xFF16382A : 0xFF08130E);
        ctx.text(font, label, b[0] + b[2] / 2 - font.width(label) / 2, b[1] + 3,
                enabled ? col : 0xFF3A5A48, false);
    }

    private static void set(int[] b, int x, int y, int w, int h) {
        b[0] = x;
        b[1] = y;
        b[2] = w;
        b[3] = h;
    }

    private static boolean inside(int[] b, double x, double y) {
        // A zero width means the button is hidden, so nothing inside it is hit.
        return b[2] > 0 && x >= b[0] && x < b[0] + b[2] && y >= b[1] && y < b[1] + b[3];
    }

    private void sound(SoundEvent event, float pitch) {
        RemoteSounds.play(event, 0.6F, pitch);
    }

    private static void circle(GuiGraphicsExtractor ctx, int cx, int cy, int r, int color) {
        // At least 24 dots, otherwise three per pixel of radius: r = 80 gives 240 dots.
        int steps = Math.max(24, r * 3);
        for (int i = 0; i < steps; i++) {
            double a = 2 * Math.PI * i / steps;
            int x = cx + (int) Math.round(Math.cos(a) * r);
            int y = cy + (int) Math.round(Math.sin(a) * r);
            ctx.fill(x, y, x + 1, y + 1, color);
        }
    }

    private static void line(GuiGraphicsExtractor ctx, int x0, int y0, int x1, int y1, int color) {
        // Steps along the longer axis with integer interpolation; max(1, steps) keeps a
        // zero-length line from dividing by zero and draws its single pixel.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= steps; i++) {
            int x = x0 + (x1 - x0) * i / Math.max(1, steps);
            int y = y0 + (y1 - y0) * i / Math.max(1, steps);
            ctx.fill(x, y, x + 1, y + 1, color);
        }
    }
}
