// Stand-in for Minecraft's ServerboundCustomPayloadPacket (the game is not available here): a payload's type id and encoded bytes.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;

/**
 * Carries an id and raw bytes, not Minecraft's payload object.
 */
public record ServerboundCustomPayloadPacket(Identifier id, byte[] data) implements Packet<Object> {
}
