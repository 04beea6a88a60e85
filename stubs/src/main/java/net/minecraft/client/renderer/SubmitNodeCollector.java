// Stand-in for Minecraft's SubmitNodeCollector (no pixels here): records what each renderer submits (submits, vertices and the highest vertex per owner, and the text drawn) so a run can print what a frame held.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

public class SubmitNodeCollector {
    private final Map<String, Tally> tallies = new LinkedHashMap<>();
    private final List<String> texts = new ArrayList<>();
    private String owner = "level";

    /** Names the renderer whose submits follow; the caller of each renderer sets it. */
    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Map<String, Tally> tallies() {
        return tallies;
    }

    public List<String> texts() {
        return texts;
    }

    public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
        Tally tally = tally();
        tally.submits++;
        // Runs the renderer at once, counting vertices and the highest y; Minecraft keeps it and
        // calls it when the frame is drawn.
        renderer.render(pose.last(), (x, y, z, color, u, v, overlay, light, nx, ny, nz) -> {
            tally.vertices++;
            tally.top = Math.max(tally.top, y);
        });
    }

    public void submitModelPart(ModelPart part, PoseStack pose, RenderType type, int light, int overlay,
            @Nullable TextureAtlasSprite sprite) {
        if (part.visible) tally().submits++;
    }

    public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean shadow,
            Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor) {
        tally().submits++;
        texts.add(Font.plain(text));
    }

    public void submitTextBackground(PoseStack pose, int x0, int y0, int x1, int y1, int color, Font.DisplayMode mode,
            int light) {
        tally().submits++;
    }

    private Tally tally() {
        return tallies.computeIfAbsent(owner, o -> new Tally());
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }

    /** What one owner submitted: draw calls, the vertices its custom geometry wrote and the highest of them (camera-relative y). */
    public static final class Tally {
        public int submits;
        public int vertices;
        public float top = Float.NEGATIVE_INFINITY;
    }
}
