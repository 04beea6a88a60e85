// Stand-in for Minecraft's ClientboundCustomPayloadPacket (the game is not available here): a payload's type id and encoded bytes.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.Identifier;

/**
 * Carries an id and raw bytes, where Minecraft's packet holds the payload object.
 */
public record ClientboundCustomPayloadPacket(Identifier id, byte[] data) implements Packet<ClientGamePacketListener> {
}
