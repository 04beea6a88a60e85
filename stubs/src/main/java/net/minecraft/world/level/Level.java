// Stand-in for Minecraft's Level (the game is not available here): stores block states, block entities and entities and ticks them.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

/**
 * Blocks live in chunks (see {@link ChunkSource}); entities live here, keyed by id and UUID, and
 * (players aside) count as present only while their chunk is loaded, and all only while this is their level: lookups skip the others and
 * {@link #tickEntities} does not tick them. Block entities tick through their block's ticker.
 */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registryAccess;
    private final DamageSources damageSources;
    protected final RandomSource random = RandomSource.create();
    private final WorldBorder worldBorder = new WorldBorder();
    private final EnvironmentAttributeSystem environmentAttributes = new EnvironmentAttributeSystem(this);
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new LinkedHashMap<>();
    protected long gameTime;
    protected long dayTime;
    private boolean raining;
    private boolean thundering;
    /**
     * Always NORMAL in this stub, with no setter; Minecraft's Level reads the difficulty from its
     * level data.
     */
    private Difficulty difficulty = Difficulty.NORMAL;

    protected Level(boolean isClientSide, ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess) {
        this.isClientSide = isClientSide;
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.registryAccess = registryAccess;
        this.damageSources = new DamageSources(registryAccess);
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(path));
    }

    public abstract ChunkSource getChunkSource();

    public abstract List<? extends Player> players();

    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public RandomSource getRandom() {
        return random;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public EnvironmentAttributeSystem environmentAttributes() {
        return environmentAttributes;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    public long getOverworldClockTime() {
        return dayTime;
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return raining && thundering;
    }

    public void setWeatherParameters(boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public int getMinY() {
        return dimensionType.minY();
    }

    public int getHeight() {
        return dimensionType.height();
    }

    /** The highest block y inside the world. */
    public int getMaxY() {
        return getMinY() + getHeight() - 1;
    }

    public boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y > getMaxY();
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000;
    }

    /** One above the top block of the column that counts for {@code type}. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4).getHeight(type, x, z) + 1;
    }

    public LevelChunk getChunk(int x, int z) {
        return (LevelChunk) getChunk(x, z, ChunkStatus.FULL, true);
    }

    public ChunkAccess getChunk(int x, int z, ChunkStatus status) {
        return getChunk(x, z, status, true);
    }

    @Nullable
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return getChunkSource().getChunk(x, z, status, load);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean hasChunk(int x, int z) {
        return getChunkSource().hasChunk(x, z);
    }

    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean hasChunksAt(BlockPos from, BlockPos to) {
        for (int x = from.getX() >> 4; x <= to.getX() >> 4; x++) {
            for (int z = from.getZ() >> 4; z <= to.getZ() >> 4; z++) {
                if (!hasChunk(x, z)) return false;
            }
        }
        return true;
    }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && hasChunkAt(pos);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return isOutsideBuildHeight(pos) ? Blocks.AIR.defaultBlockState() : getChunkAt(pos).getBlockState(pos);
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return isOutsideBuildHeight(pos) ? null : getChunkAt(pos).getBlockEntity(pos);
    }

    /**
     * Puts {@code state} at {@code pos}. When the block changes, the old block entity is told (server
     * only, {@link BlockEntity#preRemoveSideEffects}) and dropped, and the old block gets
     * {@code affectNeighborsAfterRemoval}; both see the new state already in place. A new entity
     * block then gets its block entity.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.getBlockState(pos);
        if (old == state) return false;
        chunk.setBlockState(pos, state);
        if (!old.is(state.getBlock())) {
            BlockEntity oldEntity = chunk.getBlockEntity(pos);
            if (oldEntity != null) {
                if (!isClientSide) oldEntity.preRemoveSideEffects(pos, old);
                oldEntity.setRemoved();
                if (chunk.getBlockEntity(pos) == oldEntity) chunk.removeBlockEntity(pos);
            }
            if (!isClientSide) old.affectNeighborsAfterRemoval((ServerLevel) this, pos, false);
        }
        if (chunk.getBlockState(pos) != state) return true;
        BlockEntity current = chunk.getBlockEntity(pos);
        if (current != null) {
            current.setBlockState(state);
        } else if (state.getBlock() instanceof BaseEntityBlock entityBlock) {
            BlockEntity made = entityBlock.newBlockEntity(pos, state);
            if (made != null) {
                made.setLevel(this);
                chunk.setBlockEntity(made);
            }
        }
        // Other flags are ignored in this stub: unlike Minecraft's setBlock, no neighbour or shape
        // updates follow, the new block gets no onPlace, and lighting is left alone.
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        // The fluid is dropped and movedByPiston is ignored here; Minecraft puts the position's
        // fluid block back instead of plain air and adds the moved-by-piston flag when the
        // argument is true.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) {
        return destroyBlock(pos, drop, null);
    }

    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker) {
        return destroyBlock(pos, drop, breaker, 512);
    }

    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker, int maxUpdateDepth) {
        // Unlike Minecraft, air replaces any fluid, maxUpdateDepth and the breaker go unused
        // except for drops, and no break particles, sound or block-destroy game event are sent.
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop) {
            Block.dropResources(state, this, pos, getBlockEntity(pos), breaker, ItemStack.EMPTY);
        }
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Empty in this stub, so no client is told of a change unless a subclass overrides it; in
     * Minecraft this method is abstract on Level and each side's level defines it.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** Whether nothing above {@code pos} stops the sky's light. */
    public boolean canSeeSky(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return pos.getY() > getMaxY();
        return getChunkAt(pos).canSeeSky(pos);
    }

    /**
     * Sky light is 15 under open sky and 0 elsewhere; block light is the brightest emitter within
     * reach, less one per block of distance (walls are not taken into account).
     */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) return dimensionType.hasSkyLight() && canSeeSky(pos) ? 15 : 0;
        int best = 0;
        for (int cx = (pos.getX() >> 4) - 1; cx <= (pos.getX() >> 4) + 1; cx++) {
            for (int cz = (pos.getZ() >> 4) - 1; cz <= (pos.getZ() >> 4) + 1; cz++) {
                LevelChunk chunk = getChunkSource().getChunkNow(cx, cz);
                if (chunk != null) best = Math.max(best, chunk.blockLightAt(pos));
            }
        }
        return best;
    }

    /** Adds an entity that is not yet in the level; false if one with its UUID is. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entitiesByUuid.containsKey(entity.getUUID())) return false;
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        onEntityAdded(entity);
        return true;
    }

    protected void onEntityAdded(Entity entity) {
    }

    /** Players are always present; other entities only while their chunk is loaded. */
    private boolean present(Entity e) {
        return !e.isRemoved() && e.level() == this && (e instanceof Player || hasChunk(Mth.floor(e.getX()) >> 4, Mth.floor(e.getZ()) >> 4));
    }

    @Nullable
    public Entity getEntity(int id) {
        Entity e = entitiesById.get(id);
        return e != null && present(e) ? e : null;
    }

    @Nullable
    public Entity getEntity(UUID uuid) {
        Entity e = entitiesByUuid.get(uuid);
        return e != null && present(e) ? e : null;
    }

    /** Every present entity, in the order they were added. */
    public List<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entitiesById.values()) {
            if (present(e)) out.add(e);
        }
        return out;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entitiesById.values()) {
            if (e != except && present(e) && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entitiesById.values()) {
            if (type.isInstance(e) && present(e) && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    @Nullable
    public <T extends LivingEntity> T getNearestEntity(Class<? extends T> type, TargetingConditions conditions,
                                                       @Nullable LivingEntity source, double x, double y, double z, AABB box) {
        T best = null;
        double bestDist = Double.MAX_VALUE;
        for (T e : getEntitiesOfClass(type, box)) {
            if (!conditions.test((ServerLevel) this, source, e)) continue;
            double d = e.distanceToSqr(x, y, z);
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    @Nullable
    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) {
            if (p.getUUID().equals(uuid)) return p;
        }
        return null;
    }

    /** Block collision shapes, in world coordinates, that touch {@code box}. */
    public List<VoxelShape> getBlockCollisions(@Nullable Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The entity is not used to pick shapes here, so every block gives its context-free
        // collision shape; Minecraft asks each block for its shape with the entity's collision
        // context.
        for (int x = Mth.floor(box.minX) - 1; x <= Mth.floor(box.maxX); x++) {
            for (int z = Mth.floor(box.minZ) - 1; z <= Mth.floor(box.maxZ); z++) {
                if (!hasChunk(x >> 4, z >> 4)) continue;
                for (int y = Mth.floor(box.minY) - 1; y <= Mth.floor(box.maxY); y++) {
                    p.set(x, y, z);
                    VoxelShape shape = getBlockState(p).getCollisionShape(this, p);
                    if (shape.isEmpty()) continue;
                    VoxelShape placed = shape.move(x, y, z);
                    for (AABB b : placed.toAabbs()) {
                        if (b.intersects(box)) {
                            out.add(placed);
                            break;
                        }
                    }
                }
            }
        }
        return out;
    }

    /** No block shape and no collidable entity overlaps {@code box}. */
    public boolean noCollision(@Nullable Entity entity, AABB box) {
        // Unlike Minecraft's noCollision, the world border is not checked, so a box past the
        // border still counts as free.
        if (!getBlockCollisions(entity, box).isEmpty()) return false;
        for (Entity e : getEntities(entity, box)) {
            if (e.canBeCollidedWith(entity)) return false;
        }
        return true;
    }

    /** Ticks every present entity, then drops the removed ones and those gone to another level. */
    protected void tickEntities() {
        for (Entity e : new ArrayList<>(entitiesById.values())) {
            if (present(e)) e.tick();
        }
        entitiesById.values().removeIf(e -> e.isRemoved() || e.level() != this);
        entitiesByUuid.values().removeIf(e -> e.isRemoved() || e.level() != this);
    }

    /** Runs the block's ticker for every block entity in a loaded chunk. */
    protected void tickBlockEntities(Iterable<LevelChunk> chunks) {
        List<BlockEntity> all = new ArrayList<>();
        for (LevelChunk chunk : chunks) all.addAll(chunk.getBlockEntities().values());
        for (BlockEntity be : all) {
            if (!be.isRemoved() && be.getBlockState().getBlock() instanceof BaseEntityBlock block) {
                tick(block, be);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tick(BaseEntityBlock block, T be) {
        BlockEntityTicker<T> ticker = block.getTicker(this, be.getBlockState(), (BlockEntityType<T>) be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), be.getBlockState(), be);
    }

    public void playSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public abstract void playSound(@Nullable Entity except, double x, double y, double z, SoundEvent sound,
                                   SoundSource source, float volume, float pitch);

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }
}
