/*
 * Runs the mod's common setup at startup. It calls each registry and subsystem initializer in a
 * fixed sequence, then connects server events to the drone link and to drone entities. The link
 * ticks at the end of every server tick, drops a leaving player on disconnect and is told when the
 * server stops, and a joining player's owned drones are woken. Hostile mobs that load into a world
 * are also given a goal to target drones.
 */
package net.solvatro.drones;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Ghast;
import net.solvatro.drones.command.DronesCommand;
import net.solvatro.drones.drone.AbstractDroneEntity;
import net.solvatro.drones.drone.DroneChunkLoading;
import net.solvatro.drones.drone.link.DroneLink;
import net.solvatro.drones.mixin.MobAccessor;
import net.solvatro.drones.network.DronesNetworking;
import net.solvatro.drones.registry.ModBlockEntities;
import net.solvatro.drones.registry.ModBlocks;
import net.solvatro.drones.registry.ModComponents;
import net.solvatro.drones.registry.ModDrones;
import net.solvatro.drones.registry.ModEffects;
import net.solvatro.drones.registry.ModEntities;
import net.solvatro.drones.registry.ModItemGroup;
import net.solvatro.drones.registry.ModItems;
import net.solvatro.drones.registry.ModParticles;
import net.solvatro.drones.registry.ModSounds;
import net.solvatro.drones.slaughterbot.Slaughterbots;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DronesMod implements ModInitializer {
	public static final String MOD_ID = "drones";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		ModSounds.init();
		ModComponents.init();
		ModParticles.init();
		ModBlocks.init();
		ModItems.init();
		ModBlockEntities.init();
		ModEntities.init();
		ModDrones.init();
		ModEffects.init();
		DroneChunkLoading.init();
		ModItemGroup.init();
		DronesNetworking.registerPayloads();
		DronesNetworking.registerServerReceivers();
		DronesCommand.register();
		Slaughterbots.init();

		// Runs once per server tick, after the worlds have ticked.
		ServerTickEvents.END_SERVER_TICK.register(DroneLink::serverTick);
		ServerPlayConnectionEvents.DISCONNECT.register(
				(handler, server) -> DroneLink.onDisconnect(handler.player));
		// Wake the joining player's drones on the server thread.
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
				server.execute(() -> AbstractDroneEntity.wakeOwned(handler.player)));
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> DroneLink.onServerStopped());

		// Hostile, non-neutral mobs target drones.
		// Ghasts only target drones within 8 blocks vertically.
		ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
			// Only mobs have a target selector to add a goal to, so other entities are skipped.
			if (!(entity instanceof Mob mob)) return;
			// A mob must implement Enemy and not NeutralMob, so mobs that turn hostile only when
			// provoked never target drones.
			if (!(entity instanceof Enemy) || entity instanceof NeutralMob) return;
			// Both goals require line of sight to the drone. The ghast version also sets a check
			// interval of 10 and mustReach false, and its predicate compares the drone's Y with
			// the ghast's.
			NearestAttackableTargetGoal<AbstractDroneEntity> goal = mob instanceof Ghast
					? new NearestAttackableTargetGoal<>(mob, AbstractDroneEntity.class, 10, true, false,
							(d, level) -> Math.abs(d.getY() - mob.getY()) <= 8.0)
					: new NearestAttackableTargetGoal<>(mob, AbstractDroneEntity.class, true);
			((MobAccessor) mob).drones$getTargetSelector().addGoal(2, goal);
		});
	}
}
