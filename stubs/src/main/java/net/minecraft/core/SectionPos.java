// Stand-in for Minecraft's SectionPos (the game is not available here): a 16x16x16 section's coordinates.
package net.minecraft.core;

import net.minecraft.world.level.entity.EntityAccess;

public record SectionPos(int x, int y, int z) {
    public static SectionPos of(EntityAccess entity) {
        BlockPos p = entity.blockPosition();
        return new SectionPos(p.getX() >> 4, p.getY() >> 4, p.getZ() >> 4);
    }

    public long asLong() {
        // Uses BlockPos's 26/12/26-bit layout, whereas Minecraft's SectionPos packs 22/20/22 bits,
        // so the packed values differ.
        return BlockPos.asLong(x, y, z);
    }
}
