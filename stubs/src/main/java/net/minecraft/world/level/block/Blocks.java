// Stand-in for Minecraft's Blocks (the game is not available here): the vanilla blocks the flat world, the mod and a scene use, with their tags.
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.fabricmc.fabric.api.tag.convention.v2.ConventionalBlockTags;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    /**
     * None of these set requiresCorrectToolForDrops, which Minecraft's stone, obsidian and others
     * have.
     */
    public static final Block AIR = register("air", Properties.of().noCollision().replaceable());
    public static final Block STONE = register("stone", Properties.of().mapColor(MapColor.STONE).strength(1.5f, 6f));
    public static final Block GRASS_BLOCK = register("grass_block",
            Properties.of().mapColor(MapColor.GRASS).strength(0.6f).sound(SoundType.GRASS));
    public static final Block DIRT = register("dirt", Properties.of().mapColor(MapColor.DIRT).strength(0.5f).sound(SoundType.GRAVEL));
    public static final Block BEDROCK = register("bedrock", Properties.of().mapColor(MapColor.STONE).strength(-1f, 3600000f));
    public static final Block OAK_PLANKS = register("oak_planks",
            Properties.of().mapColor(MapColor.WOOD).strength(2f, 3f).sound(SoundType.WOOD));
    public static final Block OAK_LEAVES = register("oak_leaves",
            Properties.of().mapColor(MapColor.PLANT).strength(0.2f).sound(SoundType.GRASS).noOcclusion());
    public static final Block GLASS = register("glass", Properties.of().strength(0.3f).sound(SoundType.GLASS).noOcclusion());
    public static final Block SAND = register("sand", Properties.of().mapColor(MapColor.SAND).strength(0.5f).sound(SoundType.SAND));
    public static final Block GRAVEL = register("gravel", Properties.of().mapColor(MapColor.STONE).strength(0.6f).sound(SoundType.GRAVEL));
    public static final Block CLAY = register("clay", Properties.of().mapColor(MapColor.CLAY).strength(0.6f).sound(SoundType.GRAVEL));
    public static final Block CALCITE = register("calcite", Properties.of().mapColor(MapColor.SNOW).strength(0.75f));
    public static final Block DRIPSTONE_BLOCK = register("dripstone_block",
            Properties.of().mapColor(MapColor.TERRACOTTA_ORANGE).strength(1.5f, 1f));
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone",
            Properties.of().mapColor(MapColor.TERRACOTTA_ORANGE).strength(1.5f, 3f).noOcclusion());
    /**
     * Magma, cactus, berry bush, powder snow and wither rose are plain Blocks in this stub,
     * without the contact damage, growth or freezing their own Minecraft classes add.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", Properties.of().mapColor(MapColor.NETHER).strength(0.5f).lightLevel(3));
    public static final Block CACTUS = register("cactus", Properties.of().mapColor(MapColor.PLANT).strength(0.4f).noOcclusion());
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", Properties.of().mapColor(MapColor.PLANT).noCollision());
    public static final Block POWDER_SNOW = register("powder_snow", Properties.of().mapColor(MapColor.SNOW).strength(0.25f).noCollision());
    public static final Block WITHER_ROSE = register("wither_rose", Properties.of().mapColor(MapColor.PLANT).noCollision());
    public static final Block SMOOTH_BASALT = register("smooth_basalt", Properties.of().mapColor(MapColor.COLOR_BLACK).strength(1.25f, 4.2f));
    public static final Block SOUL_SAND = register("soul_sand", Properties.of().mapColor(MapColor.COLOR_BROWN).strength(0.5f).sound(SoundType.SAND));
    public static final Block SOUL_SOIL = register("soul_soil", Properties.of().mapColor(MapColor.COLOR_BROWN).strength(0.5f).sound(SoundType.SAND));
    public static final Block END_STONE = register("end_stone", Properties.of().mapColor(MapColor.SAND).strength(3f, 9f));
    public static final Block OBSIDIAN = register("obsidian", Properties.of().mapColor(MapColor.COLOR_BLACK).strength(50f, 1200f));
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p),
            Properties.of().mapColor(MapColor.WATER).noCollision().replaceable().strength(100f));
    public static final Block LAVA = register("lava", p -> new LiquidBlock(Fluids.LAVA, p),
            Properties.of().mapColor(MapColor.FIRE).noCollision().replaceable().strength(100f).lightLevel(15));

    static {
        Registry<Block> r = BuiltInRegistries.BLOCK;
        // Each tag gets only the blocks listed here, where Minecraft's hold many more, such as
        // podzol and mycelium in dirt or every leaf type in leaves.
        r.bindTag(BlockTags.DIRT, DIRT, GRASS_BLOCK);
        r.bindTag(BlockTags.SUBSTRATE_OVERWORLD, DIRT, GRASS_BLOCK);
        r.bindTag(BlockTags.SAND, SAND);
        r.bindTag(BlockTags.BASE_STONE_OVERWORLD, STONE);
        r.bindTag(BlockTags.STONE_ORE_REPLACEABLES, STONE);
        r.bindTag(BlockTags.LEAVES, OAK_LEAVES);
        r.bindTag(ConventionalBlockTags.GLASS_BLOCKS, GLASS);
    }

    private static Block register(String name, Properties properties) {
        return register(name, Block::new, properties);
    }

    private static Block register(String name, Function<Properties, Block> factory, Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }
}
