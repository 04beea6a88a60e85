package net.solvatro.drones.client.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.solvatro.drones.InGame;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The remote's press sequence, ticked by hand (one press at a time; a power press lasts 10 ticks, a button 6). */
class RemoteAnimatorTest extends InGame {

    private static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            RemoteAnimator.tick(Minecraft.getInstance());
        }
    }

    @BeforeEach
    void idle() {
        ticks(10);
    }

    @Test
    void powerPressHoldsBackTheListUntilItEndsAndIsNotRestarted() {
        assertTrue(RemoteAnimator.powerPressDone());
        RemoteAnimator.startPowerPress();
        ticks(6);
        RemoteAnimator.startPowerPress();
        assertFalse(RemoteAnimator.powerPressDone());
        ticks(3);
        assertTrue(RemoteAnimator.isPressing());
        ticks(1);
        assertTrue(RemoteAnimator.powerPressDone());
        assertFalse(RemoteAnimator.isPressing());
    }

    @Test
    void buttonPressClicksAtTheBottomAndRunsItsActionOnceWhenBackUpWhichMayPressAgain() {
        List<String> done = new ArrayList<>();
        int sounds = Minecraft.getInstance().getSoundManager().played().size();
        RemoteAnimator.startPress(2, () -> {
            done.add("first");
            RemoteAnimator.startPress(3, () -> done.add("second"));
        });
        assertTrue(RemoteAnimator.powerPressDone());
        ticks(3);
        assertEquals("drones:remote.click", Minecraft.getInstance().getSoundManager().played().get(sounds)
                .getLocation().toString());
        ticks(2);
        assertEquals(List.of(), done);
        ticks(1);
        assertEquals(List.of("first"), done);
        assertEquals(3, RemoteAnimator.pressedButton());
        ticks(12);
        assertEquals(List.of("first", "second"), done);
        assertFalse(RemoteAnimator.isPressing());
    }
}
