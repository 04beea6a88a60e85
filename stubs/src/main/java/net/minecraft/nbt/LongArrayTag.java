// Stand-in for Minecraft's LongArrayTag (the game is not available here).
package net.minecraft.nbt;

import java.util.Arrays;

public record LongArrayTag(long[] value) implements Tag {
    @Override
    public Tag copy() {
        return new LongArrayTag(value.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongArrayTag a && Arrays.equals(value, a.value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        // Prints [1, 2], not Minecraft's SNBT form [L;1L,2L].
        return Arrays.toString(value);
    }
}
