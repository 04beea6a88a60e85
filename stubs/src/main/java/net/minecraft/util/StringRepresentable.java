// Stand-in for Minecraft's StringRepresentable (the game is not available here): a value with a lowercase id.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
