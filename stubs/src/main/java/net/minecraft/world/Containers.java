// Stand-in for Minecraft's Containers (the game is not available here): drops container contents into the world.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    public static void dropContents(Level level, BlockPos pos, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, container.getItem(i));
        }
    }

    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        // Drops one unmoving entity here; Minecraft splits stacks and scatters them randomly.
        if (!stack.isEmpty()) level.addFreshEntity(new ItemEntity(level, x, y, z, stack.split(stack.getCount())));
    }
}
