// Stand-in for Minecraft's RandomSource (the game is not available here): a random number source.
package net.minecraft.util;

import java.util.Random;

public class RandomSource {
    private static final Random SEEDS = new Random(0x5EEDL);

    private final Random random;

    protected RandomSource(long seed) {
        this.random = new Random(seed);
    }

    /** Seeds come from one fixed sequence, so a run that repeats its steps repeats its numbers. */
    public static RandomSource create() {
        synchronized (SEEDS) {
            // Minecraft instead gives each new source a time-based unique seed, so its runs do not
            // repeat.
            return new RandomSource(SEEDS.nextLong());
        }
    }

    public int nextInt(int bound) {
        return random.nextInt(bound);
    }

    public long nextLong() {
        return random.nextLong();
    }

    public float nextFloat() {
        return random.nextFloat();
    }

    public double nextDouble() {
        return random.nextDouble();
    }

    public double nextGaussian() {
        return random.nextGaussian();
    }
}
