/*
 * Draws power cables for a powered block entity. It looks up the block's port from its registry
 * path and draws a connector mesh chosen by the number of links. Then, for each linked peer whose
 * packed position is not lower, it builds or reuses a cached simulated tube mesh. Both endpoints
 * are computed in sixteenths relative to this block, rotated by each block's facing, and turned
 * into world coordinates for the simulation. The static cache is keyed by both ends' position,
 * slot, link count and facing, and each entry checks for world changes at most once every
 * CHECK_EVERY ticks; debugCables reads the same cache.
 */
package net.solvatro.drones.client.render.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.solvatro.drones.block.MachineBlock;
import net.solvatro.drones.block.entity.PoweredBlockEntity;
import net.solvatro.drones.client.render.MatrixMeshSink;
import net.solvatro.drones.client.render.mesh.Mesh;
import net.solvatro.drones.client.render.model.BlockModels;
import net.solvatro.drones.client.render.model.CableModel;

/**
 * Power-cable rendering between connected {@link PoweredBlockEntity}s: the port connector on every
 * block that carries cables (a plug, or a branch) and, once per connected pair, the cable itself,
 * simulated in world space.
 */
public final class CableRenderer {

    /**
     * Game ticks between world-change checks for a cached cable; between checks the old mesh is
     * reused even if the world changed.
     */
    private static final int CHECK_EVERY = 40;

    /**
     * checkAt starts at 0, so the first check is due as soon as the entry exists.
     */
    private static final class Cable {
        CableSim sim;
        Mesh mesh;
        long checkAt;
    }

    /**
     * Not keyed by level; entries are never removed singly, and the whole map is emptied once it
     * holds more than 512.
     */
    private static final Map<String, Cable> CACHE = new HashMap<>();

    private CableRenderer() {
    }

    /** Draws the local port connector plus one cable per connected peer. */
    public static void render(PoweredBlockEntity be, PoseStack m, SubmitNodeCollector buffers, int light) {
        var world = be.getLevel();
        if (world == null || be.getCables().isEmpty()) {
            return;
        }
        var state = be.getBlockState();
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        float[] port = BlockModels.portFor(path);
        if (port == null) {
            return;
        }
        // A slot is the index in this list; the peer's own list gives oslot, so both ends pick
        // matching outlets.
        List<BlockPos> links = new ArrayList<>(be.getCables());
        drawConnector(m, buffers, light, state, port, links.size());

        // Each pair is drawn once, by its lower-position end.
        for (int slot = 0; slot < links.size(); slot++) {
            var other = links.get(slot);
            if (be.getBlockPos().asLong() > other.asLong() || !world.hasChunkAt(other)) {
                continue;
            }
            if (!(world.getBlockEntity(other) instanceof PoweredBlockEntity o)) {
                continue;
            }
            var os = o.getBlockState();
            String opath = BuiltInRegistries.BLOCK.getKey(os.getBlock()).getPath();
            float[] oport = BlockModels.portFor(opath);
            if (oport == null) {
                continue;
            }
            List<BlockPos> olinks = new ArrayList<>(o.getCables());
            // If the peer does not list this block, indexOf gives -1 and slot 0 is used.
            int oslot = Math.max(0, olinks.indexOf(be.getBlockPos()));
            // The peer endpoint is placed in this block's frame; a peer at +2 on x lands 32
            // sixteenths further along x.
            BlockPos d = other.subtract(be.getBlockPos());
            float[][] ea = endpoint(state, BlockPos.ZERO, port, links.size(), slot);
            float[][] eb = endpoint(os, d, oport, olinks.size(), oslot);
            // The key encodes both endpoints' slot, cable count and facing, so rotating either block rebuilds.
            String key = be.getBlockPos().asLong() + ":" + slot + "/" + links.size() + ":" + facing(state)
                    + ">" + other.asLong() + ":" + oslot + "/" + olinks.size() + ":" + facing(os);
            // Clearing before computeIfAbsent keeps the entry about to be created.
            if (CACHE.size() > 512) {
                CACHE.clear();
            }
            final BlockPos origin = be.getBlockPos();
            Cable cable = CACHE.computeIfAbsent(key, k -> new Cable());
            long now = world.getGameTime();
            // && binds tighter than ||: rebuild when there is no simulation yet, or when a check
            // is due and the simulation reports a change.
            if (cable.sim == null || now >= cable.checkAt && cable.sim.worldChanged(world)) {
                cable.sim = new CableSim(world, toWorld(origin, ea[0]), new Vec3(ea[1][0], 0, ea[1][2]),
                        toWorld(origin, eb[0]), new Vec3(eb[1][0], 0, eb[1][2]), key.hashCode());
                cable.mesh = CableModel.tubeMesh(cable.sim.points(origin));
            }
            // The timer restarts whether or not a rebuild happened, including right after the
            // first build.
            if (now >= cable.checkAt) {
                cable.checkAt = now + CHECK_EVERY;
            }
            // Cable lighting: sampled one block above the midpoint between both ends.
            BlockPos mid = be.getBlockPos().offset(d.getX() / 2, d.getY() / 2, d.getZ() / 2);
            int cableLight = LightCoordsUtil.getLightCoords(world, mid.above());
            m.pushPose();
            // Mesh coordinates are in sixteenths of a block and are scaled back to block units
            // here.
            m.scale(1f / 16f, 1f / 16f, 1f / 16f);
            new MatrixMeshSink(m, buffers, cableLight, OverlayTexture.NO_OVERLAY).draw(cable.mesh);
            m.popPose();
        }
    }

    /** The connector at the port: port-local pixels shown at the block's facing. */
    private static void drawConnector(PoseStack m, SubmitNodeCollector buffers, int light, BlockState state,
            float[] port, int cables) {
        float[] socket = BlockModels.socketPos(port);
        m.pushPose();
        // Order matters: go to the bottom centre of the block, turn to the facing, switch to pixel
        // units, move to the socket, then face outward.
        m.translate(0.5, 0.0, 0.5);
        m.rotate(Axis.YP.rotationDegrees(-facing(state)));
        m.scale(1f / 16f, 1f / 16f, 1f / 16f);
        m.translate(socket[0], socket[1], socket[2]);
        m.rotate(Axis.YP.rotationDegrees(180));
        // One link draws a plug, two draw BRANCH2, three or more draw BRANCH3.
        Mesh mesh = cables > 1 ? (cables == 2 ? CableModel.BRANCH2 : CableModel.BRANCH3) : CableModel.PLUG;
        new MatrixMeshSink(m, buffers, light, OverlayTexture.NO_OVERLAY).draw(mesh);
        m.popPose();
    }

    /** A cable endpoint in world-block-local 16ths, plus its outward direction (for the droop). */
    private static float[][] endpoint(BlockState state, BlockPos offset, float[] port, int cables, int slot) {
        float[] socket = BlockModels.socketPos(port);
        float[] tipLocal;
        float[] dirLocal;
        if (cables > 1) {
            int[] outlets = CableModel.BRANCH_OUTLETS[cables == 2 ? 0 : 1];
            // A slot past the last outlet is clamped, so extra cables share the final outlet.
            int k = outlets[Math.min(slot, outlets.length - 1)];
            tipLocal = CableModel.outletTip(k);
            dirLocal = CableModel.outletDir(k);
        } else {
            tipLocal = new float[] {0, 0, CableModel.PLUG_LENGTH};
            dirLocal = new float[] {0, 0, 1};
        }
        // The connector renders with rotate(180) about Y: model (x, y, z) -> (-x, y, -z).
        float[] model = {socket[0] - tipLocal[0], socket[1] + tipLocal[1], socket[2] - tipLocal[2]};
        float[] dir = {-dirLocal[0], 0, -dirLocal[2]};
        // Y rotation about the block centre; with facing 90, c = 0 and s = 1, so (x, z) becomes
        // (-z, x).
        double a = Math.toRadians(facing(state));
        double c = Math.cos(a);
        double s = Math.sin(a);
        float tx = (float) (c * model[0] - s * model[2]);
        float tz = (float) (s * model[0] + c * model[2]);
        float dx = (float) (c * dir[0] - s * dir[2]);
        float dz = (float) (s * dir[0] + c * dir[2]);
        // 8 is added on x and z because the rotation was about the block centre; y only gets the
        // block offset.
        return new float[][] {
                {offset.getX() * 16 + 8 + tx, offset.getY() * 16 + model[1], offset.getZ() * 16 + 8 + tz},
                {dx, 0, dz}
        };
    }

    /**
     * Converts sixteenths to world blocks: 8 sixteenths on origin x 10 gives 10.5.
     */
    private static Vec3 toWorld(BlockPos origin, float[] p) {
        return new Vec3(origin.getX() + p[0] / 16.0, origin.getY() + p[1] / 16.0, origin.getZ() + p[2] / 16.0);
    }

    /**
     * Blocks without a FACING property count as facing 0 degrees.
     */
    private static float facing(BlockState state) {
        return state.hasProperty(MachineBlock.FACING) ? state.getValue(MachineBlock.FACING).toYRot()
                : 0;
    }

    /** Debug aggregates across all cached cables: cable count and total points inside blocks. */
    public static int[] debugCables(Level world) {
        int cables = 0;
        int inside = 0;
        // Only entries whose simulation has been built are counted.
        for (Cable c : CACHE.values()) {
            if (c.sim != null) {
                cables++;
                inside += c.sim.pointsInside(world);
            }
        }
        return new int[] {cables, inside};
    }

    /**
     * True whenever any link is listed, even if render would draw nothing because the block has no
     * port.
     */
    public static boolean hasCables(PoweredBlockEntity be) {
        return !be.getCables().isEmpty();
    }
}
