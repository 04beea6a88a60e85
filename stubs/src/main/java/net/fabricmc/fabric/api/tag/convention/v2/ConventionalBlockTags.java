// Stand-in for Fabric API's ConventionalBlockTags (Fabric is not available here): the shared c: block tags the mod checks.
package net.fabricmc.fabric.api.tag.convention.v2;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class ConventionalBlockTags {
    public static final TagKey<Block> GLASS_BLOCKS = create("glass_blocks");
    public static final TagKey<Block> GLASS_PANES = create("glass_panes");

    private static TagKey<Block> create(String path) {
        return TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("c", path));
    }
}
