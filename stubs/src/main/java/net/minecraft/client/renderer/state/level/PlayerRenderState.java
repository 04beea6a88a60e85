// Stand-in for Minecraft's PlayerRenderState: the local player's frame state handed to the first-person renderer.
package net.minecraft.client.renderer.state.level;

public class PlayerRenderState {
}
