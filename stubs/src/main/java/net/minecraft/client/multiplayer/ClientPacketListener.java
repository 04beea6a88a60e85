// Stand-in for Minecraft's ClientPacketListener (no sockets here): the client end of the integrated game's loopback connection.
package net.minecraft.client.multiplayer;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Queue;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueInput;

public class ClientPacketListener {
    /** Packets for the server, oldest first, until the server side takes them. */
    public final Queue<Packet<?>> outbox = new ArrayDeque<>();
    /** Chat lines and commands (starting with /) for the server, oldest first. */
    public final Queue<String> chatOut = new ArrayDeque<>();
    private final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void send(Packet<?> packet) {
        outbox.add(packet);
    }

    public void sendChat(String message) {
        chatOut.add(message);
    }

    /** A packet from the server: mod payloads go to their receivers, sounds to the sound manager, particles to the level, block-entity data to its block entity. */
    public void handle(Packet<?> packet) {
        if (packet instanceof ClientboundBlockEntityDataPacket data) {
            BlockEntity be = minecraft.level.getBlockEntity(data.pos());
            if (be != null && be.getType() == data.type()) {
                be.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, minecraft.level.registryAccess(),
                        data.tag()));
            }
        } else if (packet instanceof ClientboundCustomPayloadPacket payload) {
            ClientPlayNetworking.receive(minecraft, payload);
        } else if (packet instanceof ClientboundSoundPacket sound) {
            // A fresh unseeded random in this stub; Minecraft seeds the sound's random from the
            // packet's seed.
            minecraft.getSoundManager().play(new SimpleSoundInstance(sound.sound().value().location(), sound.source(),
                    sound.volume(), sound.pitch(), RandomSource.create(), false, 0, SoundInstance.Attenuation.LINEAR,
                    sound.x(), sound.y(), sound.z(), false));
        } else if (packet instanceof ClientboundLevelParticlesPacket p) {
            addParticles(p);
        }
    }

    /** The packet's count of particles, scattered round its point by its spread, moving at random on the scale of its speed. */
    private void addParticles(ClientboundLevelParticlesPacket p) {
        ClientLevel level = minecraft.level;
        RandomSource r = level.getRandom();
        // A count of zero spawns nothing in this stub; Minecraft then makes one particle at the
        // point, moving at the spread times the speed.
        for (int i = 0; i < p.count(); i++) {
            level.addParticle(p.particle(), p.x() + r.nextGaussian() * p.xDist(), p.y() + r.nextGaussian() * p.yDist(),
                    p.z() + r.nextGaussian() * p.zDist(), r.nextGaussian() * p.maxSpeed(),
                    r.nextGaussian() * p.maxSpeed(), r.nextGaussian() * p.maxSpeed());
        }
    }

    /** The players in the client's world. */
    public Collection<PlayerInfo> getOnlinePlayers() {
        // Built from the level's players in this stub; Minecraft's list comes from the server's
        // player-info packets.
        return minecraft.level.players().stream().map(p -> new PlayerInfo(p.getGameProfile())).toList();
    }
}
