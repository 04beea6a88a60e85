/*
 * Drives the drone remote's selection screen through the InGame command script and reads back what
 * the client sent. Each test places gun drones around the player, powers some of them, opens the
 * screen by using the remote while looking up, and clicks at GUI points. It then scans the net log
 * for select or swarm packets. Drone ids come from the DroneInfo list the client received, and
 * some click points from the label positions the screen dump reports.
 */
package net.solvatro.drones.client.screen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.solvatro.drones.InGame;

import org.junit.jupiter.api.Test;

/**
 * The select screen's grid and what its clicks send, on the 427x240 GUI: the panel is 216 square at 105 12
 * and its tiles 58 square, 10 apart, centred row by row below the header. Steve faces south (+z).
 */
class DroneSelectScreenTest extends InGame {

    /** The id of drone number {@code n} in the list the client got. */
    private static String droneId(String net, int n) {
        // The trailing comma after the number keeps number=1 from also matching number=10.
        Matcher m = Pattern.compile("DroneInfo\\[id=([-0-9a-f]+), number=" + n + ",").matcher(net);
        assertTrue(m.find(), net);
        return m.group(1);
    }

    /** Where to click on the text {@code label} the screen drew. */
    private static String on(String screen, String label) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(label) + "\" at (\\d+) (\\d+)").matcher(screen);
        assertTrue(m.find(), label + " in " + screen);
        // Two pixels are added to each coordinate so the click lands inside the label's text, not
        // on its corner.
        return "point " + (Integer.parseInt(m.group(1)) + 2) + " " + (Integer.parseInt(m.group(2)) + 2);
    }

    @Test
    void fourDronesTileThreeOverOneAndOnlyAClickInsideTheLoneTileLinksTheFourth() {
        // Four drones go on the ground around Steve and the single battery goes into the fourth;
        // turning up and using the remote opens the screen, and net returns the DroneInfo list.
        String list = type("/give @s drones:drone_remote", "/give @s drones:gun_drone 4", "/give @s drones:drone_battery",
                "slot 1", "look 0.5 -60 2.5", "use", "slot 2", "look 2.5 -60 2.5", "use", "slot 3",
                "look -1.5 -60 2.5", "use", "slot 4", "look 0.5 -60 -1.5", "use", "slot 5", "look 0.5 -59.7 -1.5",
                "use", "slot 0", "turn 0 -30", "tick 1", "press key.use", "tick 20", "net");
        // Only #4 has a battery, so a click on any other tile sends nothing.
        String missed = type("point 242 129", "press mouse.right", "point 241 128", "press mouse.right", "tick 1",
                "net", "screen");
        // The lone tile is centred on x 213 of the 427-wide GUI, so it spans 184 to 241: 242 is
        // one pixel past its right edge, and 128 is one pixel above its top.
        assertFalse(missed.contains("sent drones:select_drone"), missed);
        assertTrue(missed.contains("screen: DroneSelectScreen"), missed);
        // One pixel in on each axis from the two misses, this click selects the powered drone.
        String hit = type("point 241 129", "press mouse.right", "tick 1", "net");
        assertTrue(hit.contains("sent drones:select_drone droneId=" + droneId(list, 4)), hit);
    }

    @Test
    void swarmPickerSendsTheTickedWingmenOnFormAndNoneOnDisband() {
        // #1 and #2 have batteries; #2 is piloted and leads, #3 is offline. The tiles are at x 116, 184, 252.
        String list = type("/give @s drones:drone_remote", "/give @s drones:gun_drone 3",
                "/give @s drones:drone_battery 2", "slot 1", "look 0.5 -60 2.5", "use", "slot 2", "look 2.5 -60 2.5",
                "use", "slot 3", "look -1.5 -60 2.5", "use", "slot 4", "look 0.5 -59.7 2.5", "use", "slot 5",
                "look 2.5 -59.7 2.5", "use", "slot 0", "turn 0 -30", "tick 1", "press key.use", "tick 20", "net");
        // Clicking the second tile, x 184 to 241, selects #2 to pilot, which makes it the leader.
        type("point 200 110", "press mouse.right", "tick 5");
        // The remote keeps its selected button from earlier flights: scroll to Swarm.
        for (int i = 0; i < 10 && !type("screen").contains("\"◂ Swarm ▸\""); i++) {
            type("scroll -1");
        }
        // Using the remote on the Swarm button opens the wingman picker.
        String picker = type("press mouse.right", "tick 20", "screen");
        // Ticked and unticked again, the offline one refused: nothing to form with.
        String none = type("point 140 110", "press mouse.right", "press mouse.right", "point 270 110",
                "press mouse.right", on(picker, "FORM (1)"), "press mouse.right", "tick 1", "net", "screen");
        // Ticking #1 and unticking it, then clicking offline #3, leaves no wingman, so FORM sends
        // nothing and the screen stays open.
        assertFalse(none.contains("sent drones:swarm_select"), none);
        assertTrue(none.contains("screen: DroneSelectScreen"), none);
        String formed = type("point 140 110", "press mouse.right", on(picker, "FORM (1)"), "press mouse.right",
                "tick 1", "net", "screen");
        // The trailing newline makes sure the list holds #1 alone.
        assertTrue(formed.contains("sent drones:swarm_select wingmen=[" + droneId(list, 1) + "]\n"), formed);
        assertTrue(formed.contains("screen: none"), formed);
        // With the swarm formed, the picker shows DISBAND, which sends an empty wingmen list.
        String active = type("press mouse.right", "tick 20", "screen");
        String disbanded = type(on(active, "DISBAND"), "press mouse.right", "tick 1", "net");
        assertTrue(disbanded.contains("sent drones:swarm_select wingmen=[]"), disbanded);
    }
}
