package net.solvatro.drones.client.slaughterbot.anim;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.solvatro.drones.client.ClientNet;
import net.solvatro.drones.client.slaughterbot.BoxHands;
import net.solvatro.drones.client.slaughterbot.Tablet;
import net.solvatro.drones.slaughterbot.SlaughterbotNet;

/**
 * Client view over every player's animations, local and relayed.
 *
 * <p>Each player's pose is derived from a small state plus game-time, so remote players are fed
 * by {@code Anim} messages sent only when that state changes.
 *
 * <p>The state of the <em>local</em> player is read straight from {@link Tablet} and {@link BoxHands}
 * rather than looped back through the network.
 */
public final class PlayerAnims {

    /**
     * These values index ACT_TICKS, so they must stay in step with that array.
     */
    public static final int ACT_NONE = 0;
    public static final int ACT_PLACE = 1;
    public static final int ACT_LID = 2;
    public static final int ACT_POUR = 3;

    /** Ticks to raise or lower the tablet. */
    public static final int RAISE_TICKS = 9;
    /** Ticks per action, indexed by {@code ACT_*}. */
    public static final int[] ACT_TICKS = { 0, 20, 22, 30 };

    /** Everything needed to pose one player's tablet hand and box hands. */
    public static final class State {
        public boolean tabletUp;
        /** Game-time the tablet last started raising or lowering. */
        public long tabletTime = -1000;
        /** Last known finger position, {@code 0..1}. */
        public float px = 0.5f, py = 0.5f;
        /** The same, low-passed each tick so stepped input stays fluid. */
        public float spx = 0.5f, spy = 0.5f;
        /** Touch counter last seen; a change marks a new tap. */
        public int touches;
        public long touchTime = -1000;

        public int act;
        public long actTime = -1000;
        public BlockPos at = BlockPos.ZERO;
        public boolean opening;

        /** Eased raise progress in {@code 0..1}, 0 = down, 1 = up. */
        public float raise(float now) {
            // Example: 4.5 ticks into a 9-tick raise gives t = 0.5. Smoothstep maps that to 0.5.
            // When lowering, the curve runs from 1 down to 0 instead.
            float t = Mth.clamp((now - tabletTime) / RAISE_TICKS, 0f, 1f);
            float eased = tabletUp ? t : 1f - t;
            return eased * eased * (3f - 2f * eased); // smoothstep
        }

        /** {@code 0..1} through the current action, or {@code -1} when none / finished. */
        public float act(float now) {
            if (act == ACT_NONE) return -1f;
            float p = (now - actTime) / ACT_TICKS[act];
            return p > 1f ? -1f : p;
        }

        /** A tap pulse in {@code 0..1} over five ticks, or {@code 0} outside it. */
        public float touch(float now) {
            float p = (now - touchTime) / 5f;
            // The pulse peaks 2.5 ticks after the tap.
            return p < 0f || p > 1f ? 0f : (float) Math.sin(p * Math.PI);
        }
    }

    private static final Int2ObjectOpenHashMap<State> STATES = new Int2ObjectOpenHashMap<>();

    private PlayerAnims() {}

    public static State get(int entityId) {
        // Any lookup creates an entry, including the renderer's lookups; tick() prunes stale ones.
        return STATES.computeIfAbsent(entityId, id -> new State());
    }

    /** Apply a relayed change for any player. */
    public static void onRelay(SlaughterbotNet.Anim a) {
        Minecraft mc = Minecraft.getInstance();
        // Relays that arrive before a level exists are dropped.
        if (mc.level == null) return;
        long now = mc.level.getGameTime();
        State s = get(a.entityId());

        if (s.tabletUp != a.tabletUp()) { s.tabletUp = a.tabletUp(); s.tabletTime = now; }
        // The wire carries the pointer as 0..255; this rescales it to 0..1.
        s.px = a.px() / 255f;
        s.py = a.py() / 255f;
        // Only the low 8 bits travel, so only those are compared. Otherwise wraparound would read
        // as a new tap.
        if ((a.touches() & 0xFF) != (s.touches & 0xFF)) s.touchTime = now;
        s.touches = a.touches();

        // Restart the action clock for a new action, a new position, or a repeat after the last one finished.
        if (a.act() != ACT_NONE && (a.act() != s.act || !a.at().equals(s.at) || now - s.actTime > ACT_TICKS[a.act()])) {
            s.actTime = now;
        }
        s.act = a.act();
        s.at = a.at();
        s.opening = a.opening();
    }

    /** Sample the local player once a tick and relay it. Remote players are fed by {@link #onRelay}. */
    public static void tick(Minecraft mc) {
        // With no player or level, every player's state is discarded.
        if (mc.player == null || mc.level == null) { STATES.clear(); return; }
        long now = mc.level.getGameTime();
        State s = get(mc.player.getId());

        boolean up = Tablet.engaged();
        if (up != s.tabletUp) { s.tabletUp = up; s.tabletTime = now; }
        s.px = Tablet.pointerX();
        s.py = Tablet.pointerY();
        if (Tablet.touchCount() != s.touches) { s.touches = Tablet.touchCount(); s.touchTime = now; }

        int act = switch (BoxHands.act()) {
            case PLACE -> ACT_PLACE;
            case LID -> ACT_LID;
            case POUR -> ACT_POUR;
            default -> ACT_NONE;
        };
        if (act != ACT_NONE && (act != s.act || !BoxHands.at().equals(s.at))) {
            // Backdating by the action's age keeps the clock in step when the action was already
            // under way.
            s.actTime = now - BoxHands.age();
        }
        s.act = act;
        // The position is reset when there is no action, so an idle hand compares equal to the
        // last relay.
        s.at = act == ACT_NONE ? BlockPos.ZERO : BoxHands.at();
        s.opening = BoxHands.opening();

        // Low-pass the reported pointer (see State.spx).
        for (State st : STATES.values()) {
            // Each tick closes 35% of the gap. From 0 toward 1 the value goes 0.35, then 0.5775.
            st.spx += (st.px - st.spx) * 0.35f;
            st.spy += (st.py - st.spy) * 0.35f;
        }

        // Relay only on change, so a still hand costs nothing. The pointer is rounded exactly like the
        // wire carries it, so an unchanged hand compares equal. Pointer-only changes are rate-limited
        // to every fourth tick; any other change may go out on the next tick.
        SlaughterbotNet.Anim relay = new SlaughterbotNet.Anim(mc.player.getId(), s.tabletUp, Math.round(s.px * 255), Math.round(s.py * 255), s.touches & 0xFF, s.act, s.at, s.opening);
        // The cooldown counts down every tick, including ticks with nothing to send.
        if (--sendCooldown <= 0 && !relay.equals(lastSent)) {
            // The first relay has no previous message, so it is never treated as pointer-only.
            boolean pointerOnly = lastSent != null && lastSent.tabletUp() == relay.tabletUp()
                && lastSent.touches() == relay.touches() && lastSent.act() == relay.act();
            ClientNet.send(relay);
            lastSent = relay;
            // A cooldown of 4 delays the next send until the fourth following tick; 0 allows it on
            // the next tick.
            sendCooldown = pointerOnly ? 4 : 0;
        }

        // Drop players no longer in the level, so the map can't grow without bound.
        if (now % 200 == 0) STATES.keySet().removeIf(id -> mc.level.getEntity(id) == null);
    }

    private static SlaughterbotNet.Anim lastSent;
    private static int sendCooldown;
}
