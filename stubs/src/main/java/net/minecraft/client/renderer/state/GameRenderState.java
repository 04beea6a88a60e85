// Stand-in for Minecraft's GameRenderState: what one frame extracted, here the GUI part.
package net.minecraft.client.renderer.state;

import net.minecraft.client.renderer.state.gui.GuiRenderState;

public class GameRenderState {
    public final GuiRenderState guiRenderState = new GuiRenderState();
}
