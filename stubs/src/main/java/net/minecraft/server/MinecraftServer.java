// Stand-in for Minecraft's MinecraftServer (the game is not available here): the server of the integrated game, with a flat overworld and a roofed nether.
package net.minecraft.server;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.saveddata.DimensionDataStorage;
import net.minecraft.world.level.storage.WorldData;
import org.jetbrains.annotations.Nullable;
import standin.Resources;

/**
 * The world is a superflat overworld (bedrock, two dirt, grass) in the plains, with a fixed seed, and a
 * nether under a ceiling whose stone reaches to 5 blocks below its top (y 0 to 122 of 128). Structures exist only where a start is placed; the village and pillager-outpost sets tell where
 * the generator would put them. Tasks handed to {@link #execute} from any thread run at the start
 * of the next tick.
 */
public class MinecraftServer {
    private static final long SEED = 0L;

    private final RegistryAccess registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final DimensionDataStorage dataStorage;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;

    /** A server over {@code save}, the saved data by id: empty for a new world, or an earlier server's for a reload. */
    public MinecraftServer(Map<Identifier, Tag> save) {
        Registry<DamageType> damageTypes = new Registry<>(Registries.DAMAGE_TYPE);
        DamageTypes.bootstrap(damageTypes);
        Resources.jsonFiles("data", "damage_type").forEach((id, json) -> Registry.register(damageTypes, id,
                DamageType.DIRECT_CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow()));
        Registry<Biome> biomes = new Registry<>(Registries.BIOME);
        Holder<Biome> plains = Registry.registerForHolder(biomes, Identifier.withDefaultNamespace("plains"),
                new Biome(List.of(EntityTypes.CREEPER)));
        Registry<Structure> structures = new Registry<>(Registries.STRUCTURE);
        List<Holder<StructureSet>> sets = new ArrayList<>();
        sets.add(set(structures, "village_plains", new RandomSpreadStructurePlacement(34, 8, 1)));
        sets.add(set(structures, "pillager_outpost", new RandomSpreadStructurePlacement(32, 8, 2)));
        this.registryAccess = new RegistryAccess(damageTypes, biomes, structures);
        this.dataStorage = new DimensionDataStorage(save);
        ChunkGenerator flat = new ChunkGenerator(new BiomeSource(plains), List.of(Blocks.BEDROCK.defaultBlockState(),
                Blocks.DIRT.defaultBlockState(), Blocks.DIRT.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState()),
                DimensionType.OVERWORLD.minY() + 1);
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, DimensionType.OVERWORLD, flat,
                new ChunkGeneratorStructureState(SEED, sets)));
        DimensionType nether = new DimensionType(false, true, 0, 128, 128);
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, nether, new ChunkGenerator(new BiomeSource(plains),
                Collections.nCopies(123, Blocks.STONE.defaultBlockState()), 32), new ChunkGeneratorStructureState(SEED, List.of())));
    }

    private static Holder<StructureSet> set(Registry<Structure> structures, String name, RandomSpreadStructurePlacement placement) {
        Holder<Structure> s = Registry.registerForHolder(structures, Identifier.withDefaultNamespace(name), new Structure());
        return new Holder.Direct<>(new StructureSet(List.of(new StructureSet.StructureSelectionEntry(s, 1)), placement));
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /** The one stand-in world is always named "world". */
    public WorldData getWorldData() {
        return new WorldData("world");
    }

        public PlayerList getPlayerList() {
        return playerList;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Runs {@code task} on the server thread, at the start of the next tick. */
    public void execute(Runnable task) {
        // Always queues, even on the server thread, unlike Minecraft, which runs a task handed to
        // it on its own thread at once.
        tasks.add(task);
    }

    /** One server tick: queued tasks, every level, every player's connection, then the end-of-tick event. */
    public void tickServer() {
        // Fabric's START_SERVER_TICK event never fires here, unlike the real server with Fabric,
        // which fires it before the tick's work.
        tickCount++;
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        for (ServerLevel level : levels.values()) level.tick();
        for (ServerPlayer p : new ArrayList<>(playerList.getPlayers())) {
            if (p.connection != null) p.connection.tick();
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Writes the saved data that changed, then the stopped event runs. */
    public void stopServer() {
        // Fabric's SERVER_STOPPING event never fires here, unlike the real server with Fabric,
        // which fires it before shutting down.
        playerList.removeAll();
        dataStorage.saveAll();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }
}
