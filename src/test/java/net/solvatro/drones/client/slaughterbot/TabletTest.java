/*
 * Raises the tablet before each test and moves through its screens by keys, typed text and mouse
 * moves, reading the current screen name from the screen dump a tick later. The tests cover the
 * player-name field, the drag threshold of a touch, and the typed-coordinates path from HOME
 * through MAP to COORDS and RADIUS. Each escape steps back one screen.
 */
package net.solvatro.drones.client.slaughterbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.solvatro.drones.InGame;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The tablet's screens on keys and touches. Raised, it shows HOME with its cursor on the PLAYER tile; a
 * window pixel of mouse moves the cursor 0.8 tablet pixels.
 */
class TabletTest extends InGame {

    @BeforeEach
    void raised() {
        // The 12-tick wait lets the raise finish before any input arrives.
        type("tick 1", "/give @s drones:tablet", "tick 1", "press key.use", "tick 12");
    }

    /** The tablet's screen after a tick. */
    private String tablet() {
        String out = type("tick 1", "screen");
        // Only the line starting with "screen: " is kept, so other dump lines cannot break the
        // comparisons.
        return out.substring(out.indexOf("screen: "), out.indexOf('\n', out.indexOf("screen: ")));
    }

    @Test
    void playerHuntNeedsThreeLettersAndEscapeStepsBackToHomeThenLowers() {
        // A touch on the PLAYER tile, where the cursor starts, opens the name field.
        type("press mouse.right");
        for (int i = 0; i < 16; i++) {
            type("press backspace"); // a name typed earlier stays in the field
        }
        assertEquals("screen: none, tablet PLAYER", tablet());
        type("type ab", "press enter");
        // Two letters are too few, so enter stays on PLAYER.
        assertEquals("screen: none, tablet PLAYER", tablet());
        // Every key goes to the field while typing, so E does not open the inventory.
        type("type c", "press e", "press enter");
        assertEquals("screen: none, tablet PLAYER_CONFIRM", tablet());
        type("press escape");
        assertEquals("screen: none, tablet PLAYER", tablet());
        type("press escape");
        assertEquals("screen: none, tablet HOME", tablet());
        type("press escape");
        assertEquals("screen: none", tablet());
    }

    @Test
    void aTouchThatMovesMoreThanFivePixelsIsADragAndActivatesNothing() {
        // 8 window pixels move the cursor 6.4 tablet pixels, more than 5, so the touch is a drag;
        // 5 window pixels are only 4, so it is a touch that opens PLAYER.
        type("hold mouse.right", "mouse 8 0", "tick 1", "release mouse.right");
        assertEquals("screen: none, tablet HOME", tablet());
        type("hold mouse.right", "mouse 5 0", "tick 1", "release mouse.right");
        assertEquals("screen: none, tablet PLAYER", tablet());
    }

    @Test
    void typedCoordinatesAimTheAreaOrderAndEscapeStepsBackThroughTheMap() {
        // Right to the AREA tile; on its map, down-left to TYPE X / Z.
        type("mouse 207.5 0", "tick 1", "press mouse.right");
        assertEquals("screen: none, tablet MAP", tablet());
        // At 0.8 tablet pixels each, this moves the cursor 82 left and 78 down; the move before it
        // went 166 right.
        type("mouse -102.5 97.5", "tick 1", "press mouse.right");
        assertEquals("screen: none, tablet COORDS", tablet());
        // The stray x drops out of the first field, giving 100; tab moves to Z, and enter sends
        // the order without launching and opens RADIUS.
        type("type 1x00", "press tab", "type -50", "press enter");
        assertEquals("screen: none, tablet RADIUS", tablet());
        String net = type("net");
        assertTrue(net.contains("sent drones:tablet_order mode=3 ") && net.contains(" x=100 z=-50 launch=false"), net);
        type("press escape");
        assertEquals("screen: none, tablet MAP", tablet());
        type("press escape");
        assertEquals("screen: none, tablet HOME", tablet());
    }
}
