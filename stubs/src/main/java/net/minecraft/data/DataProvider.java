// Stand-in for Minecraft's DataProvider (the game is not available here): one producer of generated data.
package net.minecraft.data;

public interface DataProvider {
    /**
     * Minecraft's run takes a CachedOutput and returns a CompletableFuture.
     */
    void run();

    String getName();
}
