package net.solvatro.drones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.level.material.MapColor;
import net.solvatro.drones.client.slaughterbot.MapCache;
import net.solvatro.drones.slaughterbot.map.MapTone;

import org.junit.jupiter.api.Test;

/**
 * The tablet, the feed, blasts and concussion on the client, played from typed lines (J22, J24, J25, the
 * blasts of J32). The tablet's cursor starts at 320 232 of its 640 x 400 screen and moves 0.8 of a mouse move.
 */
class TabletJobsTest extends InGame {

    /** A box with 64 units and its lid open at 0 -60 2, and the tablet raised (looking up, away from the box). */
    private void raisedTablet() {
        type("/give @s drones:slaughterbots_box", "/give @s drones:slaughterbot 64", "/give @s drones:tablet",
                "look 0.5 -60 2.5", "use", "look 0.5 -59.8 2.5", "use", "slot 1", "use", "slot 2", "turn 0 -30",
                "tick 1", "press key.use", "tick 10");
    }

    @Test
    void tabletStrikesAnAreaPickedOnItsMapByTouch() {
        raisedTablet();
        String out = type("/summon creeper 20.5 -60 20.5", "screen", "mouse 207.5 -60", "tick 1", "press mouse.right",
                "tick 1", "screen", "mouse -195 48.75", "tick 1", "press mouse.right", "tick 13", "screen",
                "mouse 0 112.5", "tick 1", "press mouse.right", "tick 2", "screen", "net", "tick 30", "screen");
        assertTrue(out.contains("screen: none, tablet HOME"), out);
        assertTrue(out.contains("screen: none, tablet MAP"), out);
        assertTrue(out.contains("got drones:tablet_map_tile level=3"), out);
        assertTrue(out.contains("screen: none, tablet RADIUS"), out);
        assertTrue(out.contains("got drones:tablet_plan ok=true"), out);
        assertTrue(out.contains("sent drones:tablet_order x2, last: mode=3 groups=2 key=-1 name= radius=32 x=20 z=20 launch=true"), out);
        assertTrue(out.contains("chat: [Swarm] Launching 32 units at Point 20, 20."), out);
        assertTrue(out.contains("screen: none, tablet SENDING"), out);
        assertTrue(out.substring(out.lastIndexOf("> screen")).contains("screen: none\n"), out); // lowered once sent
    }

    /**
     * The tablet's map colours a loaded chunk by each column's top block, again when a block changes, and
     * keeps what it saw in the game folder for the next join (here far away, after a reload).
     */
    @Test
    void theMapColoursLoadedChunksByTheirTopBlocksAndKeepsThem() {
        type("tick 1");
        assertEquals(MapTone.tone(MapColor.GRASS.col, 1F), MapCache.colorAt(0, 0));
        type("/setblock 0 -61 0 sand", "tick 1", "/tp @s 3000.5 -60 0.5", "reload", "tick 1");
        assertEquals(MapTone.tone(MapColor.SAND.col, 1F), MapCache.colorAt(0, 0));
    }

    /** Keys reach the tablet as GLFW codes, so X (88) types an x instead of confirming. */
    @Test
    void tabletTakesGlfwKeysAndTheXKeyTypesAnX() {
        raisedTablet();
        String out = type("press mouse.right", "tick 1", "type alex", "press x", "type x", "tick 1", "screen",
                "press backspace", "press enter", "tick 2", "screen", "net", "press escape", "tick 1", "screen");
        assertTrue(out.contains("type x\n> tick 1\ntime 13\n> screen\nscreen: none, tablet PLAYER\n"), out);
        assertTrue(out.contains("screen: none, tablet PLAYER_CONFIRM"), out);
        assertTrue(out.contains("sent drones:tablet_order mode=1 groups=0 key=-1 name=alex"), out);
        assertTrue(out.substring(out.lastIndexOf("> screen")).contains("tablet PLAYER\n"), out);
    }

    /** The feed's cursor starts at 320 300 of its 640 x 360 space, over the SKIP, RECALL, ABORT and EXIT buttons at y 328-350. */
    @Test
    void feedStartsAtTheTargetFollowsADroneAndItsButtonsSkipAndExit() {
        String out = type("/give @s drones:slaughterbots_box", "/give @s drones:slaughterbot 64", "/give @s drones:tablet",
                "look 0.5 -60 2.5", "use", "look 0.5 -59.8 2.5", "use", "slot 1", "use", "slot 2",
                "/summon creeper 40.5 -60 40.5", "send drones:tablet_order 3 7 0 \"\" 8 40 40 true", "tick 150",
                "screen", "render", "mouse -247.5 48.75", "press mouse.right", "mouse 495 0", "press mouse.right",
                "tick 2", "screen", "net");
        assertTrue(out.contains("screen: none, feed CLIP \"Point 40, 40\""), out);
        Matcher camera = Pattern.compile("camera at ([\\d.]+) \\S+ ([\\d.]+) .* fov 46").matcher(out);
        assertTrue(camera.find() && Float.parseFloat(camera.group(1)) > 20 && Float.parseFloat(camera.group(2)) > 20, out);
        assertTrue(out.contains("sent drones:feed_act act=0"), out);
        assertTrue(out.contains("chat: [Swarm] You left the feed; the swarm carries on."), out);
        assertTrue(out.contains("screen: none, feed ENDING"), out);
        assertTrue(out.contains("got drones:feed_start label=Point 40, 40"), out);
    }

    @Test
    void aKillBlastWoundsItsVictimWhileTheUnitsBuzz() {
        String out = type("/give @s drones:slaughterbots_box", "/give @s drones:slaughterbot 64", "/give @s drones:tablet",
                "look 0.5 -60 2.5", "use", "look 0.5 -59.8 2.5", "use", "slot 1", "use", "slot 2",
                "/summon creeper 8.5 -60 8.5", "send drones:tablet_order 3 7 0 \"\" 8 8 8 true", "tick 60", "heard");
        assertTrue(out.contains("playing: drones:slaughterbot.buzz"), out);
        for (int i = 0; i < 30 && !out.contains("LivingEntityRenderer 2 ("); i++) {
            out = type("tick 4", "render");
        }
        assertTrue(out.contains("LivingEntityRenderer 2 (4 vertices"), out); // the creeper and the wound's quad
        assertTrue(out.contains("DustParticle x"), out);
    }

    @Test
    void aConcussedPlayerSeesTheWhiteOutHearsTheRingAndLooksLate() {
        type("player Alex", "/tp @s 8.5 -60 8.5", "/give @s drones:slaughterbots_box", "/give @s drones:slaughterbot 64",
                "look 8.5 -60 10.5", "use", "look 8.5 -59.8 10.5", "use", "slot 1", "use", "/give @s drones:tablet",
                "slot 0", "player Steve", "/summon creeper 3.5 -60 3.5", "player Alex",
                "send drones:tablet_order 2 7 0 \"\" 16 0 0 true", "player Steve", "tick 100");
        String out = type("me", "screen", "heard", "mouse 100 0", "tick 2", "me");
        assertTrue(out.contains("effect drones:concussed"), out);
        Matcher fills = Pattern.compile("(\\d+) fills").matcher(out);
        assertTrue(fills.find() && Integer.parseInt(fills.group(1)) > 10, out);
        assertTrue(out.contains("playing: ") && out.contains("drones:concussion.ring"), out);
        Matcher yaw = Pattern.compile("Steve at \\S+ \\S+ \\S+ yaw ([-\\d.]+)").matcher(out);
        assertTrue(yaw.find(), out);
        float before = Float.parseFloat(yaw.group(1));
        assertTrue(yaw.find(), out);
        float after = Float.parseFloat(yaw.group(1));
        assertTrue(after > before && after < before + 5, before + " -> " + after); // 15 degrees unconcussed
    }
}
