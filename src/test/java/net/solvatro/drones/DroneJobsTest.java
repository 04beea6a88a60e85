/*
 * Plays gun drones on the server through console lines: deploying, batteries, belts, ownership,
 * piloting, sentry, firing, swarms, mob targets, chunk loading, the battery command and saving.
 * Most tests start from chargedDrone. It returns the drone's entity id, which the select_drone and
 * press_button packets sent in Steve's name need. fitLoadedBelt relies on that setup's slots, with
 * the remote in slot 2. Results are read from chat lines, inventory rows, received packets and the
 * near listing, which shows each entity's task, status and charge.
 */
package net.solvatro.drones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Gun drones played from typed lines (J4-J16); Steve stands at 0.5 -60 0.5 facing south (+z). */
class DroneJobsTest extends InGame {

    /** A gun drone deployed at 0.5 -60 2.5 with a full battery, and the remote paired and held; gives its id. */
    private int chargedDrone() {
        // Inventory order is drone 0, battery 1, remote 2. The drone is placed on the block ahead,
        // the battery is fitted by using it just above the drone at -59.7, and using the remote
        // pairs it.
        type("/give @s drones:gun_drone", "/give @s drones:drone_battery", "/give @s drones:drone_remote",
                "look 0.5 -60 2.5", "use", "slot 1", "look 0.5 -59.7 2.5", "use", "slot 2", "use");
        return id("drones:gun_drone");
    }

    /** Presses 64 rifle rounds into a belt and fits it into the drone ahead, then holds the remote again. */
    private void fitLoadedBelt() {
        // The belt and rounds fill the slots the drone and battery left empty, so the belt is in
        // slot 0. Looking straight down, use 30 presses all 64 rounds in before the belt is used
        // on the drone.
        type("/give @s drones:ammo_belt", "/give @s drones:rifle_ammo 64", "slot 0", "turn 0 -90", "use 30",
                "look 0.5 -59.7 2.5", "use", "slot 2");
    }

    /**
     * Limit -1 keeps trailing empty pieces, so the piece count minus one equals the number of
     * occurrences even at the end of the text. For example, "a,b," split on "," gives 3 pieces, so
     * the count is 2.
     */
    private static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    void deployNeedsRoomAndStopsAtFiveDrones() {
        // In creative mode the drone item is kept after each placement, which the final inventory
        // check proves. The summoned drone takes the first aimed spot.
        type("/gamemode creative", "/give @s drones:gun_drone", "/summon drones:gun_drone 0.5 -60 4.5");
        // Seven uses: the first, on the summoned drone's spot, must fail for lack of room; the
        // next five deploy #1 to #5; the seventh must be refused.
        String out = type("look 0.5 -60 4.5", "use", "look 2.5 -60 0.5", "use", "look -1.5 -60 0.5", "use",
                "look 0.5 -60 -1.5", "use", "look 2.5 -60 2.5", "use", "look -1.5 -60 2.5", "use",
                "look 0.5 -60 2.5", "use", "inv");
        // The fail line must be followed directly by the next typed look, so nothing else was
        // printed for that use.
        assertTrue(out.contains("use FAIL on block 0 -61 4 minecraft:grass_block face up\n"
                + "chat: No room to deploy a drone here\n> look 2.5 -60 0.5"), out);
        assertTrue(out.contains("chat: Gun Drone #1 deployed (1/5)"), out);
        assertTrue(out.contains("chat: Gun Drone #5 deployed (5/5)"), out);
        assertTrue(out.contains("chat: You cannot deploy more than 5 drones"), out);
        assertTrue(out.contains("drones:gun_drone x1 \"Gun Drone\" | Ammo: 0/500 | No battery | Use on a block to deploy"), out);
    }

    @Test
    void batteryFitsOnlyForTheOwnerDrainsInFlightAndEmptyDrops() {
        // Alex's attempt to fit his battery to Steve's drone must be refused. Steve's battery
        // stays in slot 1 at 100%, and once fitted it gives the drone 60000 units.
        String fit = type("/give @s drones:gun_drone", "/give @s drones:drone_battery", "/give @s drones:drone_remote",
                "look 2.5 -60 2.5", "use", "player Alex", "/give @s drones:drone_battery", "look 2.5 -59.7 2.5", "use",
                "player Steve", "slot 1", "inv", "look 2.5 -59.7 2.5", "use", "near");
        assertTrue(fit.contains("chat: This is not your drone"), fit);
        assertTrue(fit.contains("*1 drones:drone_battery x1 \"Drone Battery\" | Charge: 100% | Holds 60000 units of charge"), fit);
        assertTrue(fit.contains("\"Gun Drone #1\" task IDLE status LANDED charge 60000"), fit);

        int drone = id("drones:gun_drone");
        // After button 6 the drone must be on sentry and flying, and 40 ticks of flight must draw
        // its charge below 60000.
        String flight = type("slot 2", "use", "send drones:select_drone " + drone, "send drones:press_button 6", "tick 40", "near");
        Matcher charge = Pattern.compile("task SENTRY status FLYING charge (\\d+)").matcher(flight);
        assertTrue(charge.find(), flight);
        assertTrue(Integer.parseInt(charge.group(1)) < 60000, flight);

        // At charge 0 the drone comes down at its spot as DEPLETED. Sneaking with the empty slot 1
        // and using the drone takes the battery back out at 0%.
        String empty = type("/drones battery 0", "tick 60", "near", "sneak on", "slot 1", "look 2.5 -60 2.5", "use", "inv");
        assertTrue(empty.contains("at 2.50 -60.00 2.50 hp 30.0 \"Gun Drone #1\" task IDLE status DEPLETED charge 0"), empty);
        assertTrue(empty.contains("*1 drones:drone_battery x1 \"Drone Battery\" bar 0/13 | Charge: 0%"), empty);
    }

    @Test
    void beltIsPressedFromRoundsAndSwappedOnTheDrone() {
        // Looking straight down, use 30 presses rounds in and reports progress on the action bar
        // until the 64 rounds run out.
        String press = type("/give @s drones:ammo_belt", "/give @s drones:rifle_ammo 64", "turn 0 -90", "use 30", "inv");
        assertTrue(press.contains("bar: Belt: 25/500 rounds\nbar: Belt: 50/500 rounds\n"
                + "bar: No rifle ammo to press in (64/500)"), press);
        assertTrue(press.contains("*0 drones:ammo_belt x1 \"Ammo Belt\" bar 2/13 | Rounds: 64/500"), press);
        assertFalse(press.contains("rifle_ammo x"), press);

        // Fitting the full belt from slot 0 swaps in the drone's empty belt. Using the drone with
        // the empty slot 2 then takes the loaded belt back out.
        String swap = type("/give @s drones:gun_drone", "slot 1", "look 0.5 -60 2.5", "use", "slot 0",
                "look 0.5 -59.7 2.5", "use", "inv", "slot 2", "use");
        assertTrue(swap.contains("bar: Belt fitted: 64/500 rounds"), swap);
        assertTrue(swap.contains("*0 drones:ammo_belt x1 \"Ammo Belt\" bar 0/13 | Rounds: 0/500"), swap);
        assertTrue(swap.contains("bar: Belt taken out: 64/500 rounds"), swap);
    }

    @Test
    void ownerPunchPicksTheDroneUpAndDeathBlastsAround() {
        // Alex's punch is refused. Steve's punch turns the drone back into an item that keeps its
        // number and the battery's charge.
        type("/give @s drones:gun_drone", "/give @s drones:drone_battery", "look 2.5 -60 2.5", "use", "slot 1",
                "look 2.5 -59.7 2.5", "use");
        String punch = type("player Alex", "look 2.5 -59.7 2.5", "attack", "player Steve", "attack", "inv");
        assertTrue(punch.contains("chat: This is not your drone"), punch);
        assertTrue(punch.contains(" 0 drones:gun_drone x1 \"Gun Drone #1\" | Ammo: 0/500 | Battery: 100%"), punch);

        // The drone is placed again with a creeper 2 blocks east. Its death must send a wreck
        // packet with its position and battery flag, and must hurt the creeper.
        String blast = type("slot 0", "look 2.5 -60 2.5", "use", "/summon creeper 4.5 -60 2.5",
                "/kill @e[type=drones:gun_drone]", "net", "near");
        assertTrue(blast.contains("got drones:drone_wreck pos=(2.5, -60.0, 2.5)"), blast);
        assertTrue(blast.contains("battery=true"), blast);
        Matcher creeper = Pattern.compile("minecraft:creeper at \\S+ \\S+ \\S+ hp ([\\d.]+)").matcher(blast);
        assertTrue(creeper.find() && Float.parseFloat(creeper.group(1)) < 20.0F, blast);
    }

    @Test
    void remotePairsAndPilotsWhileTheBodyFalls() {
        int drone = chargedDrone();
        String paired = type("net", "inv");
        assertTrue(paired.contains("got drones:drone_list drones=[DroneInfo[id="), paired);
        assertTrue(paired.contains("number=1, type=drones:gun_drone"), paired);
        assertTrue(paired.contains("linkable=true]] max=5 open=true"), paired);
        assertTrue(paired.contains("drones:drone_remote x1 \"Drone Remote\" | Paired to Steve"), paired);

        // Piloting leaves the body behind. Teleported 5 blocks up, Steve falls to -60 during the
        // 30 ticks and lands at hp 18.0. Button 5 then ends piloting without returning to the
        // menu.
        String pilot = type("/tp @s 0.5 -55 0.5", "me", "send drones:select_drone " + drone, "tick 30", "me",
                "send drones:press_button 5", "net");
        assertTrue(pilot.contains("Steve at 0.50 -55.00 0.50"), pilot);
        assertTrue(pilot.contains("Steve at 0.50 -60.00 0.50"), pilot);
        assertTrue(pilot.contains("hp 18.0"), pilot);
        assertTrue(pilot.contains("got drones:pilot_start entityId=" + drone), pilot);
        assertTrue(pilot.contains("got drones:pilot_body"), pilot);
        assertTrue(pilot.contains("chat: Disconnected from Gun Drone #1"), pilot);
        assertTrue(pilot.contains("got drones:pilot_end toMenu=false"), pilot);
    }

    @Test
    void sentryTakesOffAndLowBatteryLandsIt() {
        int drone = chargedDrone();
        String sentry = type("send drones:select_drone " + drone, "send drones:press_button 6", "tick 60", "near");
        assertTrue(sentry.contains("chat: Gun Drone #1 is on sentry"), sentry);
        assertTrue(sentry.contains("task SENTRY status FLYING"), sentry);
        // The drone must have left the ground, so its landed row at -60.00 2.50 must be gone.
        assertFalse(sentry.contains("-60.00 2.50 hp 30.0 \"Gun Drone #1\""), sentry);

        // With the charge set to 1, the drone must announce low battery and be back on the ground,
        // idle, within 300 ticks.
        String low = type("/drones battery 1", "tick 300", "near");
        assertTrue(low.contains("chat: Gun Drone #1: battery low, landing"), low);
        assertTrue(low.contains("-60.00 2.50 hp 30.0 \"Gun Drone #1\" task IDLE status LANDED"), low);
    }

    @Test
    void triggerFiresFourDamageRoundsThatBreakGlass() {
        int drone = chargedDrone();
        fitLoadedBelt();
        // The creeper stands 6 blocks past the drone, with glass at 0 -60 5 in the line between
        // them.
        type("/summon creeper 0.5 -60 8.5", "/setblock 0 -60 5 glass", "send drones:select_drone " + drone);
        // Each pilot_input line is sent once per tick with a tick after it, the way a client sends
        // its input.
        everyTick(6, "send drones:pilot_input 0.5 -60 2.5 0 0 0 0 1 0");
        String fire = everyTick(10, "send drones:pilot_input 0.5 -59 2.5 0 8 0 0 0 1");
        fire += type("near", "net", "block 0 -60 5");
        Matcher creeper = Pattern.compile("minecraft:creeper at \\S+ \\S+ \\S+ hp ([\\d.]+)").matcher(fire);
        assertTrue(creeper.find(), fire);
        float hp = Float.parseFloat(creeper.group(1));
        // Each hit takes 4 health, so the loss must be a whole multiple of 4. For example, hp 12
        // gives (20 - 12) % 4 = 0, while hp 14 would fail.
        assertTrue(hp < 20.0F && (20.0F - hp) % 4.0F == 0.0F, fire);
        assertTrue(count(fire, "got drones:gun_fire entityId=" + drone) >= 6, fire);
        assertTrue(fire.contains("hit=1"), fire);
        assertTrue(fire.contains("hit=2"), fire);
        // The glass must be broken by the rounds; the final block read must show air.
        assertTrue(fire.endsWith("> block 0 -60 5\nminecraft:air\n"), fire);
    }

    @Test
    void sentryShootsHostilesButSparesStandsBatsAndPlayers() {
        int drone = chargedDrone();
        fitLoadedBelt();
        // Alex, an armor stand and a bat stand near the drone with the creeper. After 200 ticks of
        // sentry, only the creeper may be gone; the others keep full health and their places.
        type("player Alex", "/tp @s -4.5 -60 6.5", "player Steve", "/summon creeper 10.5 -60 10.5",
                "/summon armor_stand 8.5 -60 2.5", "/summon bat 6.5 -60 6.5");
        String out = type("send drones:select_drone " + drone, "send drones:press_button 6", "tick 200", "near 32", "me");
        assertFalse(out.contains("minecraft:creeper"), out);
        assertTrue(out.contains("minecraft:armor_stand at 8.50 -60.00 2.50 hp 20.0"), out);
        assertTrue(out.contains("minecraft:bat at 6.50 -60.00 6.50 hp 20.0"), out);
        assertTrue(out.contains("minecraft:player at -4.50 -60.00 6.50 hp 20.0"), out);
    }

    @Test
    void swarmFormsWithAWingmanAndDisbands() {
        // twoDrones returns {leader, other}. Button 3 on the leader brings the swarm menu, and
        // selecting 1 with the other's id makes it a flying WINGMAN in a two-member swarm.
        int[] drones = twoDrones();
        String form = type("send drones:select_drone " + drones[0], "send drones:press_button 3", "net",
                "send drones:swarm_select 1 " + drones[1], "tick 40", "near", "net");
        assertTrue(form.contains("got drones:swarm_menu drones=[SwarmCandidate"), form);
        assertTrue(form.contains("\"Gun Drone #2\" task WINGMAN status FLYING"), form);
        assertTrue(form.contains("got drones:swarm_status members=2"), form);

        // swarm_select 0 disbands the swarm: the wingman drops to HOLD and the pilot gets a
        // notice.
        String off = type("send drones:swarm_select 0", "tick 5", "near", "net");
        assertTrue(off.contains("\"Gun Drone #2\" task HOLD"), off);
        assertTrue(off.contains("got drones:pilot_notice message=\"Swarm off\""), off);
    }

    @Test
    void hostileMobsTargetDronesAndGhastsOnlyNearInHeight() {
        // No battery is fitted, so the drone stays on the ground. The creeper and the ghast 3
        // blocks above it must target the drone; the ghast 10 blocks up must not.
        type("/give @s drones:gun_drone", "look 0.5 -60 2.5", "use", "/summon creeper 6.5 -60 2.5",
                "/summon ghast 0.5 -50 10.5", "/summon ghast -6.5 -57 2.5", "tick 100");
        int drone = id("drones:gun_drone");
        String out = type("near 32");
        assertTrue(out.contains("minecraft:creeper at 6.50 -60.00 2.50 hp 20.0 target #" + drone), out);
        assertTrue(out.contains("minecraft:ghast at -6.50 -57.00 2.50 hp 20.0 target #" + drone), out);
        // The row must end right after the health, so this ghast has no target.
        assertTrue(out.contains("minecraft:ghast at 0.50 -50.00 10.50 hp 20.0\n"), out);
    }

    @Test
    void workingDronesKeepTheirChunksTheCameraMovesTheViewAndTheOwnerWakesThem() {
        int drone = chargedDrone();
        // Steve moves 1000 blocks away while the drone works. After 300 ticks the drone's chunk
        // 0,0 must still be loaded, and chunk 8,0 must not be.
        type("send drones:select_drone " + drone, "send drones:press_button 6", "/tp @s 1000.5 -60 0.5", "tick 300");
        assertTrue(game.server().overworld().hasChunk(0, 0));
        assertFalse(game.server().overworld().hasChunk(8, 0));

        // Selecting the drone moves the view to its camera, which must load chunk 8,0.
        String camera = type("send drones:select_drone " + drone, "tick 5", "net");
        assertTrue(camera.contains("got drones:pilot_start"), camera);
        assertTrue(game.server().overworld().hasChunk(8, 0));

        // After button 6 and a reload, the drone's chunk must be loaded again and chunk 8,0
        // dropped.
        type("send drones:press_button 6", "reload", "tick 1");
        assertTrue(game.server().overworld().hasChunk(0, 0));
        assertFalse(game.server().overworld().hasChunk(8, 0));
    }

    @Test
    void batteryCommandSetsChargeOrSaysWhy() {
        // The first command finds no drone and the second finds one without a battery. The third
        // sets 50%, which is 30000 of 60000. 101 is rejected by the argument's range, and 20%
        // through an entity selector gives 12000.
        String out = type("/drones battery 50", "/give @s drones:gun_drone", "/give @s drones:drone_battery",
                "look 0.5 -60 2.5", "use", "/drones battery 50", "slot 1", "look 0.5 -59.7 2.5", "use",
                "/drones battery 50", "near", "/drones battery 101", "/drones battery 20 @e[type=drones:gun_drone]", "near");
        assertTrue(out.contains("chat: No drone found"), out);
        assertTrue(out.contains("chat: The drone has no battery fitted"), out);
        assertTrue(out.contains("chat: Set the battery of Gun Drone #1 to 50%"), out);
        assertTrue(out.contains("\"Gun Drone #1\" task IDLE status LANDED charge 30000"), out);
        assertTrue(out.contains("chat: Integer must not be more than 100, found 101"), out);
        assertTrue(out.contains("\"Gun Drone #1\" task IDLE status LANDED charge 12000"), out);
    }

    @Test
    void ledgerOfDronesSurvivesAReload() {
        chargedDrone();
        // After the reload the held remote is used again; the list must hold exactly one drone, at
        // its saved spot.
        String out = type("reload", "use", "net");
        assertTrue(out.contains("Steve joined"), out);
        assertTrue(out.contains("got drones:drone_list drones=[DroneInfo[id="), out);
        assertTrue(out.contains("number=1, type=drones:gun_drone, pos=(0.5, -60.0, 2.5)"), out);
        assertEquals(1, count(out, "DroneInfo["), out);
    }
}
