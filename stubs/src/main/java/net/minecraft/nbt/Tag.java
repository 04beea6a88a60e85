// Stand-in for Minecraft's NBT Tag (the game is not available here): one value of a named-binary-tag tree.
package net.minecraft.nbt;

public interface Tag {
    /**
     * Only copy is declared, where Minecraft's Tag also has a type id and write methods.
     */
    Tag copy();
}
