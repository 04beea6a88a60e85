// Stand-in for Fabric API's LevelRenderContext (Fabric is not available here): the pose and the submit collector of the level pass.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;

public record LevelRenderContext(PoseStack poseStack, SubmitNodeCollector submitNodeCollector) {
}
