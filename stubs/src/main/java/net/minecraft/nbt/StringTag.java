// Stand-in for Minecraft's StringTag (the game is not available here).
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public String toString() {
        // Adds quotes without escaping, unlike Minecraft's SNBT quoting of inner quotes and
        // backslashes.
        return "\"" + value + "\"";
    }
}
