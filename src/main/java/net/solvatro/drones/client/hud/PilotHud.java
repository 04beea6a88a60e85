/*
 * Draws the full-screen piloting overlay for the drone that PilotClient currently reports, or an
 * animated LINKING screen while there is none. render is the single entry point and runs each
 * panel in a fixed order, so later panels paint over earlier ones. Noise and blinking are keyed to
 * the level's game time rather than frame time, which makes them stable within a tick. Static
 * fields keep a smoothed battery-drain estimate between frames, and the battery panel uses it to
 * show the time remaining. World points such as the weapon's impact point and a locked target are
 * turned into screen pixels by project.
 */
package net.solvatro.drones.client.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.solvatro.drones.client.pilot.NightVision;
import net.solvatro.drones.client.pilot.PilotClient;
import net.solvatro.drones.client.remote.RemoteAnimator;
import net.solvatro.drones.drone.AbstractDroneEntity;
import net.solvatro.drones.drone.DroneButton;
import net.solvatro.drones.drone.DroneStatus;
import net.solvatro.drones.drone.battery.DroneBattery;
import net.solvatro.drones.drone.swarm.SwarmCoordinator;
import net.solvatro.drones.gun.GunDroneEntity;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * The pilot plate: the whole piloting screen.
 * <ul>
 *   <li>corner brackets + a live-feed strip + interference noise that grows as
 *       hull integrity falls;</li>
 *   <li>the reticle, projected to the weapon's impact point in third person,
 *       the corner marks showing while the trigger is held;</li>
 *   <li>a <b>lock bracket</b> around the auto-target;</li>
 *   <li>top-left flight deck (name, mode, speed, altitude above ground,
 *       compass heading, position, hull, target filter);</li>
 *   <li>top-right battery (big percent gauge, draw-rate based time remaining,
 *       signal bars) and pilot vitals;</li>
 *   <li>bottom-right ammunition panel with rendered cartridges, count,
 *       low-ammunition blink and the re-arming notice;</li>
 *   <li>bottom-centre button palette + input hint;</li>
 *   <li>a notices feed;</li>
 *   <li>and the LINKING test pattern while no drone is known.</li>
 * </ul>
 */
public final class PilotHud {
    private static final int GREEN = 0xFF7CFFB2;
    private static final int GREEN_DIM = 0xD07CFFB2;
    private static final int BACKING = 0x66050A08;
    private static final int AMBER = 0xFFFFC23D;
    private static final int RED = 0xFFFF4A3D;
    private static final int CYAN = 0xFF7CF4FF;
    private static final int WHITE = 0xFFF2F5F7;

    /**
     * Charge seen at the previous sample; -1 until a drone has been sampled.
     */
    private static int lastCharge = -1;
    /**
     * Entity id of the drone the drain estimate belongs to; -1 never matches a real id, so the
     * first drone always resets the estimate.
     */
    private static int sampledDrone = -1;
    /**
     * Smoothed charge units lost per game tick, kept across frames and read by renderTopRight.
     */
    private static double drainPerTick;
    /**
     * Game tick of the last sample, so the estimate updates at most once per tick however many
     * frames are drawn.
     */
    private static long lastSample;

    private PilotHud() {}

    /**
     * Runs once per frame. partialTick is only passed on to interpolated positions and views;
     * every blink and noise pattern uses whole game ticks from now.
     */
    public static void render(GuiGraphicsExtractor g, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        int w = g.guiWidth();
        int h = g.guiHeight();
        AbstractDroneEntity drone = PilotClient.getDrone();
        // With no level loaded, now is 0, which freezes every blink and noise pattern.
        long now = mc.level == null ? 0 : mc.level.getGameTime();

        if (drone == null) {
            renderLinking(g, font, w, h, now);
            return;
        }

        // Must run before renderTopRight, which reads drainPerTick for the flight-time estimate.
        sampleBattery(drone, now);
        renderFrame(g, w, h, now, drone);
        renderReticle(g, w, h, drone, mc, partialTick);
        renderLock(g, font, w, h, drone, mc, partialTick);
        renderTopLeft(g, font, drone, mc, partialTick);
        renderNotices(g, font, w, h, now);
        renderTopRight(g, font, w, drone, mc);
        // The ammunition panel exists only for gun drones; other drone types leave the
        // bottom-right corner empty.
        if (drone instanceof GunDroneEntity gun) renderAmmo(g, font, w, h, gun, now);
        renderBottomCenter(g, font, w, h);
        renderWarnings(g, font, w, h, drone, mc, now);
    }

    // region — linking / connecting

    private static void renderLinking(GuiGraphicsExtractor g, Font font, int w, int h, long now) {
        g.fill(0, 0, w, h, 0xF0050807);
        // The seed depends only on the game tick, so all frames drawn within one tick show the
        // same 260 specks, and the pattern changes once per tick.
        Random rng = new Random(now * 31L);
        for (int i = 0; i < 260; i++) {
            int x = rng.nextInt(w), y = rng.nextInt(h);
            int c = 40 + rng.nextInt(80);
            g.fill(x, y, x + 2, y + 1, 0xFF000000 | c << 16 | c << 8 | c);
        }
        // Cycles through 0 to 3 dots, advancing every 5 ticks, so a full cycle takes 20 ticks.
        String dots = ".".repeat((int) ((now / 5) % 4));
        drawCentered(g, font, Component.translatable("hud.drones.linking").getString() + dots,
                w / 2, h / 2 - 4, GREEN, 2f);
    }

    // endregion

    // region — frame / brackets / interference

    private static void renderFrame(GuiGraphicsExtractor g, int w, int h, long now, AbstractDroneEntity drone) {
        // scanlines + corner brackets
        for (int y = 0; y < h; y += 3) g.fill(0, y, w, y + 1, 0x0C000000);
        // Each corner bracket is two 1-pixel strokes, 22 pixels long, inset 14 pixels from the
        // screen edge. The same inset m is used for the REC and LIVE row below.
        int m = 14, len = 22, c = GREEN_DIM;
        g.fill(m, m, m + len, m + 1, c);
        g.fill(m, m, m + 1, m + len, c);
        g.fill(w - m - len, m, w - m, m + 1, c);
        g.fill(w - m - 1, m, w - m, m + len, c);
        g.fill(m, h - m - 1, m + len, h - m, c);
        g.fill(m, h - m - len, m + 1, h - m, c);
        g.fill(w - m - len, h - m - 1, w - m, h - m, c);
        g.fill(w - m - 1, h - m - len, w - m, h - m, c);
        // blinking REC mark + LIVE tag
        if ((now / 10) % 2 == 0) g.fill(w / 2 - 34, m + 2, w / 2 - 30, m + 6, RED);
        Font font = Minecraft.getInstance().font;
        g.text(font, "LIVE", w / 2 - 26, m + 1, WHITE, false);
        // The active night-vision label takes priority. The key hint appears only when it is off
        // and NightVision.suggest() is true.
        if (NightVision.isShowing()) {
            g.text(font, Component.translatable("hud.drones.night_vision").getString(), w / 2 + 6, m + 1, GREEN, false);
        } else if (NightVision.suggest()) {
            String hint = Component.translatable("hud.drones.night_vision_hint",
                    NightVision.KEY.getTranslatedKeyMessage()).getString();
            g.text(font, hint, w / 2 - font.width(hint) / 2, m + 13, 0x99FFFFFF, false);
        }
        // interference when hurt
        float hp = drone.getHealth() / drone.getMaxHealth();
        // Noise starts below half hull and scales linearly. For example, hp 0.25 gives (0.5 −
        // 0.25) × 400 = 100 specks, and hp 0 gives 200.
        if (hp < 0.5f) {
            // The seed differs from the linking screen's multiplier, so the two patterns are not
            // identical on the same tick.
            Random rng = new Random(now * 17L);
            int n = (int) ((0.5f - hp) * 400f);
            for (int i = 0; i < n; i++) {
                int x = rng.nextInt(w), y = rng.nextInt(h);
                g.fill(x, y, x + 1 + rng.nextInt(3), y + 1, 0x55FFFFFF);
            }
        }
    }

    // endregion

    // region — projected reticle + lock bracket

    private static void renderReticle(GuiGraphicsExtractor g, int w, int h, AbstractDroneEntity drone,
                                      Minecraft mc, float pt) {
        // In first person the reticle stays at screen centre. It turns red when the game's own
        // crosshair hit is an entity.
        int cx = w / 2, cy = h / 2;
        boolean onTarget = mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.ENTITY;

        // In third person show the projected impact point so the player
        // can see where the weapon is going to land.
        if (!mc.options.getCameraType().isFirstPerson() && mc.level != null) {
            Vec3 from = drone.getMuzzlePos();
            // The ray runs along the drone's interpolated view from its muzzle. Its length is the
            // weapon range, but never less than 16 blocks, so a short-range weapon still gets a
            // visible aim point.
            Vec3 to = from.add(drone.getViewVector(pt).scale(Math.max(16.0, drone.getWeaponRange())));
            // Blocks end the ray at their collision shapes, and fluids are ignored, so aiming
            // through water still reaches what lies beyond it.
            HitResult block = mc.level.clip(new ClipContext(from, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, drone));
            if (block.getType() != HitResult.Type.MISS) to = block.getLocation();
            // The entity search uses the drone's box stretched along the ray and grown by 1. It
            // accepts only pickable non-spectators, and only those within the ray's length, capped
            // by the block hit.
            EntityHitResult hit = ProjectileUtil.getEntityHitResult(drone, from, to,
                    drone.getBoundingBox().expandTowards(to.subtract(from)).inflate(1.0),
                    e -> !e.isSpectator() && e.isPickable(), from.distanceToSqr(to));
            int[] p = project(mc, hit != null ? hit.getLocation() : to, w, h, pt);
            // If the aim point is behind the camera, no reticle is drawn at all this frame.
            if (p == null) return;
            cx = p[0]; cy = p[1]; onTarget = hit != null;
        }

        // Red means the projected ray, or the first-person crosshair, is on an entity.
        int c = onTarget ? RED : GREEN;
        // standard crosshair + drop ladder marks
        g.fill(cx - 9, cy, cx - 3, cy + 1, c);
        g.fill(cx + 4, cy, cx + 10, cy + 1, c);
        g.fill(cx, cy - 9, cx + 1, cy - 3, c);
        g.fill(cx, cy + 4, cx + 1, cy + 10, c);
        g.fill(cx, cy, cx + 1, cy + 1, c);
        // Three short drop marks below the crosshair, at cy+17, cy+22 and cy+27.
        for (int i = 1; i <= 3; i++) g.fill(cx - 2, cy + 12 + i * 5, cx + 3, cy + 13 + i * 5, GREEN_DIM);
        // firing flash box
        if (PilotClient.isTriggerHeld()) {
            g.fill(cx - 14, cy - 14, cx - 11, cy - 13, AMBER);
            g.fill(cx + 12, cy - 14, cx + 15, cy - 13, AMBER);
            g.fill(cx - 14, cy + 14, cx - 11, cy + 15, AMBER);
            g.fill(cx + 12, cy + 14, cx + 15, cy + 15, AMBER);
        }
    }

    private static void renderLock(GuiGraphicsExtractor g, Font font, int w, int h, AbstractDroneEntity drone,
                                   Minecraft mc, float pt) {
        // The bracket appears only while auto-target is on and a target id is set. The entity must
        // also be loaded on this client.
        if (!drone.isAutoTargetEnabled() || drone.getTargetId() < 0 || mc.level == null) return;
        Entity t = mc.level.getEntity(drone.getTargetId());
        if (t == null) return;
        // The bracket is centred on the target's mid-height at its interpolated position.
        Vec3 c = t.getPosition(pt).add(0, t.getBbHeight() / 2, 0);
        int[] p = project(mc, c, w, h, pt);
        if (p == null) return;
        double dist = drone.position().distanceTo(t.position());
        // The bracket scales with apparent size. A 1.8-high mob at 20 blocks gives 1.8 × 260 / 20
        // = 23.4, so 23 pixels. Distances under 2 count as 2, and the result is clamped to 8–60
        // pixels.
        int size = (int) Mth.clamp(t.getBbHeight() * 260f / Math.max(2.0, dist), 8, 60);
        int x0 = p[0] - size, x1 = p[0] + size, y0 = p[1] - size, y1 = p[1] + size;
        // Each corner stroke is a third of the half-size, at least 4 pixels. For the 23-pixel
        // example that is 7.
        int l = Math.max(4, size / 3);
        // Amber while a target is only tracked, red once PilotClient reports a lock.
        int col = PilotClient.isLockedOn() ? RED : AMBER;
        g.fill(x0, y0, x0 + l, y0 + 1, col); g.fill(x0, y0, x0 + 1, y0 + l, col);
        g.fill(x1 - l, y0, x1, y0 + 1, col); g.fill(x1 - 1, y0, x1, y0 + l, col);
        g.fill(x0, y1 - 1, x0 + l, y1, col); g.fill(x0, y1 - l, x0 + 1, y1, col);
        g.fill(x1 - l, y1 - 1, x1, y1, col); g.fill(x1 - 1, y1 - l, x1, y1, col);
        String label = Component.translatable("hud.drones.lock").getString() + "  " + (int) dist + "m";
        g.text(font, label, x0, y0 - 10, col, true);
        g.text(font, t.getName(), x0, y1 + 3, col, true);
    }

    // endregion

    // region — flight deck

    private static void renderTopLeft(GuiGraphicsExtractor g, Font font, AbstractDroneEntity drone,
                                      Minecraft mc, float pt) {
        int x = 22, y = 22;
        // The backing is 10 pixels taller for armed drones, which matches the extra TGT row drawn
        // at y+50.
        g.fill(x - 4, y - 4, x + 150, y + (drone.hasWeapon() ? 88 : 78), BACKING);
        g.text(font, drone.getName(), x, y, WHITE, true);
        y += 12;
        StringBuilder mode = new StringBuilder();
        drone.getTask();
        // Mode precedence is docked, then landed, then autopilot, and manual otherwise.
        if (drone.getStatus() == DroneStatus.DOCKED) mode.append(Component.translatable("hud.drones.mode.docked").getString());
        else if (drone.getStatus() == DroneStatus.LANDED) mode.append(Component.translatable("hud.drones.mode.landed").getString());
        else if (drone.isUnderAutopilot()) mode.append(Component.translatable("hud.drones.mode.autopilot").getString());
        else mode.append(Component.translatable("hud.drones.mode.manual").getString());
        g.text(font, "[" + mode + "]", x, y, CYAN, true);
        // Extra tags are chained to the right, each placed after the previous tag's measured width
        // plus 4 pixels.
        int mx = x + font.width("[" + mode + "]") + 4;
        if (drone.isAutoTargetEnabled()) {
            String s = "[" + Component.translatable("hud.drones.mode.auto_target").getString() + "]";
            g.text(font, s, mx, y, PilotClient.isLockedOn() ? RED : AMBER, true);
            mx += font.width(s) + 4;
        }
        if (PilotClient.getSwarmMembers() > 0) {
            // The tactic index from PilotClient is clamped into the enum's range, so an
            // out-of-range value shows the first or last tactic instead of throwing.
            SwarmCoordinator.Tactic tactic = SwarmCoordinator.Tactic.values()[
                    Mth.clamp(PilotClient.getSwarmTactic(), 0, SwarmCoordinator.Tactic.values().length - 1)];
            String s = "[" + Component.translatable("hud.drones.mode.swarm", PilotClient.getSwarmMembers()).getString()
                    + " · " + Component.translatable(tactic.translationKey()).getString() + "]";
            g.text(font, s, mx, y, GREEN, true);
        }
        y += 14;

        drone.getDeltaMovement();
        // Speed is the displacement since the previous tick times 20 ticks per second, shown as
        // m/s. Moving 0.5 blocks in a tick shows 10.0.
        double speed = new Vec3(drone.getX() - drone.xo, drone.getY() - drone.yo, drone.getZ() - drone.zo).length() * 20;
        // The ground is the MOTION_BLOCKING heightmap top of the drone's column. Altitude is
        // clamped at 0, so being under an overhang reads 0.0 rather than negative.
        int ground = mc.level == null ? 0 : mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING, drone.getBlockX(), drone.getBlockZ());
        double agl = Math.max(0, drone.getY() - ground);
        // Mth.wrapDegrees yields −180 to 180, so heading ends up between 0 and 360.
        float heading = Mth.wrapDegrees(drone.getYRot()) + 180; // 0=N
        line(g, font, x, y, "SPD", String.format("%4.1f m/s", speed), GREEN);
        line(g, font, x, y + 10, "ALT", String.format("%4.1f m AGL", agl), GREEN);
        line(g, font, x, y + 20, "HDG", String.format("%03d° %s", (int) heading, compass(heading)), GREEN);
        line(g, font, x, y + 30, "POS", drone.getBlockX() + " " + drone.getBlockY() + " " + drone.getBlockZ(), GREEN_DIM);
        float hp = drone.getHealth() / drone.getMaxHealth();
        // Hull is green above 50%, amber above 25%, and red below that. The percentage is
        // truncated, so 0.999 shows 99%.
        line(g, font, x, y + 40, "HULL", (int) (hp * 100) + "%",
                hp > 0.5f ? GREEN : hp > 0.25f ? AMBER : RED);
        if (drone.hasWeapon()) {
            boolean all = drone.targetsPassives();
            line(g, font, x, y + 50, "TGT",
                    Component.translatable(all ? "hud.drones.targets.all" : "hud.drones.targets.hostile").getString(),
                    all ? AMBER : GREEN);
        }
    }

    // endregion

    // region — notices feed

    private static void renderNotices(GuiGraphicsExtractor g, Font font, int w, int h, long now) {
        // Copied into a local list before use, so later steps do not touch what PilotClient
        // returns.
        List<PilotClient.Notice> shown = new ArrayList<>(PilotClient.notices(now));
        if (shown.isEmpty()) return;
        float scale = 0.75f;
        int x = 22;
        // The wrap width is in unscaled font units. At w = 480: min(144 − 22, 220) = 122, and 122
        // / 0.75 gives 162.
        int maxWidth = (int) (Math.min(w * 0.3f - x, 220) / scale);
        // Collect lines bottom-up: last notice first, at most two lines each.
        List<Object[]> lines = new ArrayList<>();
        // Lines are stacked upward from the bottom. The newest notice goes first, and each
        // notice's lines are added in reverse, so its first line ends up above its second.
        // Anything past two wrapped lines is dropped.
        for (int k = shown.size() - 1; k >= 0; k--) {
            PilotClient.Notice n = shown.get(k);
            List<FormattedCharSequence> wrapped =
                    font.split(n.message(), maxWidth);
            int count = Math.min(2, wrapped.size());
            for (int l = count - 1; l >= 0; l--) lines.add(new Object[]{wrapped.get(l), n});
        }
        // The starting y is in screen pixels, one scaled line above the 24-pixel bottom margin.
        float y = h - 24 - 10f * scale;
        g.pose().pushMatrix();
        // Inside the scaled pose, every coordinate is divided by scale so text lands at the
        // intended screen pixels.
        g.pose().scale(scale, scale);
        for (Object[] line : lines) {
            FormattedCharSequence text = (FormattedCharSequence) line[0];
            PilotClient.Notice n = (PilotClient.Notice) line[1];
            // fade over the last second of the 6s lifetime
            float fade = Mth.clamp((PilotClient.NOTICE_TICKS - (now - n.time())) / 20f, 0f, 1f);
            int base = n.level() == 2 ? RED : n.level() == 1 ? AMBER : CYAN;
            int tx = (int) (x / scale), ty = (int) (y / scale);
            g.fill(tx - 3, ty - 2, tx + font.width(text) + 3, ty + 9,
                    (int) (0x66 * fade) << 24 | 0x0050A08);
            // The text alpha never falls below 0x08, while the backing's alpha can reach 0.
            g.text(font, text, tx, ty, Math.max(0x08, (int) (0xFF * fade)) << 24 | (base & 0xFFFFFF), true);
            y -= 10f * scale;
        }
        g.pose().popMatrix();
    }

    // endregion

    // region — battery / vitals

    private static void renderTopRight(GuiGraphicsExtractor g, Font font, int w, AbstractDroneEntity drone, Minecraft mc) {
        int charge = drone.getCharge();
        // A drone without a battery shows 0%, which also makes the gauge empty and red.
        int pct = drone.hasBattery() ? DroneBattery.percent(charge) : 0;
        int col = pct > 40 ? GREEN : pct > 20 ? AMBER : RED;
        String big = pct + "%";
        int x = w - 22;
        g.fill(x - 104, 16, x + 4, 90, BACKING);
        drawRight(g, font, big, x, 20, col, 2f);
        // gauge
        int bw = 70, bx = x - bw, by = 40;
        g.fill(bx - 1, by - 1, bx + bw + 1, by + 7, 0xAA000000);
        // The filled width is proportional to the percentage. At 55%, 70 × 0.55 = 38.5, so 38
        // pixels. The following fill draws the small terminal nub to the gauge's right.
        g.fill(bx, by, bx + (int) (bw * pct / 100f), by + 6, col);
        g.fill(bx + bw + 1, by + 1, bx + bw + 3, by + 5, 0xAA000000);
        // rate-based time remaining
        String remaining = drainPerTick > 0.05 && drone.getStatus() == DroneStatus.FLYING
                ? formatTime((int) (charge / drainPerTick / 20.0)) : "--:--";
        // Time left is charge ÷ drainPerTick ÷ 20 seconds. Charge 6000 at 0.5 per tick gives 600
        // s, shown as "10:00". It shows "--:--" unless the drone is flying and the drain exceeds
        // 0.05 per tick.
        drawRight(g, font, Component.translatable("hud.drones.flight_time", remaining).getString(),
                x, 50, GREEN_DIM, 1f);
        // signal / vitals
        if (mc.player != null) {
            double dist = mc.player.distanceTo(drone);
            // Signal strength is based on the pilot's distance: 4 bars under 100 blocks, 3 under
            // 300, 2 under 800, and 1 beyond that.
            int bars = dist < 100 ? 4 : dist < 300 ? 3 : dist < 800 ? 2 : 1;
            for (int i = 0; i < 4; i++) {
                int hgt = 3 + i * 2;
                g.fill(x - 30 + i * 4, 72 - hgt, x - 27 + i * 4, 72, i < bars ? GREEN : 0x55FFFFFF);
            }
            drawRight(g, font, (int) dist + "m", x - 34, 64, GREEN_DIM, 1f);
            // The pilot line turns red at half health or below.
            float php = mc.player.getHealth() / mc.player.getMaxHealth();
            drawRight(g, font, Component.translatable("hud.drones.pilot",
                    (int) Math.ceil(mc.player.getHealth())).getString(), x, 78, php > 0.5f ? GREEN_DIM : RED, 1f);
        }
    }

    // endregion

    // region — ammunition ledger

    /** Bottom-right panel: rendered NATO cartridges, plain count, low warning, re-arm notice. */
    private static void renderAmmo(GuiGraphicsExtractor g, Font font, int w, int h, GunDroneEntity gun, long now) {
        int ammo = gun.getAmmo();
        int cap = GunDroneEntity.AMMO_CAPACITY;
        // frac drives the colour, the blink and the cartridge count. The colour is white above
        // 20%, amber above 5%, and red at 5% or below.
        float frac = (float) ammo / cap;
        int col = frac > 0.20f ? WHITE : frac > 0.05f ? AMBER : RED;
        // At 5% or less, the count is hidden on alternate 6-tick periods, giving a 12-tick blink.
        boolean blink = frac <= 0.05f && (now / 6) % 2 == 0;

        int right = w - 22, bottom = h - 22;
        int panelW = 118, panelH = 56;
        int x0 = right - panelW, y0 = bottom - panelH;
        g.fill(x0, y0, right, bottom, 0x8C0A0F0C);
        g.fill(x0, y0, right, y0 + 1, 0x66FFFFFF);
        g.fill(x0, y0, x0 + 1, bottom, 0x66FFFFFF);
        g.fill(x0, bottom - 1, right, bottom, 0x99000000);
        g.fill(right - 1, y0, right, bottom, 0x99000000);
        // The left accent stripe is green whenever the ammo colour would be white, and amber or
        // red otherwise.
        g.fill(x0 + 3, y0 + 3, x0 + 5, bottom - 3, frac > 0.20f ? GREEN : col);

        // A missing belt takes precedence over an empty one. The no-ammo text is drawn smaller so
        // it fits the space used by the big number.
        String count = !gun.hasBelt() ? Component.translatable("hud.drones.no_belt").getString()
                : ammo == 0 ? Component.translatable("hud.drones.no_ammo").getString()
                : String.valueOf(ammo);
        g.text(font, "5.56×45 NATO", x0 + 9, y0 + 5, GREEN_DIM, false);

        if (!blink) drawRight(g, font, count, right - 30, y0 + 16, col, ammo == 0 ? 1.4f : 2.2f);
        g.text(font, "/" + cap, right - 27, y0 + 25, GREEN_DIM, false);

        // One cartridge per 5% of capacity, rounded up so any ammo shows at least one.
        int rounds = (int) Math.ceil(frac * 20f);
        // Twenty slots are drawn. With frac 0.33, ceil(6.6) = 7 are drawn live and the rest faded.
        for (int i = 0; i < 20; i++) {
            int cx = x0 + 9 + i * 6, cy = bottom - 16;
            boolean live = i < rounds;
            g.fill(cx, cy, cx + 4, cy + 9, live ? 0xFFC39A45 : 0x44C39A45);
            g.fill(cx + 1, cy - 3, cx + 3, cy, live ? 0xFFB06A3B : 0x33B06A3B);
            g.fill(cx + 1, cy - 4, cx + 3, cy - 3, live ? 0xFF3FBF5F : 0x223FBF5F);
            g.fill(cx - 1, cy + 3, cx + 5, cy + 5, live ? 0xFF3A3B38 : 0x443A3B38);
        }

        // The re-arming notice sits just above the panel, right-aligned with it.
        if (gun.hasDroneFlag(AbstractDroneEntity.FLAG_REARMING))
            drawRight(g, font, Component.translatable("hud.drones.rearming").getString(), right, y0 - 10, CYAN, 1f);
    }

    // endregion

    // region — palette + warnings

    private static void renderBottomCenter(GuiGraphicsExtractor g, Font font, int w, int h) {
        // The selected palette entry is looked up from the id PilotClient holds.
        DroneButton b = DroneButton.byId(PilotClient.getSelectedButton());
        String label = "◂ " + Component.translatable(b.translationKey()).getString() + " ▸";
        // The palette row sits at 60% of the screen height. renderWarnings places its contextual
        // hints relative to the same height.
        int y = (int) (h * 0.6f);
        int tw = font.width(label);
        // The backing colour changes while RemoteAnimator reports a press, giving visual feedback
        // for the button.
        g.fill(w / 2 - tw / 2 - 5, y - 3, w / 2 + tw / 2 + 5, y + 10,
                RemoteAnimator.isPressing() ? 0x993FB4FF : 0x66000000);
        g.text(font, label, w / 2 - tw / 2, y, CYAN, true);
        // The input hint appears while the link age is under 200.
        if (PilotClient.getLinkAge() < 200) { // only shown shortly after linking
            String hint = Component.translatable("hud.drones.hint").getString();
            g.text(font, hint, w / 2 - font.width(hint) / 2, y + 13, 0x99FFFFFF, false);
        }
    }

    private static void renderWarnings(GuiGraphicsExtractor g, Font font, int w, int h, AbstractDroneEntity drone, Minecraft mc, long now) {
        // y is a running cursor. Each warning shown pushes the next one down, so simultaneous
        // warnings stack instead of overlapping.
        int y = h / 2 - 50;
        // All warnings flash together, on for 8 ticks and off for 8.
        boolean flash = (now / 8) % 2 == 0;
        // An autopilot banner replaces the low-battery warning. Only one of the two is ever shown.
        if (drone.isUnderAutopilot() && drone.getStatus() == DroneStatus.FLYING) {
            String key = switch (drone.getTask()) {
                case RETURN_HOME -> "hud.drones.autopilot_home";
                case LAND -> "hud.drones.autopilot_land";
                // Any other task reads as docking. The low-battery flag decides whether that was
                // forced by low charge or ordered by the pilot.
                default -> drone.hasDroneFlag(AbstractDroneEntity.FLAG_LOW_BATTERY) ? "hud.drones.autopilot_dock" : "hud.drones.autopilot_dock_cmd";
            };
            if (flash) drawCentered(g, font, Component.translatable(key).getString(), w / 2, y, AMBER, 1.3f);
            drawCentered(g, font, Component.translatable("hud.drones.autopilot_cancel").getString(), w / 2, y + 14, WHITE, 1f);
            y += 30;
        } else if (drone.getChargeFraction() < 0.15f && drone.hasBattery() && flash) {
            // Low battery is below 15% charge and appears only with a battery fitted. Its cursor
            // step is applied only on the frames where it is drawn.
            drawCentered(g, font, Component.translatable("hud.drones.low_battery").getString(), w / 2, y, RED, 1.3f);
            y += 18;
        }
        // Shown while the pilot's hurt timer is still counting.
        if (mc.player != null && mc.player.hurtTime > 0) {
            drawCentered(g, font, Component.translatable("hud.drones.pilot_hit").getString(), w / 2, y, RED, 1.3f);
            y += 18;
        }
        // The damage warning is last in the stack. It triggers below 30% hull, which is a stricter
        // threshold than the 50% used for interference noise.
        if (drone.getHealth() / drone.getMaxHealth() < 0.3f && flash)
            drawCentered(g, font, Component.translatable("hud.drones.damage").getString(), w / 2, y, RED, 1.2f);

        // contextual hints under the palette
        int hintY = (int) (h * 0.6f) + 26;
        // The y is 26 pixels below the palette row, clearing the input hint drawn 13 pixels below
        // it.
        if (drone.getStatus() == DroneStatus.LANDED)
            drawCentered(g, font, Component.translatable("hud.drones.takeoff_hint").getString(), w / 2, hintY, 0xCCFFFFFF, 1f);
        else if (drone.getStatus() == DroneStatus.DOCKED)
            drawCentered(g, font, Component.translatable("hud.drones.undock_hint").getString(), w / 2, hintY, 0xCCFFFFFF, 1f);
    }

    // endregion

    private static void sampleBattery(AbstractDroneEntity drone, long now) {
        // Frames within the same game tick would see the same charge, so they are skipped.
        if (now == lastSample) return;
        lastSample = now;
        // Drain is an exponential average weighting each new tick by 2%. A tick where charge rises
        // counts as recharging and decays the estimate by 10% instead. From 0, a steady loss of 1
        // per tick reaches about 0.63 after 50 ticks.
        int c = drone.getCharge();
        // Switching drones discards the old estimate and starts again from 0 on the new one's
        // charge.
        if (drone.getId() != sampledDrone) {
            sampledDrone = drone.getId();
            lastCharge = c;
            drainPerTick = 0.0;
            return;
        }
        if (lastCharge >= 0 && c <= lastCharge)
            drainPerTick = drainPerTick * 0.98 + (lastCharge - c) * 0.02;
        else if (lastCharge >= 0)
            drainPerTick *= 0.90; // recharging
        lastCharge = c;
    }

    /** Projects a world point to screen, or null if it is behind the camera. */
    private static int[] project(Minecraft mc, Vec3 world, int w, int h, float pt) {
        // Positions are made relative to the camera because the view-rotation-projection matrix
        // has no translation.
        Camera cam = mc.gameRenderer.mainCamera();
        Vec3 rel = world.subtract(cam.position());
        Matrix4f viewProj = cam.getViewRotationProjectionMatrix(new Matrix4f());
        Vector4f clip = new Vector4f((float) rel.x, (float) rel.y, (float) rel.z, 1f);
        clip.mul(viewProj);
        // w is the depth along the view. At 0.05 or less the point is behind or nearly at the
        // camera, and dividing by it would flip or blow up the result, so null is returned.
        if (clip.w <= 0.05f) return null;
        float nx = clip.x / clip.w;
        float ny = clip.y / clip.w;
        int sx = (int) ((nx * 0.5f + 0.5f) * w);
        // NDC runs from −1 to 1. x maps directly to 0..w, while y is flipped because screen y
        // grows downward. NDC (0, 0) lands at (w/2, h/2).
        int sy = (int) ((1f - (ny * 0.5f + 0.5f)) * h);
        return new int[]{sx, sy};
    }

    /**
     * Draws a dim label, then the value 28 pixels to its right in the given colour. This column is
     * shared by every flight-deck row.
     */
    private static void line(GuiGraphicsExtractor g, Font font, int x, int y, String k, String v, int col) {
        g.text(font, k, x, y, GREEN_DIM, false);
        g.text(font, v, x + 28, y, col, false);
    }

    /**
     * Each of the eight directions covers a 45° sector centred on it. For example, 350° gives
     * 7.78, which rounds to 8, and floorMod wraps that to N.
     */
    private static String compass(float heading) {
        String[] dirs = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        return dirs[Math.floorMod(Math.round(heading / 45f), 8)];
    }

    /**
     * Minutes are not capped, so 6000 seconds shows as "100:00".
     */
    private static String formatTime(int seconds) {
        return "%02d:%02d".formatted(seconds / 60, seconds % 60);
    }

    /**
     * The pose is translated before it is scaled, so cx and y stay in screen pixels. The text
     * offset is applied in scaled units, which keeps the text centred at any scale.
     */
    public static void drawCentered(GuiGraphicsExtractor g, Font font, String s, int cx, int y, int col, float scale) {
        g.pose().pushMatrix();
        g.pose().translate(cx, y);
        g.pose().scale(scale, scale);
        g.text(font, s, -font.width(s) / 2, 0, col, true);
        g.pose().popMatrix();
    }

    /**
     * Like drawCentered, but the text's right edge is placed at the given x, at any scale.
     */
    public static void drawRight(GuiGraphicsExtractor g, Font font, String s, int right, int y, int col, float scale) {
        g.pose().pushMatrix();
        g.pose().translate(right, y);
        g.pose().scale(scale, scale);
        g.text(font, s, -font.width(s), 0, col, true);
        g.pose().popMatrix();
    }
}
