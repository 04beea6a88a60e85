// Stand-in for Minecraft's LevelChunk (the game is not available here): a full chunk's block states and block entities.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import org.jetbrains.annotations.Nullable;

/**
 * Blocks are the generated column (the same for every x, z of the flat world) overlaid with the
 * states set since, kept sparsely.
 */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final BlockState[] column;
    private final Map<Integer, BlockState> changed = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private int top;

    public LevelChunk(Level level, ChunkPos pos, BlockState[] column) {
        super(pos);
        this.level = level;
        this.column = column;
        int t = level.getMinY() - 1;
        for (int i = 0; i < column.length; i++) {
            if (!column[i].isAir()) t = level.getMinY() + i;
        }
        this.top = t;
    }

    /** A copy of another level's chunk at the same place: its column and the states set since, without block entities. */
    public LevelChunk(Level level, LevelChunk from) {
        super(from.chunkPos);
        this.level = level;
        this.column = from.column;
        this.changed.putAll(from.changed);
        this.top = from.top;
    }

    private int index(int x, int y, int z) {
        return (y - level.getMinY()) << 8 | (z & 15) << 4 | (x & 15);
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState s = changed.get(index(pos.getX(), pos.getY(), pos.getZ()));
        return s != null ? s : column[pos.getY() - level.getMinY()];
    }

    /** Stores the state without side effects; the level does those. */
    public void setBlockState(BlockPos pos, BlockState state) {
        changed.put(index(pos.getX(), pos.getY(), pos.getZ()), state);
        if (!state.isAir()) top = Math.max(top, pos.getY());
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        blockEntities.remove(pos);
    }

    /** The highest block in the column that counts for {@code type}, or one below the world's floor. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = top; y >= level.getMinY(); y--) {
            if (type.isOpaque().test(getBlockState(p.set(x, y, z)))) return y;
        }
        return level.getMinY() - 1;
    }

    public boolean canSeeSky(BlockPos pos) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = top; y >= pos.getY(); y--) {
            if (getBlockState(p.set(pos.getX(), y, pos.getZ())).canOcclude()) return false;
        }
        return true;
    }

    /** The light this chunk's placed emitters give at {@code pos}: emission less the block distance. */
    public int blockLightAt(BlockPos pos) {
        // Blocks in the way, emitters in other chunks and emitters in the generated column are all
        // ignored. Minecraft's light engine spreads light around opaque blocks and across chunks.
        int best = 0;
        for (Map.Entry<Integer, BlockState> e : changed.entrySet()) {
            int emission = e.getValue().getLightEmission();
            if (emission <= best) continue;
            int k = e.getKey();
            int x = chunkPos.getMinBlockX() + (k & 15);
            int z = chunkPos.getMinBlockZ() + (k >> 4 & 15);
            int y = level.getMinY() + (k >> 8);
            int d = Math.abs(x - pos.getX()) + Math.abs(y - pos.getY()) + Math.abs(z - pos.getZ());
            best = Math.max(best, emission - d);
        }
        return best;
    }
}
