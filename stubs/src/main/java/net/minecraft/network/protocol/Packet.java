// Stand-in for Minecraft's Packet (the game is not available here): a message to the other side, for a listener of type T.
package net.minecraft.network.protocol;

/**
 * Declares no methods, where Minecraft's Packet declares its type and a handle method for the
 * listener.
 */
public interface Packet<T> {
}
