package net.solvatro.drones.slaughterbot.mission;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

import net.fabricmc.fabric.api.tag.convention.v2.ConventionalBlockTags;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Block-grid navigation for drones: flood fills, A* over passable cells and a breach planner for
 * targets sealed off from the outdoors.
 */
public final class MicroNav {
	private static final Direction[] DIRS = Direction.values();

	/**
	 * path and reached are set when the target can be reached. Otherwise breach, face,
	 * breachApproach and wallsToBreach describe the wall to break and the route to its outer side.
	 */
	public record Result(List<Vec3> path, boolean reached, @Nullable BlockPos breach, @Nullable Direction face, List<Vec3> breachApproach, int wallsToBreach) {
		static Result none() {
			return new Result(Collections.emptyList(), false, null, null, Collections.emptyList(), 0);
		}
	}

	private MicroNav() {}

	/** Passable = no collision shape, or leaves or glass; and never a fluid. */
	public static boolean passable(ServerLevel level, BlockPos pos) {
		BlockState s = level.getBlockState(pos);
		return (s.getCollisionShape(level, pos).isEmpty() || s.is(BlockTags.LEAVES) || fragile(s)) && s.getFluidState().isEmpty();
	}

	public static boolean roofed(ServerLevel level) { return level.dimensionType().hasCeiling(); }

	/** Floor: any fluid, or a block with a collision shape that is not leaves. */
	private static boolean floorCell(ServerLevel level, BlockPos.MutableBlockPos m) {
		BlockState s = level.getBlockState(m);
		return !s.getFluidState().isEmpty() || (!s.getCollisionShape(level, m).isEmpty() && !s.is(BlockTags.LEAVES));
	}

	public static int roofTop(ServerLevel level) { return roofY(level); }

	/** Top of the dimension's logical height. */
	private static int roofY(ServerLevel level) { return level.getMinY() + level.dimensionType().logicalHeight() - 1; }

	/** Top of the floor under a column. In a ceilinged dimension the walk starts at the drone's
	 *  altitude, since the heightmap there only sees the roof. */
	public static int ground(ServerLevel level, int x, int z, double nearY) {
		if (!roofed(level)) return level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
		// The start is kept one cell inside both limits, so the first probe above or below stays
		// in range.
		int top = roofY(level), y = Mth.clamp(Mth.floor(nearY), level.getMinY() + 1, top - 1);
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(x, y, z);
		if (floorCell(level, m)) {
			// Starting inside the floor, climb at most 96 cells and return the first cell above
			// it.
			for (int i = 0; i < 96 && y < top && floorCell(level, m.set(x, y + 1, z)); y++, i++)
				;
			return y + 1;
		}
		// Starting in the open, descend at most 128 cells. The result is the first cell resting on
		// a floor cell, or the bottom of the world.
		for (int i = 0; i < 128 && y > level.getMinY() && !floorCell(level, m.set(x, y - 1, z)); y--, i++)
			;
		return y;
	}

	/** Highest open cell above a column's start before the next floor cell; max build height
	 *  without a ceiling. */
	public static int ceiling(ServerLevel level, int x, int z, double fromY) {
		if (!roofed(level)) return level.getMaxY();
		int top = roofY(level), y = Mth.clamp(Mth.floor(fromY), level.getMinY() + 1, top);
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(x, y, z);
		for (int i = 0; i < 128 && y < top && !floorCell(level, m.set(x, y + 1, z)); y++, i++)
			;
		return y;
	}

	/**
	 * A point with real room for the drone, searched in square rings of 4 blocks outward and, per
	 * column, in steps of 3 alternating below and above the start height (below first).
	 */
	@Nullable
	public static Vec3 airPocket(ServerLevel level, Vec3 near, int reach) {
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		for (int ring = 0; ring <= reach; ring += 4)
			for (int dx = -ring; dx <= ring; dx += 4)
				for (int dz = -ring; dz <= ring; dz += 4) {
					// Only the ring's outer edge is tested. Ring 0 is the center alone, and with
					// reach 8 the rings are 0, 4 and 8.
					if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
					int px = Mth.floor(near.x) + dx, pz = Mth.floor(near.z) + dz;
					if (!level.hasChunk(px >> 4, pz >> 4)) continue;
					for (int lift = 0; lift <= 24; lift += 3)
						for (int sgn = -1; sgn <= 1; sgn += 2) {
							int py = Mth.floor(near.y) + sgn * lift;
							// A 2-cell margin keeps the ±2 height of the room check inside the
							// world.
							if (py <= level.getMinY() + 2 || py >= roofY(level) - 2) continue;
							if (roomy(level, m, px, py, pz))
								return new Vec3(px + 0.5, py + 0.5, pz + 0.5);
							// Lift 0 is the start height itself and is tried only once.
							if (lift == 0) break;
						}
				}
		return null;
	}

	/** Every cell of the 7×5×7 box around the point must be open air: a coarse pass over every
	 *  3rd column first, then the remaining columns. */
	private static boolean roomy(ServerLevel level, BlockPos.MutableBlockPos m, int x, int y, int z) {
		for (int step : new int[]{3, 1})
			for (int dy = -2; dy <= 2; dy++)
				for (int dx = -3; dx <= 3; dx += step)
					for (int dz = -3; dz <= 3; dz += step) {
						if (step == 1 && dx % 3 == 0 && dz % 3 == 0) continue; // already checked in the coarse pass
						if (floorCell(level, m.set(x + dx, y + dy, z + dz)) || !passable(level, m)) return false;
					}
		return true;
	}

	/** Glass blocks and panes, which the drone drives through. */
	public static boolean fragile(BlockState s) {
		return s.is(ConventionalBlockTags.GLASS_BLOCKS) || s.is(ConventionalBlockTags.GLASS_PANES);
	}

	/** Not air, not unbreakable, explosion resistance below 600 and no fluid. */
	public static boolean breakable(ServerLevel level, BlockPos p) {
		BlockState s = level.getBlockState(p);
		// An unbreakable block reports a destroy speed below 0.
		return !s.isAir() && s.getDestroySpeed(level, p) >= 0 && s.getBlock().getExplosionResistance() < 600f
				&& s.getFluidState().isEmpty();
	}

	/** Natural terrain families — never a breach target, whatever its hardness. Tags, an explicit
	 *  block list and the `_ore` name rule. */
	public static boolean natural(BlockState s) {
		return s.is(BlockTags.DIRT) || s.is(BlockTags.SAND) || s.is(BlockTags.BASE_STONE_OVERWORLD)
				|| s.is(BlockTags.BASE_STONE_NETHER) || s.is(BlockTags.SUBSTRATE_OVERWORLD)
				|| s.is(BlockTags.STONE_ORE_REPLACEABLES) || s.is(BlockTags.NYLIUM) || s.is(BlockTags.LEAVES)
				|| s.is(BlockTags.ICE) || s.is(Blocks.GRAVEL) || s.is(Blocks.CLAY) || s.is(Blocks.CALCITE)
				|| s.is(Blocks.DRIPSTONE_BLOCK) || s.is(Blocks.MAGMA_BLOCK) || s.is(Blocks.SMOOTH_BASALT)
				|| s.is(Blocks.SOUL_SAND) || s.is(Blocks.SOUL_SOIL) || s.is(Blocks.END_STONE)
				|| s.is(Blocks.OBSIDIAN)
				|| BuiltInRegistries.BLOCK.getKey(s.getBlock()).getPath().endsWith("_ore");
	}

	/** A column is underground when any natural, non-leaf block sits between it and the surface.
	 *  Always false in a ceilinged dimension. */
	public static boolean underground(ServerLevel level, BlockPos pos) {
		if (roofed(level)) return false;
		int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		for (int y = pos.getY() + 1; y < surface; y++) {
			BlockState s = level.getBlockState(m.set(pos.getX(), y, pos.getZ()));
			if (natural(s) && !s.is(BlockTags.LEAVES)) return true;
		}
		return false;
	}

	/** A breachable wall: must be breakable and must NOT be natural. */
	public static boolean wall(ServerLevel level, BlockPos p) {
		return breakable(level, p) && !natural(level.getBlockState(p));
	}

	/** BFS from the drone through passable cells within a small box to the nearest outdoor cell;
	 *  the smoothed path ends 3 blocks above that cell, or is empty if none is found. */
	public static List<Vec3> escape(ServerLevel level, Vec3 fromPos) {
		BlockPos from = BlockPos.containing(fromPos);
		if (!passable(level, from)) {
			// A drone inside a block starts from the nearest open cell within 2 blocks instead.
			from = nearestOpen(level, from);
			if (from == null) return Collections.emptyList();
		}
		Long2LongOpenHashMap parent = new Long2LongOpenHashMap();
		// Long.MIN_VALUE marks "no parent", and the start maps to itself. Both end the walk back
		// in cells().
		parent.defaultReturnValue(Long.MIN_VALUE);
		LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
		long start = from.asLong();
		parent.put(start, start);
		queue.enqueue(start);
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		// The search stops after 6000 cells, which bounds the cost when no way out exists.
		while (!queue.isEmpty() && parent.size() < 6000) {
			long cur = queue.dequeueLong();
			int x = BlockPos.getX(cur), y = BlockPos.getY(cur), z = BlockPos.getZ(cur);
			// Above ground this uses MOTION_BLOCKING, which counts leaves, so a cell under a tree
			// canopy is not yet out.
			boolean out = roofed(level) ? outdoors(level, x, y, z) : y >= level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
			if (out) {
				List<Vec3> path = new ArrayList<>(smooth(level, fromPos, cells(parent, cur), Vec3.atCenterOf(BlockPos.of(cur))));
				// The last waypoint sits 3 blocks above the first outdoor cell, so the drone
				// clears the opening.
				path.add(Vec3.atCenterOf(BlockPos.of(cur)).add(0, 3, 0));
				return path;
			}
			for (Direction d : DIRS) {
				int nx = x + d.getStepX(), ny = y + d.getStepY(), nz = z + d.getStepZ();
				// The search stays within 10 blocks sideways and 12 vertically of the start cell.
				if (Math.abs(nx - from.getX()) > 10 || Math.abs(nz - from.getZ()) > 10 || Math.abs(ny - from.getY()) > 12) continue;
				long nk = BlockPos.asLong(nx, ny, nz);
				if (parent.containsKey(nk)) continue;
				m.set(nx, ny, nz);
				if (!level.isLoaded(m)) continue;
				if (!passable(level, m)) continue;
				parent.put(nk, cur);
				queue.enqueue(nk);
			}
		}
		return Collections.emptyList();
	}

	enum Place { OPEN, SHUT, DEEP }

	/** Outdoors: in a ceilinged dimension, 6 passable cells overhead; elsewhere at or above the
	 *  heightmap ignoring leaves. */
	static boolean outdoors(ServerLevel level, int x, int y, int z) {
		if (roofed(level)) {
			BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
			for (int d = 1; d <= 6; d++)
				if (!passable(level, m.set(x, y + d, z))) return false;
			return true;
		}
		return y >= level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
	}

	/**
	 * Flood fill through passable cells from the target: OPEN if it reaches the drone's cell or
	 * the outdoors, DEEP if it grows past its budget, SHUT if it is sealed.
	 */
	static Place place(ServerLevel level, BlockPos at, BlockPos drone) {
		Long2LongOpenHashMap seen = new Long2LongOpenHashMap();
		LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
		long start = at.asLong(), droneKey = drone.asLong();
		seen.put(start, start);
		queue.enqueue(start);
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		while (!queue.isEmpty()) {
			// Checked before each dequeue, so DEEP means more than 6000 cells were seen, not that
			// the target is sealed.
			if (seen.size() > 6000) return Place.DEEP;
			long cur = queue.dequeueLong();
			int cx = BlockPos.getX(cur), cy = BlockPos.getY(cur), cz = BlockPos.getZ(cur);
			// A solid target never counts as outdoors by itself. The fill has to reach a passable
			// outdoor cell.
			if (cur == droneKey || (outdoors(level, cx, cy, cz) && !(cur == start && !passable(level, at))))
				return Place.OPEN;
			for (Direction d : DIRS) {
				int nx = cx + d.getStepX(), ny = cy + d.getStepY(), nz = cz + d.getStepZ();
				long nk = BlockPos.asLong(nx, ny, nz);
				if (seen.containsKey(nk) || ny < level.getMinY() || ny > level.getMaxY()) continue;
				m.set(nx, ny, nz);
				if (!level.isLoaded(m) || !passable(level, m)) continue;
				seen.put(nk, cur);
				queue.enqueue(nk);
			}
		}
		return Place.SHUT; // truly sealed
	}

	/** 3D manhattan A* over passable cells (the goal cell itself may be solid). {@code budget} =
	 *  nodes we EXPAND before giving up. */
	@Nullable
	static List<Long> astar(ServerLevel level, BlockPos from, BlockPos to, int budget) {
		long start = from.asLong(), goal = to.asLong();
		Long2LongOpenHashMap parent = new Long2LongOpenHashMap();
		Long2IntOpenHashMap g = new Long2IntOpenHashMap();
		g.defaultReturnValue(Integer.MAX_VALUE);
		PriorityQueue<long[]> open = new PriorityQueue<>((a, b) -> Long.compare(a[0], b[0]));
		parent.put(start, start);
		g.put(start, 0);
		open.add(new long[]{h(from, to), start});
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		int expanded = 0;
		// Stale entries count against the budget too.
		while (!open.isEmpty() && expanded++ < budget) {
			long[] top = open.poll();
			long cur = top[1];
			if (cur == goal) return cells(parent, goal);
			int gc = g.get(cur);
			int cx = BlockPos.getX(cur), cy = BlockPos.getY(cur), cz = BlockPos.getZ(cur);
			// Keys use g plus 1.25 times the heuristic, rounded down. A key above that for the
			// current g is left over from a costlier route. The weighting also means the path
			// found need not be the shortest.
			if (top[0] > gc + (long) (h(cx, cy, cz, to) * 1.25) + 1) continue; // stale entry
			for (Direction d : DIRS) {
				int nx = cx + d.getStepX(), ny = cy + d.getStepY(), nz = cz + d.getStepZ();
				if (ny < level.getMinY() || ny > level.getMaxY()) continue;
				long nk = BlockPos.asLong(nx, ny, nz);
				int ng = gc + 1;
				// g defaults to Integer.MAX_VALUE, so cells not yet seen always pass this check.
				if (ng >= g.get(nk)) continue;
				m.set(nx, ny, nz);
				// The goal is exempt from the passable test, so a solid target can be the last
				// cell.
				if (!level.isLoaded(m) || (nk != goal && !passable(level, m))) continue;
				g.put(nk, ng);
				parent.put(nk, cur);
				open.add(new long[]{ng + (long) (h(nx, ny, nz, to) * 1.25), nk});
			}
		}
		return null;
	}

	private static long h(BlockPos a, BlockPos b) { return h(a.getX(), a.getY(), a.getZ(), b); }

	private static long h(int x, int y, int z, BlockPos b) {
		return Math.abs(x - b.getX()) + Math.abs(y - b.getY()) + Math.abs(z - b.getZ());
	}

	/** Path to the target when it is reachable; otherwise Dijkstra outward from the target
	 *  (air free, wall blocks 10 horizontally and 25 vertically, other solids impassable) until
	 *  the outdoors is reached, giving the wall block to breach, its outer face and an approach
	 *  path to the cell outside it. */
	public static Result plan(ServerLevel level, Vec3 fromPos, Vec3 toPos) {
		BlockPos from = BlockPos.containing(fromPos), to = BlockPos.containing(toPos);
		if (!passable(level, from)) {
			from = nearestOpen(level, from);
			if (from == null) return Result.none();
		}
		Place place = place(level, to, from);
		// A fill that outgrew its budget gives no plan at all.
		if (place == Place.DEEP) return Result.none();
		if (place == Place.OPEN) {
			List<Long> cells = astar(level, from, to, 40000);
			if (cells == null) return Result.none();
			return new Result(smooth(level, fromPos, cells, toPos), true, null, null, Collections.emptyList(), 0);
		}
		Long2LongOpenHashMap dist = new Long2LongOpenHashMap();
		Long2LongOpenHashMap parent = new Long2LongOpenHashMap();
		dist.defaultReturnValue(Long.MAX_VALUE);
		PriorityQueue<long[]> open = new PriorityQueue<>((a, b) -> Long.compare(a[1], b[1]));
		int bx = to.getX(), by = to.getY(), bz = to.getZ();
		long start = to.asLong();
		dist.put(start, 0L);
		open.add(new long[]{start, 0L});
		BlockPos wall = null, outCell = null;
		Direction face = null;
		int visited = 0;
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		search:
		while (!open.isEmpty() && visited++ < 30000) {
			long[] top = open.poll();
			long cur = top[0];
			// A stale entry: this cell has since been reached more cheaply.
			if (top[1] > dist.get(cur)) continue;
			int cx = BlockPos.getX(cur), cy = BlockPos.getY(cur), cz = BlockPos.getZ(cur);
			for (Direction d : DIRS) {
				int nx = cx + d.getStepX(), ny = cy + d.getStepY(), nz = cz + d.getStepZ();
				// The breach search stays within 24 blocks sideways and 16 vertically of the
				// target.
				if (ny < level.getMinY() || ny > level.getMaxY() || Math.abs(nx - bx) > 24 || Math.abs(nz - bz) > 24
						|| Math.abs(ny - by) > 16) continue;
				long nk = BlockPos.asLong(nx, ny, nz);
				m.set(nx, ny, nz);
				if (!level.isLoaded(m)) continue;
				long c;
				if (passable(level, m)) {
					if (outdoors(level, nx, ny, nz)) {
						// A zero cost means no wall lies between this cell and the target, so
						// there is nothing to breach here.
						if (top[1] > 0) {
							// Walk back along the chain from cur to the first solid cell: the wall to breach
							long outer = nk, in = cur;
							// Stops at the target cell, so a chain that meets no solid cell ends
							// with in == start and is rejected below.
							while (in != start && passable(level, BlockPos.of(in))) { outer = in; in = parent.get(in); }
							BlockPos inB = BlockPos.of(in), outB = BlockPos.of(outer);
							face = Direction.getApproximateNearest(outB.getX() - inB.getX(), outB.getY() - inB.getY(), outB.getZ() - inB.getZ());
							// A breach is taken only when the solid cell sits level with and
							// directly beside the outdoor cell and is a wall. Any other chain is
							// dropped and the search goes on.
							if (in != start && face.getAxis().isHorizontal() && inB.distManhattan(outB) == 1 && wall(level, inB)) {
								wall = inB;
								outCell = outB;
								break search;
							}
						}
						// Outdoor cells are never queued. They only end chains.
						continue;
					}
					c = 0;
				} else if (wall(level, m)) c = d.getAxis().isHorizontal() ? 10 : 25; // vertical breaches cost more
				else continue;
				if (top[1] + c >= dist.get(nk)) continue;
				dist.put(nk, top[1] + c);
				parent.put(nk, cur);
				open.add(new long[]{nk, top[1] + c});
			}
		}
		if (wall == null) return Result.none();
		List<Long> approach = astar(level, from, outCell, 40000);
		if (approach == null) return Result.none();
		List<Vec3> app = smooth(level, fromPos, approach, Vec3.atCenterOf(outCell));
		// Walls to breach is the breach cost divided by 10, at least 1. One horizontal wall costs
		// 10 and gives 1. A single vertical step costs 25 and gives 2.
		return new Result(Collections.emptyList(), false, wall, face, app, (int) Math.max(1, dist.get(wall.asLong()) / 10));
	}

	/** Nearest passable cell (manhattan) within 2 blocks of p, or null. */
	@Nullable
	private static BlockPos nearestOpen(ServerLevel level, BlockPos p) {
		BlockPos best = null;
		int bd = Integer.MAX_VALUE;
		for (int dx = -2; dx <= 2; dx++)
			for (int dy = -2; dy <= 2; dy++)
				for (int dz = -2; dz <= 2; dz++) {
					int d = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
					BlockPos q = p.offset(dx, dy, dz);
					// The strict comparison keeps the first cell found among equal distances.
					if (d < bd && passable(level, q)) { bd = d; best = q; }
				}
		return best;
	}

	private static List<Long> cells(Long2LongOpenHashMap parent, long end) {
		List<Long> out = new ArrayList<>();
		long c = end;
		// Caps the walk at 10000 cells, so a parent loop cannot run forever.
		for (int guard = 0; guard++ < 10000; ) {
			out.add(c);
			long p = parent.get(c);
			// A cell that is its own parent is the start. A missing parent ends the chain early.
			if (p == c || p == Long.MIN_VALUE) break;
			c = p;
		}
		Collections.reverse(out);
		return out;
	}

	/** String-pulled waypoints: skip ahead to the farthest cell with an unobstructed line from the
	 *  last kept point. */
	private static List<Vec3> smooth(ServerLevel level, Vec3 from, List<Long> cells, Vec3 end) {
		List<Vec3> pts = new ArrayList<>();
		for (long c : cells) pts.add(Vec3.atCenterOf(BlockPos.of(c)));
		if (pts.isEmpty()) return pts;
		// The last cell's center is swapped for the exact end point.
		pts.set(pts.size() - 1, end); // land exactly at the real destination
		List<Vec3> out = new ArrayList<>();
		Vec3 anchor = from;
		int i = 0;
		while (i < pts.size()) {
			int j = pts.size() - 1;
			while (j > i && !clear(level, anchor, pts.get(j))) j--;
			out.add(pts.get(j));
			anchor = pts.get(j);
			i = j + 1;
		}
		return out;
	}

	/**
	 * Flyability between two points: the center ray, plus for segments of 0.5 blocks or longer
	 * four parallel rays offset ±0.12 blocks sideways and up, trimmed by 0.2 at each end.
	 */
	public static boolean clear(ServerLevel level, Vec3 a, Vec3 b) {
		Vec3 dir = b.subtract(a);
		double len = dir.length();
		if (len < 1e-4) return true;
		if (!line(level, a, b)) return false;
		if (len < 0.5) return true;
		Vec3 u = dir.scale(1.0 / len);
		// For a near-vertical ray, crossing with world up would give almost a zero vector, so the
		// X axis is used as the side.
		Vec3 side = Math.abs(u.y) > 0.9 ? new Vec3(1, 0, 0) : u.cross(new Vec3(0, 1, 0)).normalize();
		Vec3 up = side.cross(u).normalize();
		// The offset rays are trimmed at both ends so they do not start or end in blocks next to
		// the endpoints.
		Vec3 aa = a.add(u.scale(0.2)), bb = b.subtract(u.scale(0.2));
		double r = 0.12;
		for (Vec3 off : new Vec3[]{side.scale(r), side.scale(-r), up.scale(r), up.scale(-r)})
			if (!line(level, aa.add(off), bb.add(off))) return false;
		return true;
	}

	/** Raw ray: leaves and glass don't count, fluids and collision shapes do. */
	private static boolean line(ServerLevel level, Vec3 a, Vec3 b) {
		// traverseBlocks stops at the first non-null result. TRUE marks a hit, and the fallback
		// FALSE means the ray went through.
		Boolean hit = BlockGetter.traverseBlocks(a, b, level, (lvl, at) -> {
			BlockState s = lvl.getBlockState(at);
			// A fluid blocks only where the ray crosses its actual shape.
			if (!s.getFluidState().isEmpty()) return s.getFluidState().getShape(lvl, at).clip(a, b, at) != null ? Boolean.TRUE : null;
			if (s.is(BlockTags.LEAVES) || fragile(s)) return null;
			VoxelShape shape = s.getCollisionShape(lvl, at);
			return shape.isEmpty() || shape.clip(a, b, at) == null ? null : Boolean.TRUE;
		}, x -> Boolean.FALSE);
		return !hit;
	}
}
