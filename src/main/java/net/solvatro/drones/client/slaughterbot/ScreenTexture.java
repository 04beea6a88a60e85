package net.solvatro.drones.client.slaughterbot;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.solvatro.drones.client.slaughterbot.ui.Canvas;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * A Canvas painted on the CPU, uploaded to a dynamic texture, and drawn as a
 * textured quad through a SubmitNodeCollector.
 */
public final class ScreenTexture {

    public final Canvas canvas;
    private final Identifier id;
    private DynamicTexture texture;
    private final RenderType type;

    /** @param blend translucent vs cutout render type */
    public ScreenTexture(String name, int w, int h, boolean blend) {
        this.canvas = new Canvas(w, h);
        this.id = Identifier.fromNamespaceAndPath("drones", "dynamic/" + name);
        this.type = blend ? RenderTypes.entityTranslucent(id) : RenderTypes.entityCutout(id);
    }

    public Identifier id() {
        ensure();
        return id;
    }

    private void ensure() {
        if (texture == null) {
            // Made on the first id, upload or draw, so the constructor never touches the texture
            // manager.
            texture = new DynamicTexture(() -> id.toString(), canvas.w, canvas.h, false);
            Minecraft.getInstance().getTextureManager().register(id, texture);
        }
    }

    /** Push the canvas's current pixels to the GPU. */
    public void upload() {
        ensure();
        var img = texture.getPixels();
        // Without a pixel buffer nothing is uploaded.
        if (img == null) return;
        int[] px = canvas.px;
        int w = canvas.w;
        for (int y = 0; y < canvas.h; y++)
            for (int x = 0; x < w; x++) img.setPixel(x, y, px[y * w + x]);
        texture.upload();
    }

    /**
     * Draw the canvas on the quad tl (u=0,v=0), tr, br (bottom-right),
     * bl (bottom-left), entire canvas, at the given opacity.
     */
    public void draw(PoseStack pose, SubmitNodeCollector collector, float[] tl, float[] tr, float[] br, float[] bl, float alpha) {
        ensure();
        // Clamped to 0..255: alpha 0.5 gives 127, and 1.2 gives 255.
        int a = Math.max(0, Math.min(255, (int) (alpha * 255)));
        // White vertex colour leaves the texture's colours as they are, so only alpha changes.
        int col = (a << 24) | 0xFFFFFF;
        collector.submitCustomGeometry(pose, type, (p, verts) -> {
            Matrix4f m = p.pose();
            // Normal from the quad's edges, negated.
            var n = new Vector3f(tr[0] - tl[0], tr[1] - tl[1], tr[2] - tl[2])
                    .cross(bl[0] - tl[0], bl[1] - tl[1], bl[2] - tl[2]).normalize().negate();
            p.normal().transform(n);
            // Order bl, br, tr, tl, with v = 1 on the bottom edge, so the canvas's top row is
            // drawn along tl–tr.
            vertex(verts, m, bl, 0, 1, col, n);
            vertex(verts, m, br, 1, 1, col, n);
            vertex(verts, m, tr, 1, 0, col, n);
            vertex(verts, m, tl, 0, 0, col, n);
        });
    }

    private static void vertex(VertexConsumer v, Matrix4f m, float[] p, float u, float tv, int col, Vector3f n) {
        Vector4f q = m.transform(new Vector4f(p[0], p[1], p[2], 1f));
        // Full-bright light, independent of world lighting.
        v.addVertex(q.x(), q.y(), q.z(), col, u, tv, OverlayTexture.NO_OVERLAY, 0xF000F0, n.x(), n.y(), n.z());
    }
}
