// Stand-in for Minecraft's RenderType (no GPU here): a named render setup, as a plain value.
package net.minecraft.client.renderer.rendertype;

public record RenderType(String name, RenderSetup setup) {

    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup);
    }
}
