// Stand-in for Minecraft's StructureStart (the game is not available here): one placed structure and the box it fills.
package net.minecraft.world.level.levelgen.structure;

public final class StructureStart {
    private final Structure structure;
    private final BoundingBox box;

    public StructureStart(Structure structure, BoundingBox box) {
        this.structure = structure;
        this.box = box;
    }

    public Structure getStructure() {
        return structure;
    }

    public BoundingBox getBoundingBox() {
        return box;
    }

    /** A start stands for a real structure once it has a box with room in it. */
    public boolean isValid() {
        // Minecraft checks for pieces instead. Here only the box size counts.
        return box.getXSpan() > 0 && box.getYSpan() > 0 && box.getZSpan() > 0;
    }
}
