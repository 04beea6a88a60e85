/*
 * Drives machines and power through typed command lines, reading machine data with "block", the
 * inventory with "inv" and chat from the transcript. poweredCharger builds the shared setup: a
 * charger and a solar panel joined by one cable at noon. The tests cover charging a battery, solar
 * output, cable limits and unplugging, and the dock's placement, ownership, rearming and breaking.
 */
package net.solvatro.drones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Machines and power played from typed lines (J17-J20). A charger placed by {@code look 0.5 -60 2.5} and
 * {@code use} stands at 0 -60 2, a solar panel by {@code look 2.5 -60 2.5} at 2 -60 2.
 */
class MachineJobsTest extends InGame {

    /** A charger and a solar panel, connected by a cable, at noon; two cables were given (one is left in slot 2). */
    private String poweredCharger() {
        // The charger goes from slot 0, the panel from slot 1, and the cable from slot 2 is used
        // on the charger and then the panel, using one of the two cables.
        return type("/time set noon", "/give @s drones:battery_charger", "/give @s drones:solar_panel",
                "/give @s drones:power_cable 2", "look 0.5 -60 2.5", "use", "slot 1", "look 2.5 -60 2.5", "use",
                "slot 2", "look 0.5 -59.8 2.5", "use", "look 2.5 -59.9 2.5", "use");
    }

    /**
     * Like ClientJobsTest's helper but parses an int: group 1 of the first match, failing the test
     * when nothing matches.
     */
    private static int number(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), regex + " in " + text);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void chargerFillsTheAimedBayAndKeepsItsContentsWhenBroken() {
        poweredCharger();
        // After the gives, the drone sits in slot 0 and the battery in slot 1. The drone is
        // placed, then given the battery, whose charge is set with /drones battery 50. A sneaking
        // use with the empty slot 3 then takes the battery back out.
        type("/give @s drones:gun_drone", "/give @s drones:drone_battery", "slot 0", "look -1.5 -60 1.5", "use",
                "slot 1", "look -1.5 -59.7 1.5", "use", "/drones battery 50", "sneak on", "slot 3", "use", "sneak off");
        // The battery goes into the bay the player aims at. The first read shows it in bay 1 at
        // charge 30000; after 400 ticks, bay 1 has charged for 399 ticks at rate 5 and holds more.
        String out = type("look 0.5 -59.8 2.5", "use", "block 0 -60 2", "tick 400", "block 0 -60 2", "break",
                "/tp @s 0.5 -60 2.5", "tick 20", "inv");
        assertTrue(out.contains("Items=[{Slot=1, Item={id=\"drones:drone_battery\", count=1, components={drones:charge=30000}}}]"), out);
        assertTrue(number(out, "drones:charge=(\\d+)}}}], Buffer=\\d+, ChargingTicks=\\[0, 399") > 30000, out);
        assertTrue(out.contains("Rate=[0, 5, 0, 0]"), out);
        // Broken, the charger drops as an item that still shows its energy and its one stack.
        assertTrue(out.contains("drones:battery_charger x1 \"Battery Charger\" | Energy: 7% | Holds 1 stacks"), out);
    }

    @Test
    void solarOutputFollowsSunWeatherAndSky() {
        String out = type("/give @s drones:solar_panel", "look 0.5 -60 2.5", "use", "/time set noon", "tick 1",
                "block 0 -60 2", "/weather rain", "tick 1", "block 0 -60 2", "/weather clear", "/time set midnight",
                "tick 1", "block 0 -60 2", "/time set noon", "/setblock 0 -59 2 stone", "tick 1", "block 0 -60 2");
        List<Float> output = new ArrayList<>();
        // Collects every Output= value in transcript order: noon, rain, midnight, then noon under
        // a stone roof.
        for (Matcher m = Pattern.compile("Output=([\\d.]+)").matcher(out); m.find(); ) {
            output.add(Float.parseFloat(m.group(1)));
        }
        assertEquals(4, output.size(), out);
        assertEquals(12.0F, output.get(0), out);
        assertTrue(output.get(1) > 0.0F && output.get(1) < 12.0F, out);
        assertEquals(0.0F, output.get(2), out);
        assertEquals(0.0F, output.get(3), out);
    }

    @Test
    void cableConnectsMachinesInReachCarriesEnergyAndUnplugs() {
        // The cable is used again on the same pair, then from the charger to a panel at 0 -60 30,
        // 28 blocks away, beyond the 24-block reach. Finally a sneaking use on the charger unplugs
        // its one cable.
        String out = poweredCharger() + type("inv", "tick 100", "block 0 -60 2", "look 0.5 -59.8 2.5", "use", "look 2.5 -59.9 2.5", "use",
                "look 0.5 -59.8 2.5", "use", "/setblock 0 -60 30 drones:solar_panel", "/tp @s 0.5 -60 28.5",
                "look 0.5 -59.9 30.5", "use", "/tp @s 0.5 -60 0.5", "sneak on", "look 0.5 -59.8 2.5", "use", "inv",
                "tick 100", "block 0 -60 2");
        assertTrue(out.contains("chat: Connected Battery Charger to Solar Panel"), out);
        assertTrue(out.contains("*2 drones:power_cable x1 \"Power Cable\""), out);
        assertTrue(number(out, "Buffer=(\\d+)") > 1000, out);
        assertTrue(out.contains("chat: These are already connected"), out);
        assertTrue(out.contains("chat: Too far: a cable reaches 24 blocks"), out);
        assertTrue(out.contains("chat: Unplugged 1 cables from Battery Charger"), out);
        assertTrue(out.contains(" 0 drones:power_cable x1 \"Power Cable\""), out);
        assertTrue(out.contains("drones:battery_charger[facing=north] {Cables=[], Items=[], Buffer="), out);
        // The first Buffer read, after the first 100 ticks, must equal the one after the last 100
        // ticks: once unplugged, the charger's buffer does not move.
        assertTrue(number(out, "Buffer=(\\d+)") == number(out.substring(out.lastIndexOf("> tick 100")), "Buffer=(\\d+)"), out);
    }

    @Test
    void dockNeedsRoomServesItsOwnerRearmsTheDroneAndBreaksWhole() {
        // Stone at -1 -60 5 blocks the first placement; once it is air, the same use places the
        // dock, whose parts include main at 0 -60 4 and back_right at -1 -60 5.
        String room = type("/give @s drones:drone_dock", "/setblock -1 -60 5 stone", "look 0.5 -60 4.5", "use",
                "/setblock -1 -60 5 air", "use", "block 0 -60 4", "block -1 -60 4", "block 0 -60 5", "block -1 -60 5");
        assertTrue(room.contains("chat: Not enough room for the dock"), room);
        assertTrue(room.contains("drones:drone_dock[facing=north,open=false,part=main] {Cables=[]"), room);
        assertTrue(room.contains("drones:drone_dock[facing=north,open=false,part=back_right]"), room);

        // Alex is refused because the dock is Steve's. Steve then puts 50 rounds into its chest,
        // and the back_right part reports comparator 1.
        String chest = type("player Alex", "look 0.5 -59.5 4.5", "use", "player Steve", "/give @s drones:rifle_ammo 50",
                "look 0.5 -59.5 4.5", "use", "put", "me", "block -1 -60 5");
        assertTrue(chest.contains("chat: This is not your dock"), chest);
        assertTrue(chest.contains("chest open, 27 slots: 0 drones:rifle_ammo x50"), chest);
        assertTrue(chest.contains("part=back_right], comparator 1"), chest);

        type("/give @s drones:gun_drone", "/give @s drones:drone_battery", "/give @s drones:drone_remote",
                "look -1.5 -60 1.5", "use", "slot 1", "look -1.5 -59.7 1.5", "use", "slot 2", "use");
        // Button 8 docks the selected drone; 200 ticks later all 50 stored rounds have moved into
        // its belt.
        String dock = type("send drones:select_drone " + id("drones:gun_drone"), "send drones:press_button 8", "tick 200",
                "near", "block 0 -60 4");
        assertTrue(dock.contains("\"Gun Drone #1\" task PILOTED status DOCKED"), dock);
        assertTrue(dock.contains("HasOccupant=1"), dock);
        assertTrue(dock.contains("BeltRounds=50"), dock);
        assertTrue(dock.contains("StoredRounds=0"), dock);

        // Once button 5 has been pressed, the dock shows open=true. Breaking its right part clears
        // every part and drops one dock item.
        String broken = type("send drones:press_button 5", "look -0.5 -59.5 5.5", "break", "block 0 -60 4",
                "block -1 -60 4", "block 0 -60 5", "near");
        assertTrue(broken.contains("break block -1 -60 4 drones:drone_dock[facing=north,open=true,part=right] face north,"
                + " now minecraft:air"), broken);
        assertTrue(broken.contains("> block 0 -60 4\nminecraft:air\n> block -1 -60 4\nminecraft:air\n"
                + "> block 0 -60 5\nminecraft:air"), broken);
        assertTrue(broken.contains("item drones:drone_dock x1"), broken);
    }

    /** A drone whose battery dies while it settles through the open dock falls onto the dock's floor, not through it. */
    @Test
    void aDroneThatDiesSettlingIntoTheDockFallsOntoItsFloor() {
        type("/give @s drones:drone_dock", "look 0.5 -60 4.5", "use", "/give @s drones:gun_drone",
                "/give @s drones:drone_battery", "/give @s drones:drone_remote", "look -1.5 -60 1.5", "use", "slot 1",
                "look -1.5 -59.7 1.5", "use", "slot 2", "use");
        String out = type("send drones:select_drone " + id("drones:gun_drone"), "send drones:press_button 8", "tick 55",
                "/drones battery 0", "tick 40", "near");
        // The battery dies 55 ticks into the docking, and 40 ticks later the drone rests at y
        // -59.81, above the dock's floor.
        assertTrue(out.contains("drones:gun_drone at -0.00 -59.81 5.09"), out);
        assertTrue(out.contains("task IDLE status DEPLETED charge 0"), out);
    }
}
