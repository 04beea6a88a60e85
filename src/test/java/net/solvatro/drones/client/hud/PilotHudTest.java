/*
 * Checks the pilot plate's text. Before each test, Steve places a gun drone at 0 -60 2, fits a
 * battery into it, raises the remote and picks the drone with a right click at screen point 200
 * 110. Tests then set the charge with /drones battery or take off, and count quoted strings in
 * screen lines.
 */
package net.solvatro.drones.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import net.solvatro.drones.InGame;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What the pilot plate shows of the piloted drone's state; Steve pilots a gun drone with a full battery, landed. */
class PilotHudTest extends InGame {

    @BeforeEach
    void piloting() {
        type("/give @s drones:drone_remote", "/give @s drones:gun_drone", "/give @s drones:drone_battery", "slot 1",
                "look 0.5 -60 2.5", "use", "slot 2", "look 0.5 -59.7 2.5", "use", "slot 0", "turn 0 -30", "tick 1",
                "press key.use", "tick 20", "point 200 110", "press mouse.right", "tick 5");
    }

    private static int count(String text, String part) {
        // Counts literal occurrences that do not overlap; limit −1 keeps trailing empty pieces, so
        // a match at the very end still counts.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    void lowBatteryWarningFlashesOnlyBelowFifteenPercent() {
        // The warning shows every other 8 ticks, so one of two frames 8 ticks apart has it.
        String at15 = type("/drones battery 15", "tick 8", "screen", "tick 8", "screen");
        // At 15 percent the charge reads 15% and neither frame has the warning.
        assertTrue(at15.contains("\"15%\""), at15);
        assertEquals(0, count(at15, "\"LOW BATTERY\""), at15);
        String at14 = type("/drones battery 14", "tick 8", "screen", "tick 8", "screen");
        // At 14 percent exactly one of the two frames, 8 ticks apart, shows it.
        assertEquals(1, count(at14, "\"LOW BATTERY\""), at14);
    }

    @Test
    void deckShowsLandedThenManualWithTheFlightTimeLeftOnceDraining() {
        String landed = type("screen");
        assertTrue(landed.contains("\"[LANDED]\""), landed);
        assertTrue(landed.contains("\"Flight time --:--\""), landed);
        assertTrue(landed.contains("\"Hold jump to take off\""), landed);
        // Holding jump for 60 ticks lifts the drone, and the battery then drains, so the flight
        // time shows minutes and seconds in place of --:--.
        String flying = type("hold key.jump", "tick 60", "screen");
        assertTrue(flying.contains("\"[MANUAL]\""), flying);
        assertTrue(Pattern.compile("\"Flight time \\d\\d:\\d\\d\"").matcher(flying).find(), flying);
        assertFalse(flying.contains("take off"), flying);
    }
}
