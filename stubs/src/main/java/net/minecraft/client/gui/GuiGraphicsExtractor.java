// Stand-in for Minecraft's GuiGraphicsExtractor (no pixels here): records the fills, text and images a GUI frame drew, in screen coordinates.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    public final GuiRenderState guiRenderState;
    public final ScissorStack scissorStack = new ScissorStack();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final int width;
    private final int height;
    private final List<Drawn> drawn = new ArrayList<>();
    private int stratum;

    public GuiGraphicsExtractor(int width, int height, GuiRenderState guiRenderState) {
        this.width = width;
        this.height = height;
        this.guiRenderState = guiRenderState;
    }

    /** Everything drawn so far, in drawing order. */
    public List<Drawn> drawn() {
        return drawn;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Later draws layer above everything drawn before. */
    public void nextStratum() {
        stratum++;
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        float[] r = place(x0, y0, x1, y1);
        scissorStack.push(new ScreenRectangle((int) r[0], (int) r[1], (int) (r[2] - r[0]), (int) (r[3] - r[1])));
    }

    public void disableScissor() {
        scissorStack.pop();
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        record(Kind.FILL, x0, y0, x1, y1, color, null);
    }

    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        // The shadow flag is ignored and the height is always 9 here, whereas Minecraft's text
        // call also draws a darker offset copy when the flag is set.
        record(Kind.TEXT, x, y, x + font.width(text), y + 9, color, text);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, Font.plain(text), x, y, color, shadow);
    }

    /** The texture's region u0..u1, v0..v1 stretched over the box. */
    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
        // The u/v region is ignored here: only the texture id is kept, with opaque white as the
        // colour. Minecraft's blit samples that region.
        record(Kind.BLIT, x0, y0, x1, y1, 0xFFFFFFFF, texture.toString());
    }

    private void record(Kind kind, int x0, int y0, int x1, int y1, int color, @Nullable String text) {
        float[] r = place(x0, y0, x1, y1);
        ScreenRectangle scissor = scissorStack.peek();
        if (scissor != null) {
            r[0] = Math.max(r[0], scissor.left());
            r[1] = Math.max(r[1], scissor.top());
            r[2] = Math.min(r[2], scissor.right());
            r[3] = Math.min(r[3], scissor.bottom());
            // A box wholly outside the scissor is dropped and a partly covered one is trimmed, so
            // drawn() holds only visible area. Minecraft's render state keeps each element's
            // scissor area beside it instead.
            if (r[0] >= r[2] || r[1] >= r[3]) {
                return;
            }
        }
        drawn.add(new Drawn(kind, r[0], r[1], r[2], r[3], color, stratum, text));
    }

    /** The box through the current pose, as min x, min y, max x, max y. */
    private float[] place(int x0, int y0, int x1, int y1) {
        Vector2f a = pose.transformPosition(new Vector2f(x0, y0));
        Vector2f b = pose.transformPosition(new Vector2f(x1, y1));
        return new float[] {Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y)};
    }

    public enum Kind {
        FILL,
        TEXT,
        BLIT
    }

    /** One drawn element: its screen box, ARGB colour, stratum, and the text or the texture id. */
    public record Drawn(Kind kind, float x0, float y0, float x1, float y1, int color, int stratum,
            @Nullable String text) {
    }

    public static final class ScissorStack {
        private final Deque<ScreenRectangle> stack = new ArrayDeque<>();

        void push(ScreenRectangle rect) {
            ScreenRectangle top = stack.peek();
            ScreenRectangle clipped = top == null ? rect : top.intersection(rect);
            stack.push(clipped == null ? new ScreenRectangle(rect.left(), rect.top(), 0, 0) : clipped);
        }

        void pop() {
            stack.pop();
        }

        @Nullable
        public ScreenRectangle peek() {
            return stack.peek();
        }
    }
}
