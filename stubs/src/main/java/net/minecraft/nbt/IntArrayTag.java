// Stand-in for Minecraft's IntArrayTag (the game is not available here).
package net.minecraft.nbt;

import java.util.Arrays;

public record IntArrayTag(int[] value) implements Tag {
    @Override
    public Tag copy() {
        return new IntArrayTag(value.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag a && Arrays.equals(value, a.value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        // Prints [1, 2], not Minecraft's SNBT form [I;1,2].
        return Arrays.toString(value);
    }
}
