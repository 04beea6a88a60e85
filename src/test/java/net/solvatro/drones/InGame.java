/*
 * Base for tests that play the game. Each instance starts the game printing into a byte buffer, so
 * typed console lines can be read back as text, and the server is stopped after every test.
 * Helpers type lines, find entity ids in the near listing, repeat a line every tick, and set up
 * two powered drones.
 */
package net.solvatro.drones;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;

import standin.Console;
import standin.Main;

/**
 * A test that plays the game: the same start as the program (the mod loads once per JVM, with its
 * mixins applied by the game class loader), a fresh flat world and player per test, typed lines in.
 */
public abstract class InGame {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Field order matters: printed must exist before start writes into it, and startup is read
     * right after start, before any type call resets the buffer.
     */
    protected final Console game = Main.start(new PrintStream(printed, true, StandardCharsets.UTF_8));
    /** What the start printed. */
    protected final String startup = printed.toString(StandardCharsets.UTF_8);

    /** Types the lines into the console; returns what they printed. */
    protected String type(String... lines) {
        // Resetting first means each call returns only what its own lines printed.
        printed.reset();
        for (String line : lines) {
            game.line(line);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** The id of the nearest entity of {@code type} (such as drones:gun_drone), read from the {@code near} listing. */
    protected int id(String type) {
        // The first match in the near 64 listing is taken; no match fails the test.
        Matcher m = Pattern.compile("#(\\d+) " + Pattern.quote(type) + " ").matcher(type("near 64"));
        assertTrue(m.find(), "no " + type + " near");
        return Integer.parseInt(m.group(1));
    }

    /** Types {@code line} then one tick, {@code ticks} times; returns what it printed. */
    protected String everyTick(int ticks, String line) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < ticks; i++) {
            out.append(type(line, "tick 1"));
        }
        return out.toString();
    }

    /** Two powered gun drones on the ground, the creative player holding the remote: {leader, other}. */
    protected int[] twoDrones() {
        type("/gamemode creative", "/give @s drones:gun_drone", "/give @s drones:drone_battery 2",
                "/give @s drones:drone_remote", "look 0.5 -60 2.5", "use", "look 2.5 -60 0.5", "use",
                "slot 1", "look 0.5 -59.7 2.5", "use", "slot 2", "look 2.5 -59.7 0.5", "use", "slot 3", "use");
        String near = type("near");
        // The other drone is told apart by its x of 2.50. id gives the first gun drone listed,
        // which callers take as the leader.
        Matcher other = Pattern.compile("#(\\d+) drones:gun_drone at 2.50").matcher(near);
        assertTrue(other.find(), near);
        return new int[] {id("drones:gun_drone"), Integer.parseInt(other.group(1))};
    }

    @AfterEach
    void stopServer() {
        game.server().stopServer();
    }
}
