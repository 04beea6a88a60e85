// Stand-in for Minecraft's ClientboundLevelParticlesPacket (the game is not available here): particles a client spawns round a point.
package net.minecraft.network.protocol.game;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;

/**
 * Has no override-limiter or always-show flags, unlike Minecraft's packet, which carries both.
 */
public record ClientboundLevelParticlesPacket(ParticleOptions particle, double x, double y, double z, double xDist,
                                              double yDist, double zDist, double maxSpeed, int count)
        implements Packet<ClientGamePacketListener> {
}
