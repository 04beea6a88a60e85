/*
 * Plays scripted sessions through InGame and checks the drone rules in chat, action-bar, net,
 * inventory and nearby-entity dumps. The tests cover a gun firing with no ammo, batteries held by
 * a flying or a depleted drone, suffocation and sentry targets, swarm tactics, belt refills and
 * the battery command's targets. Most tests build their drone the same way: place it, insert a
 * battery, select it through the remote's packet and send pilot input each tick.
 */
package net.solvatro.drones.drone;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.solvatro.drones.InGame;
import net.solvatro.drones.item.AmmoBeltItem;

import org.junit.jupiter.api.Test;

/** Rules of drones, batteries, belts and the battery command; Steve stands at 0.5 -60 0.5 facing south (+z). */
class DroneRulesTest extends InGame {

    /** A gun drone with a full battery and an empty belt at 0.5 -60 2.5, piloted with its rotors running; slot 1 is empty. */
    private void hoveringDrone() {
        // Using the battery empties slot 1, which the battery tests then use as an empty hand.
        type("/give @s drones:gun_drone", "/give @s drones:drone_battery", "/give @s drones:drone_remote",
                "look 0.5 -60 2.5", "use", "slot 1", "look 0.5 -59.7 2.5", "use", "slot 2", "use");
        type("send drones:select_drone " + id("drones:gun_drone"));
        // Repeated every tick for 6 ticks, this pilot input gets the drone airborne with its
        // rotors running.
        everyTick(6, "send drones:pilot_input 0.5 -60 2.5 0 0 0 0 1 0");
    }

    @Test
    void emptyGunClicksDryAtMostOncePerTenTicksAndFiresNothing() {
        hoveringDrone();
        // Reading the net log once here keeps the setup's packets out of the later check.
        type("net");
        String out = everyTick(25, "send drones:pilot_input 0.5 -59 2.5 0 0 0 0 0 1") + type("net");
        // 25 ticks of firing with at most one dry click per 10 ticks give clicks on ticks 0, 10
        // and 20: three.
        assertTrue(out.contains("drones:gun_drone.dry_fire x3"), out);
        assertFalse(out.contains("got drones:gun_fire"), out);
    }

    @Test
    void flyingDroneKeepsItsBatteryFromTheOwnersHand() {
        hoveringDrone();
        // An empty-handed sneak-use on the flying drone passes; "charge 59" matches any charge
        // starting with 59, a little under the full 60000.
        String out = type("slot 1", "sneak on", "look 0.5 -59.7 2.5", "use", "tick 1", "near", "inv");
        assertTrue(out.contains("use PASS on entity"), out);
        assertTrue(out.contains("status FLYING charge 59"), out);
        assertFalse(out.contains("drones:drone_battery"), out);
    }

    @Test
    void chargedBatteryLiftsADepletedDroneBackToLanded() {
        hoveringDrone();
        // The command drains the battery and 40 ticks bring the drone down as DEPLETED; the
        // empty-handed sneak-use takes the battery out, and the fresh one, used from slot 0, lifts
        // it to LANDED at 60000.
        String out = type("/drones battery 0", "tick 40", "near", "slot 1", "sneak on", "look 0.5 -59.7 2.5", "use", "sneak off",
                "/give @s drones:drone_battery", "slot 0", "use", "near");
        assertTrue(out.contains("\"Gun Drone #1\" task IDLE status DEPLETED charge 0"), out);
        assertTrue(out.contains("\"Gun Drone #1\" task IDLE status LANDED charge 60000"), out);
    }

    @Test
    void droneInAWallTakesNoHarmWhereAMobSuffocates() {
        // The drone sits inside the stone block, and the creeper's head is in the stone above it.
        String out = type("/give @s drones:gun_drone", "look 0.5 -60 2.5", "use", "/setblock 0 -60 2 stone",
                "/summon creeper 4.5 -60 2.5", "/setblock 4 -59 2 stone", "tick 40", "near");
        assertTrue(out.contains("at 0.50 -60.00 2.50 hp 30.0 \"Gun Drone #1\""), out);
        // Suffocation in vanilla deals 1 damage every 10 ticks, so 40 ticks take the creeper from
        // 20 to 16 while the drone stays at 30.
        assertTrue(out.contains("minecraft:creeper at 4.50 -60.00 2.50 hp 16.0"), out);
    }

    @Test
    void sentryOnPassivesShootsABatAndAnAngryWolfButNeverAVillagerOrATamedWolf() {
        // Alex feeds a bone to the wolf at x 2, then Steve hits both wolves so both turn on him;
        // the belt filled from the rifle ammo goes into the drone.
        type("/give @s drones:gun_drone", "/give @s drones:drone_battery", "/give @s drones:drone_remote",
                "/give @s drones:ammo_belt", "/give @s drones:rifle_ammo 64", "look 0.5 -60 2.5", "use", "slot 1",
                "look 0.5 -59.7 2.5", "use", "slot 3", "turn 0 -90", "use 30", "look 0.5 -59.7 2.5", "use", "slot 2",
                "use", "/summon bat 6.5 -60 6.5", "/summon villager 4.5 -60 6.5", "/summon wolf 2 -60 -1.5",
                "/summon wolf -1.5 -60 -1.5", "player Alex", "/give @s bone", "look 2 -59.6 -1.5", "use",
                "player Steve", "look 2 -59.6 -1.5", "attack", "look -1.5 -59.6 -1.5", "attack");
        String out = type("send drones:select_drone " + id("drones:gun_drone"), "send drones:press_button 2",
                "send drones:press_button 6", "tick 200", "near 32");
        assertFalse(out.contains("minecraft:bat"), out);
        assertTrue(out.contains("minecraft:villager at 4.50 -60.00 6.50 hp 20.0"), out);
        assertTrue(out.contains("minecraft:wolf at 2.53 -60.00 -2.20 hp 19.0 target #"), out);
        // No wolf with a negative x remains, so the one at -1.5 was shot.
        assertFalse(out.contains("minecraft:wolf at -"), out);
    }

    @Test
    void swarmSpreadsBeforeARangedMobAndEncirclesABigOne() {
        int[] drones = twoDrones();
        // Selects the first drone and forms a swarm with the second as its one wingman.
        type("send drones:select_drone " + drones[0], "send drones:swarm_select 1 " + drones[1], "tick 20");
        everyTick(6, "send drones:pilot_input 0.5 -60 2.5 0 0 0 0 1 0");
        type("/summon witch 0.5 -60 8.5");
        String out = everyTick(3, "send drones:pilot_input 0.5 -59 2.5 0 8 0 0 0 1")
                + everyTick(12, "send drones:pilot_input 0.5 -59 2.5 0 8 0 0 0 0") + type("net", "/kill @e[type=witch]",
                "/summon ravager 0.5 -60 10.5")
                + everyTick(3, "send drones:pilot_input 0.5 -59 2.5 0 8 0 0 0 1")
                + everyTick(12, "send drones:pilot_input 0.5 -59 2.5 0 8 0 0 0 0") + type("net");
        // The witch and the ravager each bring their own tactic code in the swarm status.
        assertTrue(out.contains("got drones:swarm_status members=2 tactic=5"), out);
        assertTrue(out.contains("got drones:swarm_status members=2 tactic=3"), out);
    }

    @Test
    void beltPressesOnlyTheRoomLeftAndAFullBeltRefuses() {
        type("/give @s drones:ammo_belt", "/give @s drones:rifle_ammo 64");
        // At 490 of 500 only 10 rounds fit, so the first press leaves 64 - 10 = 54 ammo and the
        // second press fails.
        AmmoBeltItem.setRounds(game.player().getMainHandItem(), 490);
        String out = type("turn 0 -90", "use 30", "use 30", "inv");
        assertTrue(out.contains("bar: The belt is full (500/500)\n> use 30\nuse FAIL"), out);
        assertTrue(out.contains("drones:rifle_ammo x54"), out);
    }

    @Test
    void batteryCommandTakesOnlyTheCommandersOwnDroneAndCountsSeveral() {
        // Without a target the command looks at Steve's own drones and finds none while only Alex
        // has one; with the selector it sets both drones.
        String out = type("player Alex", "/give @s drones:gun_drone", "/give @s drones:drone_battery", "look 3.5 -60 2.5",
                "use", "slot 1", "look 3.5 -59.7 2.5", "use", "player Steve", "/drones battery 50",
                "/give @s drones:gun_drone", "/give @s drones:drone_battery", "look 0.5 -60 2.5", "use", "slot 1",
                "look 0.5 -59.7 2.5", "use", "/drones battery 20 @e[type=drones:gun_drone]");
        assertTrue(out.contains("> /drones battery 50\nchat: No drone found"), out);
        assertTrue(out.contains("chat: Set the battery of 2 drones to 20%"), out);
    }
}
