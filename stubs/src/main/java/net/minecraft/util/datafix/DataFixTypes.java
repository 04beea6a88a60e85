// Stand-in for Minecraft's DataFixTypes (the game is not available here): the kind of saved data, for upgrading old saves.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    SAVED_DATA_COMMAND_STORAGE
}
