package net.solvatro.drones.drone;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Keeps the chunks around a drone loaded so the drone keeps ticking, using a
 * dedicated chunk ticket type.
 */
public final class DroneChunkLoading {

	/** The drones' chunk ticket: 100-tick timeout, so it has to be renewed to stay in place. */
	public static final TicketType DRONE_TICKET = Registry.register(BuiltInRegistries.TICKET_TYPE,
			Identifier.fromNamespaceAndPath("drones", "drone"),
			new TicketType(100, 6));

	/**
	 * Static helpers only; no instances.
	 */
	private DroneChunkLoading() {
	}

	/** Loads this class so {@link #DRONE_TICKET} gets registered. */
	public static void init() {
	}

	/** Adds a radius-2 drone ticket around {@code pos}. */
	public static void keep(ServerLevel world, ChunkPos pos) {
		// The ticket lapses after 100 ticks, so this must be called repeatedly for the chunks to
		// stay loaded.
		world.getChunkSource().addTicketWithRadius(DRONE_TICKET, pos, 2);
	}

	/**
	 * Adds a radius-3 drone ticket around {@code pos} — one chunk wider than
	 * {@link #keep}.
	 *
	 * @see #keep
	 */
	public static void keepRunning(ServerLevel world, ChunkPos pos) {
		// Same renewal rule as keep: it lapses after 100 ticks unless added again.
		world.getChunkSource().addTicketWithRadius(DRONE_TICKET, pos, 3);
	}

	/**
	 * Whether {@code pos}'s chunk is fully loaded. Does not load the chunk
	 * itself.
	 */
	public static boolean isReady(Level world, ChunkPos pos) {
		// Passing false makes getChunk return null instead of loading or generating the chunk.
		return world.getChunk(pos.x(), pos.z(), ChunkStatus.FULL, false) != null;
	}
}
