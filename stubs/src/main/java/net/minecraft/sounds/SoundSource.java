// Stand-in for Minecraft's SoundSource (the game is not available here): the volume category of a played sound.
package net.minecraft.sounds;

/**
 * Lacks several of Minecraft's categories.
 */
public enum SoundSource {
    MASTER,
    BLOCKS,
    HOSTILE,
    NEUTRAL,
    PLAYERS
}
