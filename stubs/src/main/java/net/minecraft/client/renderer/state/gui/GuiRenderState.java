// Stand-in for Minecraft's GuiRenderState: what the GUI extracted for one frame (HUD hidden flag, picture-in-picture states).
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public class GuiRenderState {
    public boolean isHudHidden;
    public final List<PictureInPictureRenderState> picturesInPicture = new ArrayList<>();

    public void addPicturesInPictureState(PictureInPictureRenderState state) {
        picturesInPicture.add(state);
    }
}
