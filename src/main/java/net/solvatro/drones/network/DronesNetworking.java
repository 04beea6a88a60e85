/*
 * Declares the mod's custom packet types and wires up how the server handles the ones clients
 * send. registerPayloads binds each payload type to its codec in the clientbound or serverbound
 * play registry, which is how payloads of these types get encoded and decoded. The receivers pass
 * each decoded client request, along with the sending player taken from the connection context, to
 * DroneLink. send and sendAround are the outbound paths; sendAround delivers one payload to every
 * tracker of an entity and to the drone's pilot.
 */
package net.solvatro.drones.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.solvatro.drones.drone.AbstractDroneEntity;
import net.solvatro.drones.drone.DroneButton;
import net.solvatro.drones.drone.link.DroneLink;

/** Payload registration plus the server receiver glue (client → server). */
public final class DronesNetworking {
    private DronesNetworking() {}

    /** Sends a payload to a single client (server → client shorthand). */
    public static void send(ServerPlayer player, DronePayloads.Payload payload) {
        ServerPlayNetworking.send(player, payload);
    }

    /** Registers payload types in both directions. */
    public static void registerPayloads() {
        // server → client
        PayloadTypeRegistry<RegistryFriendlyByteBuf> s2c = PayloadTypeRegistry.clientboundPlay();
        // Calling cast() widens each payload's codec to the buffer type this registry expects. The
        // ten types listed here are the ones the server sends.
        s2c.register(DronePayloads.DroneList.TYPE, DronePayloads.DroneList.CODEC.cast());
        s2c.register(DronePayloads.SwarmMenu.TYPE, DronePayloads.SwarmMenu.CODEC.cast());
        s2c.register(DronePayloads.PilotStart.TYPE, DronePayloads.PilotStart.CODEC.cast());
        s2c.register(DronePayloads.PilotEnd.TYPE, DronePayloads.PilotEnd.CODEC.cast());
        s2c.register(DronePayloads.PilotCorrection.TYPE, DronePayloads.PilotCorrection.CODEC.cast());
        s2c.register(DronePayloads.PilotNotice.TYPE, DronePayloads.PilotNotice.CODEC.cast());
        s2c.register(DronePayloads.PilotBody.TYPE, DronePayloads.PilotBody.CODEC.cast());
        s2c.register(DronePayloads.SwarmStatus.TYPE, DronePayloads.SwarmStatus.CODEC.cast());
        s2c.register(DronePayloads.GunFire.TYPE, DronePayloads.GunFire.CODEC.cast());
        s2c.register(DronePayloads.DroneWreck.TYPE, DronePayloads.DroneWreck.CODEC.cast());

        // client → server
        PayloadTypeRegistry<RegistryFriendlyByteBuf> c2s = PayloadTypeRegistry.serverboundPlay();
        // These seven types are accepted from clients, and each has a matching receiver in
        // registerServerReceivers.
        c2s.register(DronePayloads.RequestList.TYPE, DronePayloads.RequestList.CODEC.cast());
        c2s.register(DronePayloads.SelectDrone.TYPE, DronePayloads.SelectDrone.CODEC.cast());
        c2s.register(DronePayloads.PilotInput.TYPE, DronePayloads.PilotInput.CODEC.cast());
        c2s.register(DronePayloads.PressButton.TYPE, DronePayloads.PressButton.CODEC.cast());
        c2s.register(DronePayloads.RequestSwarmMenu.TYPE, DronePayloads.RequestSwarmMenu.CODEC.cast());
        c2s.register(DronePayloads.SwarmSelect.TYPE, DronePayloads.SwarmSelect.CODEC.cast());
        c2s.register(DronePayloads.ExitPilot.TYPE, DronePayloads.ExitPilot.CODEC.cast());
    }

    /**
     * Sends a payload to every player tracking the entity, plus its pilot if
     * that player isn't close enough to track it (so the pilot always receives).
     */
    public static void sendAround(Entity entity, DronePayloads.Payload payload) {
        // Only drones can have a pilot, so for any other entity pilot stays null and only trackers
        // receive the payload.
        ServerPlayer pilot = entity instanceof AbstractDroneEntity d ? DroneLink.getPilot(d) : null;
        boolean pilotDone = false;
        for (ServerPlayer p : PlayerLookup.tracking(entity)) {
            send(p, payload);
            // Reference comparison records whether the pilot was already one of the trackers, so
            // the pilot gets one copy, not two.
            pilotDone |= (p == pilot);
        }
        // Example: if trackers A and B are in range and pilot C is out of range, A, B and then C
        // receive it. If A is the pilot, only A and B receive it.
        if (pilot != null && !pilotDone) send(pilot, payload);
    }

    /** Server-side receivers. */
    public static void registerServerReceivers() {
        // Each handler takes the decoded payload p and takes the acting player from ctx.player(),
        // never from payload fields. The false passed to sendList and sendSwarmMenu is a DroneLink
        // flag.
        ServerPlayNetworking.registerGlobalReceiver(DronePayloads.RequestList.TYPE,
                (p, ctx) -> DroneLink.sendList(ctx.player(), false));
        ServerPlayNetworking.registerGlobalReceiver(DronePayloads.SelectDrone.TYPE,
                (p, ctx) -> DroneLink.select(ctx.player(), p.droneId()));
        ServerPlayNetworking.registerGlobalReceiver(DronePayloads.PilotInput.TYPE,
                (p, ctx) -> DroneLink.handleInput(ctx.player(), p));
        ServerPlayNetworking.registerGlobalReceiver(DronePayloads.PressButton.TYPE,
                (p, ctx) -> DroneLink.pressButton(ctx.player(), DroneButton.byId(p.button())));
        ServerPlayNetworking.registerGlobalReceiver(DronePayloads.RequestSwarmMenu.TYPE,
                (p, ctx) -> DroneLink.sendSwarmMenu(ctx.player(), false));
        ServerPlayNetworking.registerGlobalReceiver(DronePayloads.SwarmSelect.TYPE,
                (p, ctx) -> DroneLink.selectSwarm(ctx.player(), p.wingmen()));
        ServerPlayNetworking.registerGlobalReceiver(DronePayloads.ExitPilot.TYPE,
                (p, ctx) -> { if (DroneLink.isPiloting(ctx.player())) DroneLink.end(ctx.player(), p.toMenu()); });
    }
}
