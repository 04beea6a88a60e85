package net.solvatro.drones.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.solvatro.drones.client.render.mesh.Mesh;
import net.solvatro.drones.client.render.mesh.MeshSink;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * {@link MeshSink} that submits each mesh draw as one custom-geometry draw, transformed by the
 * current pose of a {@link PoseStack}. Layer alpha is baked into the vertex colors.
 */
public final class MatrixMeshSink implements MeshSink {
    public static final Identifier ATLAS =
            Identifier.fromNamespaceAndPath("drones", "textures/entity/drone_atlas.png");

    /*
     * Additive glow: the entity (no lightmap) and eyes snippets with additive blending, depth
     * test on and no depth write.
     */
    private static final RenderPipeline ADDITIVE_PIPELINE =
            RenderPipelines.register(RenderPipeline.builder(RenderPipelines.ENTITY_NO_LIGHTMAP_SNIPPET, RenderPipelines.EYES_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("drones", "pipeline/additive_glow"))
                    .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .build());

    /**
     * Solid layer: alpha-cutout with backface culling.
     */
    private static final RenderType SOLID = RenderTypes.entityCutoutCull(ATLAS);
    private static final RenderType TRANSLUCENT = RenderTypes.entityTranslucent(ATLAS);

    // Textured with the atlas, sorted on upload.
    private static final RenderType ADDITIVE = RenderType.create("drones_additive_glow",
            RenderSetup.builder(ADDITIVE_PIPELINE)
                    .withTexture("Sampler0", ATLAS)
                    .sortOnUpload()
                    .createRenderSetup());

    private final PoseStack matrices;
    private final SubmitNodeCollector collector;
    private final int light;
    private final int overlay;

    public MatrixMeshSink(PoseStack matrices, SubmitNodeCollector collector, int light, int overlay) {
        this.matrices = matrices;
        this.collector = collector;
        this.light = light;
        this.overlay = overlay;
    }

    /**
     * Forces class loading so the static pipeline and render types above are created.
     */
    public static void init() {}

    // --- traversal stack ---

    @Override public void push() { matrices.pushPose(); }
    @Override public void pop() { matrices.popPose(); }
    @Override public void translate(float x, float y, float z) { matrices.translate(x, y, z); }
    @Override public void rotateX(float deg) { matrices.rotate(Axis.XP.rotationDegrees(deg)); }
    @Override public void rotateY(float deg) { matrices.rotate(Axis.YP.rotationDegrees(deg)); }
    @Override public void rotateZ(float deg) { matrices.rotate(Axis.ZP.rotationDegrees(deg)); }
    @Override public void scale(float x, float y, float z) { matrices.scale(x, y, z); }

    // --- draw ---

    @Override
    public void draw(Mesh mesh, Layer layer, float alpha) {
        // Empty meshes and alpha at or below 0.001 submit no draw.
        if (mesh.quadCount() == 0 || alpha <= 1e-3f) return;
        RenderType type = switch (layer) {
            case SOLID -> SOLID;
            case TRANSLUCENT -> TRANSLUCENT;
            case ADDITIVE -> ADDITIVE;
        };
        // Copied into locals so the lambda captures the values rather than this sink.
        int light = this.light;
        int overlay = this.overlay;
        collector.submitCustomGeometry(matrices, type,
                (pose, vc) -> emit(mesh, layer, alpha, pose.pose(), pose.normal(), vc, light, overlay));
    }

    /**
     * Writes the mesh quads to the vertex consumer. Each quad is 24 floats: four vertices of
     * position and UV, then the normal and a flag word. Emissive quads and the additive layer
     * draw full-bright; the rest take the entity's light coordinates.
     */
    private static void emit(Mesh mesh, Layer layer, float alpha, Matrix4f pm, Matrix3f nm,
                             VertexConsumer vc, int light, int overlay) {
        // Reused for every vertex of the mesh, so the loop allocates nothing.
        Vector4f p = new Vector4f();
        Vector3f n = new Vector3f();
        // The additive layer fades through the color, the translucent layer through the alpha.
        float cAlpha = layer == Layer.ADDITIVE ? alpha : 1f;
        float vAlpha = layer == Layer.TRANSLUCENT ? alpha : 1f;
        int lum = (int) (cAlpha * 255f);
        int fade = ((int) (vAlpha * 255f)) << 24 | lum << 16 | lum << 8 | lum;
        float[] v = mesh.data();
        int quads = mesh.quadCount();
        for (int q = 0; q < quads; q++) {
            // Quad layout: floats 0-19 are four vertices of x, y, z, u, v, then 20-22 the normal
            // and 23 the flags. Quad 2 starts at float 48.
            int qi = q * Mesh.STRIDE;
            nm.transform(n.set(v[qi + 20], v[qi + 21], v[qi + 22]));
            // Bit 0 of the flag word marks an emissive quad. The float is cast to int before
            // masking.
            boolean flare = (((int) v[qi + 23]) & Mesh.FLAG_EMISSIVE) != 0;
            // 15728880 is 0xF000F0, packed light with block and sky both at maximum.
            int lc = flare || layer == Layer.ADDITIVE ? 15728880 : light;
            for (int i = 0; i < 4; i++) {
                int vi = qi + i * 5;
                pm.transform(p.set(v[vi], v[vi + 1], v[vi + 2], 1f));
                vc.addVertex(p.x(), p.y(), p.z(), fade, v[vi + 3], v[vi + 4],
                        overlay, lc, n.x(), n.y(), n.z());
            }
        }
    }
}
