/*
 * Client-side state for one remote button press, held in static fields. A start method sets the
 * button, length and optional follow-up action, tick advances the age once per client tick, and
 * the renderer reads pressedButton and pressDepth to move the cap. When the age reaches the length
 * the fields are reset and only then does the follow-up run.
 */
package net.solvatro.drones.client.remote;

import net.minecraft.client.Minecraft;
import net.solvatro.drones.client.sound.RemoteSounds;
import net.solvatro.drones.drone.DroneButton;
import net.solvatro.drones.registry.ModSounds;

import org.jetbrains.annotations.Nullable;

/**
 * The remote's button presses, as the first-person remote shows them: a cap sinks, clicks at the
 * bottom and comes back up. One press runs at a time.
 */
public final class RemoteAnimator {

    /** Ticks of an operator-button press: half down, half up. */
    private static final int PRESS_TICKS = 6;
    /** The power button is held a little longer. */
    private static final int POWER_TICKS = 10;

    /** The button being pressed, or -1 while idle. */
    private static int button = -1;
    /**
     * Ticks since the press began, counted up to length, the press's total ticks.
     */
    private static int age;
    private static int length;
    private static boolean power;
    @Nullable private static Runnable onDone;

    private RemoteAnimator() {}

    /** Presses the power button, unless a press is already running. */
    public static void startPowerPress() {
        if (isPressing()) return;
        start(DroneButton.POWER.ordinal(), POWER_TICKS, null);
        power = true;
    }

    /** Presses a button; {@code onDone} runs once the cap is back up. */
    public static void startPress(int id, Runnable done) {
        // A press already running is replaced, and its onDone is dropped.
        start(id, PRESS_TICKS, done);
        power = false;
    }

    private static void start(int id, int ticks, @Nullable Runnable done) {
        button = id;
        age = 0;
        length = ticks;
        onDone = done;
    }

    public static boolean isPressing() {
        return button >= 0;
    }

    /** True unless a power press is running, so a list that comes without a press opens at once. */
    public static boolean powerPressDone() {
        return !(isPressing() && power);
    }

    /** The pressed button's id, or -1. */
    public static int pressedButton() {
        return button;
    }

    /** How far the cap is down, 0..1: down over the first half of the press, up over the second. */
    public static float pressDepth(float partialTick) {
        if (!isPressing()) return 0f;
        // Example: length 6, age 2, partialTick 0.5 gives t ≈ 0.42 and depth ≈ 0.83; at age 4, t ≈
        // 0.67 and depth ≈ 0.67.
        float t = Math.min(1f, (age + partialTick) / length);
        return t < 0.5f ? t * 2f : (1f - t) * 2f;
    }

    public static void tick(Minecraft mc) {
        if (!isPressing()) return;
        age++;
        // The cap bottoms out halfway; the power click comes from the server's power sound.
        if (age == length / 2 && !power) {
            RemoteSounds.play(ModSounds.REMOTE_CLICK, 0.5F, 1.0F);
        }
        if (age >= length) {
            Runnable done = onDone;
            // Cleared before running, so the action may start the next press.
            button = -1;
            onDone = null;
            power = false;
            if (done != null) done.run();
        }
    }
}
