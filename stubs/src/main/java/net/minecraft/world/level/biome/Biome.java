// Stand-in for Minecraft's Biome (the game is not available here): a biome, known by its registry id and tags, with the monsters that spawn in it.
package net.minecraft.world.level.biome;

import java.util.List;
import net.minecraft.world.entity.EntityType;

public final class Biome {
    private final List<EntityType<?>> monsters;

    public Biome(List<EntityType<?>> monsters) {
        this.monsters = List.copyOf(monsters);
    }

    public List<EntityType<?>> monsters() {
        return monsters;
    }
}
