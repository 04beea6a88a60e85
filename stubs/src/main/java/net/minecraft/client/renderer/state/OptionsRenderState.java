// Stand-in for Minecraft's OptionsRenderState: the options a frame was rendered with.
package net.minecraft.client.renderer.state;

public class OptionsRenderState {
}
