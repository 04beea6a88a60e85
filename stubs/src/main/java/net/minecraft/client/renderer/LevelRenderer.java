// Stand-in for Minecraft's LevelRenderer (the renderer is not rebuilt here): the level is drawn by GameRenderer's pass.
package net.minecraft.client.renderer;

public class LevelRenderer {
    /** The game marks its chunk meshes for a rebuild; the stand-in keeps no meshes. */
    public void needsUpdate() {
    }
}
