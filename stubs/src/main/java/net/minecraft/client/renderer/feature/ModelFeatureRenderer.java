// Stand-in for Minecraft's ModelFeatureRenderer: only its crumbling (block breaking) overlay type is used.
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    public static class CrumblingOverlay {
    }
}
