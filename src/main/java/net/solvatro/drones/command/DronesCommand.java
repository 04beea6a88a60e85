/*
 * Registers an operator-only "drones battery <percent> [targets]" command that sets each targeted
 * drone's charge to a share of the battery capacity. With no targets given, ownDrone supplies the
 * default: the drone the player is flying, or failing that their nearest owned drone. battery
 * converts the percent to a charge, applies it to every drone target and reports either a success
 * naming the drones or a failure saying why none changed.
 */
package net.solvatro.drones.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.solvatro.drones.drone.AbstractDroneEntity;
import net.solvatro.drones.drone.battery.DroneBattery;
import net.solvatro.drones.drone.link.DroneLink;

/** Operator/debug commands for drones. */
public final class DronesCommand {

	/**
	 * The search box is inflated by this many blocks on each side, so it is a cube and drones near
	 * its corners can be farther than 64 blocks in a straight line.
	 */
	private static final double NEAREST_RANGE = 64;

	private DronesCommand() {
	}

	public static void register() {
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
				dispatcher.register(Commands.literal("drones")
						.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
						.then(Commands.literal("battery")
								// No target → the commander's own nearby drone.
								.then(Commands.argument("percent", IntegerArgumentType.integer(0, 100))
										.executes(ctx -> battery(ctx, ownDrone(ctx.getSource())))
										.then(Commands.argument("targets", EntityArgument.entities())
												.executes(ctx -> battery(ctx, EntityArgument.getEntities(ctx, "targets"))))))));
	}

	/**
	 * The commander's own drone: the one they're flying, else the nearest one
	 * they own within {@link #NEAREST_RANGE}.
	 */
	private static List<Entity> ownDrone(CommandSourceStack source) {
		// Non-player sources such as the console get an empty list, which battery reports as
		// no_drone.
		ServerPlayer player = source.getPlayer();
		if (player == null) {
			return List.of();
		}
		AbstractDroneEntity flying = DroneLink.getCameraDrone(player);
		if (flying != null) {
			return List.of(flying);
		}
		// Only drones whose owner UUID matches the player pass the filter; the closest by squared
		// distance wins, and none found gives an empty list.
		return player.level().getEntitiesOfClass(AbstractDroneEntity.class,
						player.getBoundingBox().inflate(NEAREST_RANGE),
						d -> player.getUUID().equals(d.getOwnerUuid())).stream()
				.min(Comparator.comparingDouble(d -> d.distanceToSqr(player)))
				.map(List::<Entity>of)
				.orElse(List.of());
	}

	private static int battery(CommandContext<CommandSourceStack> ctx, Collection<? extends Entity> targets) {
		CommandSourceStack source = ctx.getSource();
		int percent = IntegerArgumentType.getInteger(ctx, "percent");
		// The division happens in float and is rounded, so the charge is the nearest integer
		// rather than a truncated one; 0 gives 0 and 100 gives CAPACITY.
		int charge = Math.round(DroneBattery.CAPACITY * percent / 100f);

		List<AbstractDroneEntity> done = new ArrayList<>();
		int noBattery = 0;
		// Entities that are not drones are skipped and count toward neither tally; a drone whose
		// setCharge returns false counts as lacking a battery.
		for (Entity e : targets) {
			if (e instanceof AbstractDroneEntity drone) {
				if (drone.setCharge(charge)) {
					done.add(drone);
				} else {
					noBattery++;
				}
			}
		}
		// no_battery is chosen only when at least one drone was hit but none accepted the charge,
		// and no_drone otherwise; returning 0 marks the command as failed.
		if (done.isEmpty()) {
			source.sendFailure(Component.translatable(noBattery > 0
					? "command.drones.battery.no_battery"
					: "command.drones.battery.no_drone"));
			return 0;
		}
		// A single drone is named; several are reported by count.
		Component who = done.size() == 1
				? done.get(0).getName()
				: Component.translatable("command.drones.battery.drones", done.size());
		source.sendSuccess(() -> Component.translatable("command.drones.battery.set", who, percent), true);
		return done.size();
	}
}
