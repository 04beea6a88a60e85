// Stand-in for Minecraft's WorldData (the game is not available here): the saved world's settings, here its name.
package net.minecraft.world.level.storage;

/**
 * A class holding only a name here; the game's WorldData is an interface.
 */
public final class WorldData {
    private final String levelName;

    public WorldData(String levelName) {
        this.levelName = levelName;
    }

    public String getLevelName() {
        return levelName;
    }
}
