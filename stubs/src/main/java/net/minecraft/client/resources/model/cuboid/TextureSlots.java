// Stand-in for Minecraft's TextureSlots: the texture slots of a model (none here).
package net.minecraft.client.resources.model.cuboid;

public class TextureSlots {
}
