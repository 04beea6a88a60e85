// Stand-in for Minecraft's Explosion (the game is not available here): a blast, and what blasts do to blocks.
package net.minecraft.world.level;

public interface Explosion {
    /**
     * Minecraft also has DESTROY_WITH_DECAY and TRIGGER_BLOCK.
     */
    enum BlockInteraction {
        KEEP,
        DESTROY
    }
}
