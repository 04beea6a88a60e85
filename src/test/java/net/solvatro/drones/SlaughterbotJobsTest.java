/*
 * Drives the slaughterbot box, tablet orders and blasts through InGame's typed lines, whose type
 * call returns the echoed session text that every assertion searches. Each test starts from a box
 * holding 64 units and sends a tablet order whose fields come in the order the client prints them:
 * mode, groups, key, name, radius, x, z, launch. It then ticks the world on and checks chat,
 * network and block lines, and one test also reads the Missions.spawnMade counter. Checks on a
 * later scan cut the text at the last echoed command so that an earlier scan cannot match.
 */
package net.solvatro.drones;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.solvatro.drones.slaughterbot.mission.Missions;

import org.junit.jupiter.api.Test;

/** Slaughterbots played from typed lines (J21, J22's scan, J23, J25); the box stands at 0 -60 2, ahead of Steve. */
class SlaughterbotJobsTest extends InGame {

    /** A box with 64 units and its lid open, then the tablet in hand. */
    private void filledBox() {
        // Slot 0 holds the box, slot 1 the units and slot 2 the tablet. Placing the box empties
        // slot 0, so the empty-handed use on the box's top opens the lid before slot 1 pours in
        // all 64 units, and the tablet in slot 2 ends up selected.
        type("/give @s drones:slaughterbots_box", "/give @s drones:slaughterbot 64", "/give @s drones:tablet",
                "look 0.5 -60 2.5", "use", "look 0.5 -59.8 2.5", "use", "slot 1", "use", "slot 2");
    }

    @Test
    void boxFacesThePlacerOpensAndTakesUnitsUpTo128() {
        // Three unit stacks land in slots 1 to 3 (64, 64, 10). The first pour, with the lid shut,
        // is refused; the empty slot 0 opens the lid; two pours fill the box to 128; the third
        // stack is refused. The broken box is then picked up from where it stood.
        String out = type("/give @s drones:slaughterbots_box", "/give @s drones:slaughterbot 64",
                "/give @s drones:slaughterbot 64", "/give @s drones:slaughterbot 10", "look 0.5 -60 2.5", "use",
                "block 0 -60 2", "look 0.5 -59.8 2.5", "slot 1", "use", "slot 0", "use", "slot 1", "use", "tick 40",
                "slot 2", "use", "tick 40", "slot 3", "use", "/gamemode creative", "break", "/tp @s 0.5 -60 2.5",
                "tick 20", "inv");
        // Steve faces south, so a box facing north faces him; it starts empty and shut.
        assertTrue(out.contains("drones:slaughterbots_box[facing=north] {Count=0, LidOpen=0"), out);
        assertTrue(out.contains("Owner=["), out);
        assertTrue(out.contains("bar: Open the lid first"), out);
        // Each pour takes the whole 64-unit stack: the first brings the box to 64, the second to
        // the 128 cap.
        assertTrue(out.contains("bar: Poured in 64 slaughterbots (64/128)"), out);
        assertTrue(out.contains("bar: Poured in 64 slaughterbots (128/128)"), out);
        assertTrue(out.contains("bar: The box is full (128 units)"), out);
        // Broken in creative mode, the box still drops as an item that carries its 128 units in
        // its tooltip, while the refused 10 stay in slot 3.
        assertTrue(out.contains("drones:slaughterbots_box x1 \"Slaughterbots' Box\" | Units: 128/128"), out);
        assertTrue(out.contains("*3 drones:slaughterbot x10"), out);
    }

    @Test
    void missionFliesToThePointKillsTheHostilesAndComesHome() {
        filledBox();
        // The first order has launch false and only asks for a plan. The second is the same order
        // with launch true, and it flies 32 of the 64 units toward the creepers near 40, 40. The
        // near 80 at tick 160 sees units in the air; the one after 1000 more ticks must see
        // neither creepers nor units.
        String out = type("/summon creeper 40.5 -60 40.5", "/summon creeper 42.5 -60 40.5",
                "send drones:tablet_order 3 7 0 \"\" 8 40 40 false", "net",
                "send drones:tablet_order 3 7 0 \"\" 8 40 40 true", "tick 160", "near 80", "tick 1000", "near 80",
                "block 0 -60 2");
        assertTrue(out.contains("got drones:tablet_plan ok=true message= units=32 distance=55"), out);
        assertTrue(out.contains("chat: [Swarm] Launching 32 units at Point 40, 40."), out);
        assertTrue(out.contains("chat: [Swarm] The swarm has reached Point 40, 40."), out);
        assertTrue(out.contains("chat: [Swarm] Strike complete: 2 killed."), out);
        assertTrue(out.contains("units landed back in the box."), out);
        assertTrue(out.contains("drones:slaughterbot at"), out);
        // The echo of the last near 80 marks where the second scan starts, so these two checks
        // skip the first scan, in which creepers and units were still present.
        assertFalse(out.substring(out.lastIndexOf("> near 80")).contains("minecraft:creeper"), out);
        assertFalse(out.substring(out.lastIndexOf("> near 80")).contains("drones:slaughterbot at"), out);
        // The block line is printed only once, at the end, so the first match is the count after
        // the return. A count above 32 means units flew back into a box that kept 32 after the
        // launch.
        Matcher count = Pattern.compile("slaughterbots_box\\[facing=north] \\{Count=(\\d+)").matcher(out);
        assertTrue(count.find() && Integer.parseInt(count.group(1)) > 32, out);
    }

    /**
     * A pillager outpost started where {@code /locate} puts the nearest one (its box 48..96, 176..224), found by the
     * tablet's scan and struck at midnight: monsters are spawned into the box and blasted there.
     */
    @Test
    void structureMissionSpawnsMonstersInTheBoxAndStrikesThem() {
        filledBox();
        // The /locate reply gives the outpost's x and z. The structure is placed there so that the
        // tablet's wake scan (tick 2, then net) reports it with its key.
        Matcher at = Pattern.compile("is at \\[(-?\\d+), ~, (-?\\d+)]").matcher(type("/locate structure pillager_outpost"));
        assertTrue(at.find());
        Matcher key = Pattern.compile("key=(-?\\d+), type=minecraft:pillager_outpost").matcher(type(
                "/place structure pillager_outpost " + at.group(1) + " " + at.group(2), "send drones:tablet_wake 0 0 true",
                "tick 2", "net"));
        assertTrue(key.find());
        // Missions.spawnMade is a static counter, so its value before the order is the baseline
        // for the check after it.
        int made = Missions.spawnMade;
        // Mode 0 orders a strike on the scanned structure by its key, with the time set to
        // midnight first.
        String out = type("/time set midnight", "send drones:tablet_order 0 7 " + key.group(1) + " \"\" 8 0 0 true",
                "tick 500", "net");
        assertTrue(Missions.spawnMade > made, out);
        // Only the integer parts of the first kind 0 blast's x and z are captured; the pattern
        // allows no minus sign, which the outpost's box at positive coordinates never needs.
        Matcher blast = Pattern.compile("slaughterbot_blast kind=0 pos=\\((\\d+)\\.\\d+, \\S+, (\\d+)\\.").matcher(out);
        assertTrue(blast.find(), out);
        int x = Integer.parseInt(blast.group(1)), z = Integer.parseInt(blast.group(2));
        assertTrue(x >= 48 && x <= 96 && z >= 176 && z <= 224, out);
    }

    @Test
    void blastsConcussBystandersButNotTheOperator() {
        filledBox();
        // Alex is moved to 12.5 -60 12.5 before control returns to Steve, who orders mode 2,
        // everything within 16 blocks. The near 32 at tick 120 shows the blasts' effect on Alex,
        // and the one 400 ticks later must show none.
        String out = type("player Alex", "/tp @s 12.5 -60 12.5", "player Steve", "/summon creeper 10.5 -60 10.5",
                "send drones:tablet_order 2 7 0 \"\" 16 0 0 true", "tick 120", "near 32", "me", "tick 400", "near 32");
        assertTrue(out.contains("chat: [Swarm] Launching 32 units at Everything within 16 blocks."), out);
        assertTrue(Pattern.compile("minecraft:player at 12.50 -60.00 12.50 hp [\\d.]+ effect drones:concussed \\d for \\d+\n")
                .matcher(out).find(), out);
        // Steve keeps full health, and his pitch is still the look from filledBox: eyes at -60 +
        // 1.62 = -58.38 aiming 1.42 down over 2 blocks give atan(1.42 / 2) ≈ 35.4 degrees.
        assertTrue(out.contains("Steve at 0.50 -60.00 0.50 yaw 0.0 pitch 35.4 hp 20.0, holding"), out);
        assertFalse(out.substring(out.lastIndexOf("> near 32")).contains("effect"), out);
    }
}
