/*
 * Sets up the client side. It registers the gun drone renderer, item and block renderers,
 * particles and client networking, then connects shared code to client-only classes through two
 * static hooks. Each client tick reads pilot inputs at its start and runs the pilot, night vision,
 * remote, effect and networking updates at its end. Three level render callbacks draw gun effects,
 * wrecks and the pilot view, and a disconnect ends any piloting session.
 */
package net.solvatro.drones;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.solvatro.drones.client.ClientNet;
import net.solvatro.drones.client.DroneVisuals;
import net.solvatro.drones.client.effects.GunEffects;
import net.solvatro.drones.client.effects.WreckEffects;
import net.solvatro.drones.client.particle.DroneParticles;
import net.solvatro.drones.client.pilot.NightVision;
import net.solvatro.drones.client.pilot.PilotClient;
import net.solvatro.drones.client.remote.RemoteAnimator;
import net.solvatro.drones.client.render.GunDroneRenderer;
import net.solvatro.drones.client.render.MatrixMeshSink;
import net.solvatro.drones.client.render.PilotViewRenderer;
import net.solvatro.drones.client.render.block.MachineRenderers;
import net.solvatro.drones.client.render.item.ModItemRenderers;
import net.solvatro.drones.client.screen.DroneSlotModel;
import net.solvatro.drones.client.slaughterbot.SlaughterbotClient;
import net.solvatro.drones.drone.AbstractDroneEntity;
import net.solvatro.drones.item.DroneRemoteItem;
import net.solvatro.drones.registry.ModEntities;

public class DronesModClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		MatrixMeshSink.init();
		EntityRendererRegistry.register(ModEntities.GUN_DRONE, GunDroneRenderer::new);
		DroneSlotModel.register();
		ModItemRenderers.register();
		DroneParticles.register();
		MachineRenderers.register();
		ClientNet.register();
		SlaughterbotClient.init();

		NightVision.register();

		// The drone entity reaches pilot simulation and visual ticking only through this field, so
		// the entity class itself never calls these client classes.
		AbstractDroneEntity.clientHooks =
				new AbstractDroneEntity.ClientHooks() {
					@Override
					public boolean isLocallySimulated(AbstractDroneEntity drone) {
						return PilotClient.isLocallySimulated(drone);
					}

					@Override
					public void simulate(AbstractDroneEntity drone) {
						PilotClient.simulate(drone);
					}

					@Override
					public void tickVisuals(AbstractDroneEntity drone) {
						DroneVisuals.tick(drone);
					}
				};

		// Play the remote's power press on use, unless already piloting.
		DroneRemoteItem.clientUseHook = () -> {
			if (!PilotClient.isActive()) RemoteAnimator.startPowerPress();
		};

		// Inputs are read at the start of the tick, so PilotClient.tick at the end of the same
		// tick works on fresh inputs.
		ClientTickEvents.START_CLIENT_TICK.register(PilotClient::readInputs);
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			PilotClient.tick(client);
			NightVision.tick(client);
			RemoteAnimator.tick(client);
			GunEffects.tick(client);
			WreckEffects.tick(client);
			ClientNet.tick(client);
		});

		LevelRenderEvents.COLLECT_SUBMITS.register(GunEffects::render);
		LevelRenderEvents.COLLECT_SUBMITS.register(WreckEffects::render);
		LevelRenderEvents.COLLECT_SUBMITS.register(PilotViewRenderer::render);
		// execute hands the session end to the client thread rather than running it where the
		// disconnect is reported.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(PilotClient::end));
	}
}
