/*
 * Pushes feed payloads from the server side straight to the test player and reads the client's
 * feed phase from the screen dump. This lets each change between UPLINK, CLIP, STATIC, ENDING and
 * off be checked tick by tick. The render dump shows which entity the camera is on and whether it
 * sits behind it. A last test checks that a fresh jump makes the client send a leave packet.
 */
package net.solvatro.drones.client.slaughterbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.solvatro.drones.InGame;
import net.solvatro.drones.slaughterbot.SlaughterbotNet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The feed's phases as the server's feed payloads drive them. */
class FeedClientTest extends InGame {
    @BeforeEach
    void noFeedLeftRunning() {
        type("tick 15"); // closes a feed an earlier test left ending: the feed's state outlives a world
    }

    private void server(CustomPacketPayload payload) {
        // The payload goes directly to the player's connection, so the tests set the feed's phases
        // without any server mission behind them.
        ServerPlayNetworking.send(game.player(), payload);
    }

    /** The feed's phase after {@code ticks} ticks, or "off". */
    private String phaseAfter(int ticks) {
        String out = type("tick " + ticks, "screen");
        int at = out.indexOf(", feed ");
        // The phase is the word after ", feed " (7 characters), up to the next space.
        return at < 0 ? "off" : out.substring(at + 7, out.indexOf(' ', at + 7));
    }

    @Test
    void clipRidesTheDroneStaticHoldsTheNextClipTwelveTicksAndTheEndClosesAfterItsStatic() {
        // Without a mission the slaughterbot blows itself up 5 to 24 ticks on: it is ridden on tick 3, then killed.
        type("/summon drones:slaughterbot 0.5 -57 6.5", "tick 1");
        int bot = id("drones:slaughterbot");
        server(new SlaughterbotNet.FeedStart("Test"));
        assertEquals("UPLINK", phaseAfter(1));
        // A clip naming the live bot starts CLIP with the camera behind that entity.
        server(new SlaughterbotNet.FeedClip(bot, -1, 1));
        assertEquals("CLIP", phaseAfter(1));
        String render = type("render");
        assertTrue(render.contains(", behind, on #" + bot), render);
        type("/kill @e[type=drones:slaughterbot]");
        // A clip naming no entity, once the bot is dead, shows static.
        server(new SlaughterbotNet.FeedClip(-1, -1, 1));
        assertEquals("STATIC", phaseAfter(1));
        server(new SlaughterbotNet.FeedClip(bot, -1, 2));
        // Counting the tick already spent in static, the next clip is held 12 ticks: still STATIC
        // after 11, CLIP on the 12th.
        assertEquals("STATIC", phaseAfter(10));
        assertEquals("CLIP", phaseAfter(1));
        server(new SlaughterbotNet.FeedEnd());
        // After FeedEnd the feed stays ENDING for 14 ticks and is off on the 15th, which the
        // 15-tick wait before each test covers.
        assertEquals("ENDING", phaseAfter(14));
        assertEquals("off", phaseAfter(1));
        render = type("render");
        assertTrue(render.contains(", on #" + game.player().getId()) && !render.contains("behind"), render);
    }

    @Test
    void aFreshJumpLeavesTheFeedButTheJumpHeldWhenItOpenedDoesNot() {
        // A jump already held when the feed opens is ignored; only a release and a new press
        // leaves it.
        type("hold key.jump");
        server(new SlaughterbotNet.FeedStart("Test"));
        assertEquals("UPLINK", phaseAfter(3));
        type("release key.jump", "tick 1", "hold key.jump");
        assertEquals("ENDING", phaseAfter(1));
        String net = type("net");
        assertTrue(net.contains("sent drones:feed_leave"), net);
    }
}
