package net.solvatro.drones.client;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.solvatro.drones.client.effects.GunEffects;
import net.solvatro.drones.client.effects.WreckEffects;
import net.solvatro.drones.client.pilot.PilotClient;
import net.solvatro.drones.client.remote.RemoteAnimator;
import net.solvatro.drones.client.screen.DroneSelectScreen;
import net.solvatro.drones.network.DronePayloads;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side payload glue: registers the receivers and sends C2S payloads.
 */
public final class ClientNet {

    /** A drone menu waiting for the remote's power-press animation to finish. */
    @Nullable private static DronePayloads.DroneList pendingOpen;

    private ClientNet() {}

    /** Sends a C2S payload; does nothing without a connection. */
    public static void send(DronePayloads.Payload payload) {
        // Without a connection, for example outside a world, the payload is dropped silently.
        if (Minecraft.getInstance().getConnection() == null) return;
        ClientPlayNetworking.send(payload);
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(DronePayloads.DroneList.TYPE,
                (msg, ctx) -> onList(ctx.client(), msg));
        ClientPlayNetworking.registerGlobalReceiver(DronePayloads.SwarmMenu.TYPE,
                (msg, ctx) -> onSwarmMenu(ctx.client(), msg));
        ClientPlayNetworking.registerGlobalReceiver(DronePayloads.PilotStart.TYPE,
                (msg, ctx) -> PilotClient.start(msg.entityId(), msg.droneId()));
        ClientPlayNetworking.registerGlobalReceiver(DronePayloads.PilotEnd.TYPE,
                (msg, ctx) -> {
                    PilotClient.end();
                    // Unless returning to the menu, close an open drone screen.
                    if (!msg.toMenu() && ctx.client().gui.screen() instanceof DroneSelectScreen) {
                        ctx.client().gui.setScreen(null);
                    }
                });
        ClientPlayNetworking.registerGlobalReceiver(DronePayloads.PilotCorrection.TYPE,
                (msg, ctx) -> PilotClient.correct(msg.pos()));
        ClientPlayNetworking.registerGlobalReceiver(DronePayloads.PilotNotice.TYPE,
                (msg, ctx) -> PilotClient.notice(msg.message(), msg.level()));
        ClientPlayNetworking.registerGlobalReceiver(DronePayloads.PilotBody.TYPE,
                (msg, ctx) -> PilotClient.moveBody(msg.pos(), msg.velocity()));
        ClientPlayNetworking.registerGlobalReceiver(DronePayloads.SwarmStatus.TYPE,
                (msg, ctx) -> PilotClient.setSwarm(msg.members(), msg.tactic()));
        ClientPlayNetworking.registerGlobalReceiver(DronePayloads.DroneWreck.TYPE,
                (msg, ctx) -> WreckEffects.onWreck(ctx.client(), msg));
        ClientPlayNetworking.registerGlobalReceiver(DronePayloads.GunFire.TYPE,
                (msg, ctx) -> GunEffects.onFire(ctx.client(), msg));
    }

    private static void onList(Minecraft client, DronePayloads.DroneList msg) {
        if (client.gui.screen() instanceof DroneSelectScreen open) {
            // A drone list updates the open list screen; an open request replaces a
            // swarm picker with the drone list.
            if (!open.isSwarmPicker()) {
                // A list screen is updated in place. When a swarm picker is showing, a list
                // without the open flag is ignored.
                open.update(msg);
            } else if (msg.open()) {
                client.gui.setScreen(new DroneSelectScreen(msg));
            }
            return;
        }
        // Open requests are ignored while piloting.
        if (msg.open() && !PilotClient.isActive()) {
            // Defer opening until the remote's power-press animation has finished.
            if (!RemoteAnimator.powerPressDone()) {
                // Only the latest deferred request is kept. A newer one overwrites it.
                pendingOpen = msg;
            } else {
                client.gui.setScreen(new DroneSelectScreen(msg));
            }
        }
    }

    private static void onSwarmMenu(Minecraft client, DronePayloads.SwarmMenu msg) {
        // A swarm picker only opens when no other screen is showing. Otherwise the request is
        // dropped.
        if (client.gui.screen() instanceof DroneSelectScreen open && open.isSwarmPicker()) {
            open.update(msg);
        } else if (msg.open() && PilotClient.isActive() && client.gui.screen() == null) {
            // While piloting with no screen open, show the swarm picker.
            client.gui.setScreen(DroneSelectScreen.swarmPicker(msg));
        }
    }

    /**
     * This must run every client tick, or a deferred open never happens.
     */
    public static void tick(Minecraft client) {
        if (pendingOpen != null && RemoteAnimator.powerPressDone()) {
            DronePayloads.DroneList msg = pendingOpen;
            // The request is cleared before the check, so a blocked open is discarded rather than
            // retried.
            pendingOpen = null;
            // Only open if no other screen appeared and piloting hasn't started meanwhile.
            if (client.gui.screen() == null && !PilotClient.isActive()) {
                client.gui.setScreen(new DroneSelectScreen(msg));
            }
        }
    }
}
