/*
 * Checks slaughterbot box rules and swarm missions by scripting Steve through InGame and sending
 * tablet packets directly. Most tests start from a box of eight with the lid open and the tablet
 * in hand, give an order, let ticks pass, and then read chat, net and the box's block data. Count
 * in that data shows how many units are in the box before and after a mission.
 */
package net.solvatro.drones.slaughterbot;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.solvatro.drones.InGame;

import org.junit.jupiter.api.Test;

/** Rules of the box and of missions; the box stands at 0 -60 2, ahead of Steve, who stands at 0.5 -60 0.5. */
class SlaughterbotRulesTest extends InGame {

    /** A box with 8 units and its lid open, then the tablet in hand. */
    private void boxOfEight() {
        // The box goes down, a use opens its lid, the 8 units are poured in from slot 1, and slot
        // 2 leaves the tablet in hand.
        type("/give @s drones:slaughterbots_box", "/give @s drones:slaughterbot 8", "/give @s drones:tablet",
                "look 0.5 -60 2.5", "use", "look 0.5 -59.8 2.5", "use", "slot 1", "use", "slot 2");
    }

    @Test
    void busyBoxRefusesPoursAndTheLidAndAPourTakesOnlyWhatFits() {
        // 64 and then 10 go in, so the later 64-stack only fits 128 - 74 = 54, and 10 stay in slot
        // 2.
        String out = type("/give @s drones:slaughterbots_box", "/give @s drones:slaughterbot 64",
                "/give @s drones:slaughterbot 64", "/give @s drones:slaughterbot 10", "look 0.5 -60 2.5", "use",
                "look 0.5 -59.8 2.5", "use", "slot 1", "use", "slot 2", "use", "slot 0", "use", "tick 30", "slot 3", "use",
                "tick 30", "slot 2", "use", "inv", "block 0 -60 2");
        assertTrue(out.contains("> slot 2\nholding drones:slaughterbot x64 \"Slaughterbot\"\n> use\n"
                + "use SUCCESS on block 0 -60 2 drones:slaughterbots_box[facing=north] face north\nbar: The box is busy\n"
                + "> slot 0\nholding nothing\n> use\nuse SUCCESS on block 0 -60 2 drones:slaughterbots_box[facing=north]"
                + " face north\nbar: The box is busy"), out);
        assertTrue(out.contains("bar: Poured in 54 slaughterbots (128/128)"), out);
        assertTrue(out.contains("*2 drones:slaughterbot x10"), out);
        assertTrue(out.contains("{Count=128, LidOpen=1,"), out);
    }

    @Test
    void abortDuringLaunchKeepsTheRestInTheBoxAndBringsTheFlownHome() {
        boxOfEight();
        // Five ticks after launch, two units are out and six still in the box; after the abort the
        // two fly back and the count returns to 8.
        String out = type("send drones:tablet_order 3 7 0 \"\" 8 40 40 true", "tick 5", "send drones:swarm_abort",
                "block 0 -60 2", "tick 400", "block 0 -60 2");
        assertTrue(out.contains("{Count=6, LidOpen=1,"), out);
        assertTrue(out.contains("chat: [Swarm] Strike on Point 40, 40 aborted. 2 units returning."), out);
        assertTrue(out.contains("chat: [Swarm] 2 units landed back in the box."), out);
        assertTrue(out.contains("{Count=8, LidOpen=1,"), out);
    }

    @Test
    void strikeOnEmptyGroundFindsNobodyAndComesHome() {
        boxOfEight();
        // 1400 ticks cover the flight out, the empty search and the return.
        String out = type("send drones:tablet_order 3 7 0 \"\" 8 40 40 true", "tick 1400", "block 0 -60 2");
        assertTrue(out.contains("chat: [Swarm] The swarm has reached Point 40, 40.\n"
                + "chat: [Swarm] Nobody to strike at Point 40, 40. 8 units returning."), out);
        assertTrue(out.contains("chat: [Swarm] 8 units landed back in the box."), out);
        assertTrue(out.contains("{Count=8, LidOpen=1,"), out);
    }

    @Test
    void planRefusesWithoutUnitsAndForAbsentPlayersOrYourself() {
        // Each plan order comes in a different state: no units in a box, then units but an absent
        // target, then the sender as target.
        String out = type("/give @s drones:slaughterbots_box", "/give @s drones:tablet", "look 0.5 -60 2.5", "use",
                "slot 1", "send drones:tablet_order 1 0 0 Alex 8 0 0 false", "/give @s drones:slaughterbot 8",
                "look 0.5 -59.8 2.5", "slot 2", "use", "slot 0", "use", "slot 1",
                "send drones:tablet_order 1 0 0 Alex 8 0 0 false", "send drones:tablet_order 1 0 0 Steve 8 0 0 false", "net");
        assertTrue(out.contains("got drones:tablet_plan ok=false message=No slaughterbots in a box nearby units=0"), out);
        assertTrue(out.contains("got drones:tablet_plan ok=false message=No such player online units=0"), out);
        assertTrue(out.contains("got drones:tablet_plan ok=false message=You cannot target yourself units=0"), out);
    }

    @Test
    void playerTargetGoneBeforeTheSwarmLeavesSendsItHome() {
        boxOfEight();
        // Alex is moved 100 blocks away and killed after the order, before the swarm has left.
        String out = type("player Alex", "/tp @s 100.5 -60 0.5", "player Steve",
                "send drones:tablet_order 1 0 0 Alex 8 0 0 true", "/kill Alex", "tick 400");
        assertFalse(out.contains("crash:"), out);
        assertTrue(out.contains("chat: [Swarm] Target lost. 8 units returning."), out);
        assertTrue(out.contains("chat: [Swarm] 8 units landed back in the box."), out);
    }

    /**
     * In the nether the stone reaches to 5 blocks below the ceiling, so there is no air pocket anywhere to hand
     * the swarm back at; the world is older than 400 ticks at the launch.
     */
    @Test
    void underARoofTheHandBackWaitsUpTo400TicksFromItsStart() {
        type("/execute in minecraft:the_nether run tp @s 0.5 123 0.5", "tick 450", "/give @s drones:slaughterbots_box",
                "/give @s drones:slaughterbot 8", "/give @s drones:tablet", "look 0.5 123 2.5", "use", "look 0.5 123.2 2.5",
                "use", "slot 1", "use", "slot 2");
        // The skipped flight lasts 40 to 160 ticks, then the swarm waits 400 ticks for an air pocket.
        String out = type("send drones:tablet_order 3 7 0 \"\" 8 300 0 true", "tick 440");
        // At 440 ticks the swarm has not reached the point yet; 160 more make 600, past the latest
        // arrival of 160 + 400 = 560.
        assertTrue(out.contains("8 units on their way") && !out.contains("has reached"), out);
        assertTrue(type("tick 160").contains("chat: [Swarm] The swarm has reached Point 300, 0."));
    }
}
