// Stand-in for Minecraft's SpecialModelRenderer: an item model drawn by code from an argument taken from the stack.
package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Consumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3fc;

public interface SpecialModelRenderer<T> {
    void submit(@Nullable T argument, PoseStack pose, SubmitNodeCollector collector, int light, int overlay,
            boolean foil, int outlineColor);

    void getExtents(Consumer<Vector3fc> output);

    @Nullable
    T extractArgument(ItemStack stack);
}
