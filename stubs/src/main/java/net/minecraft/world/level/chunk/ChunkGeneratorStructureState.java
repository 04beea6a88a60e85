// Stand-in for Minecraft's ChunkGeneratorStructureState (the game is not available here): the seed and structure sets a generator places by.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;

public final class ChunkGeneratorStructureState {
    private final long seed;
    private final List<Holder<StructureSet>> sets;
    private final Map<ConcentricRingsStructurePlacement, List<ChunkPos>> rings = new HashMap<>();

    public ChunkGeneratorStructureState(long seed, List<Holder<StructureSet>> sets) {
        this.seed = seed;
        this.sets = List.copyOf(sets);
    }

    public long getLevelSeed() {
        return seed;
    }

    public List<Holder<StructureSet>> possibleStructureSets() {
        return sets;
    }

    /**
     * The placement's spots: rings {@code 6 * distance} chunks apart, the first holding {@code spread}
     * spots evenly round it at a seeded start angle, each next ring holding more.
     */
    public List<ChunkPos> getRingPositionsFor(ConcentricRingsStructurePlacement placement) {
        return rings.computeIfAbsent(placement, p -> {
            Random r = new Random(seed);
            List<ChunkPos> out = new ArrayList<>();
            int ring = 0;
            int onRing = 0;
            int perRing = p.spread();
            double angle = r.nextDouble() * Math.PI * 2;
            for (int i = 0; i < p.count(); i++) {
                // Spots stay where the ring puts them. Minecraft moves each one to a nearby biome
                // that the placement prefers.
                double dist = 4 * p.distance() + p.distance() * ring * 6 + (r.nextDouble() - 0.5) * p.distance() * 2.5;
                out.add(new ChunkPos((int) Math.round(Math.cos(angle) * dist), (int) Math.round(Math.sin(angle) * dist)));
                angle += Math.PI * 2 / perRing;
                if (++onRing == perRing) {
                    ring++;
                    onRing = 0;
                    perRing += 2 * perRing / (ring + 1);
                    angle += r.nextDouble() * Math.PI * 2;
                }
            }
            return out;
        });
    }
}
