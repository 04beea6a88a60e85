// Stand-in for Minecraft's numeric NBT tags (the game is not available here): one byte, int, long, float or double.
package net.minecraft.nbt;

public record NumericTag(Number value) implements Tag {
    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public String toString() {
        // Prints the bare number, without SNBT suffixes such as b or L.
        return value.toString();
    }
}
