/*
 * Adds tooltip lines to a placeable machine's item: the stored energy as a percentage of the
 * capacity passed to the constructor, and how many non-empty item stacks the MACHINE_ITEMS
 * component holds. Each line is left out when its data is absent or zero, so a fresh machine item
 * shows neither.
 */
package net.solvatro.drones.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;
import net.solvatro.drones.registry.ModComponents;

/** Block item for placeable machines. Its tooltip shows the energy buffer (as a percentage of
 * {@code capacity}) and how many item stacks the machine carries on the stack. */
public class MachineBlockItem extends BlockItem {
    private final int capacity;

    public MachineBlockItem(Block block, Item.Properties settings, int capacity) {
        super(block, settings);
        this.capacity = capacity;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        Integer buffer = stack.get(ModComponents.ENERGY);
        // The capacity check keeps the division away from zero, and a stack with no ENERGY
        // component shows no line rather than 0%. Example: buffer 2500 with capacity 10000 gives
        // round(25.0) = 25%.
        if (capacity > 0 && buffer != null) {
            int pct = Math.round(100f * buffer / capacity);
            tooltip.accept(Component.translatable("tooltip.drones.machine.energy", pct + "%")
                    .withStyle(ChatFormatting.GRAY));
        }
        ItemContainerContents items = stack.get(ModComponents.MACHINE_ITEMS);
        // Counts stacks, not items: three slots of 64 each show as 3.
        int stacks = items == null ? 0 : (int) items.nonEmptyItemCopyStream().count();
        if (stacks > 0) tooltip.accept(Component.translatable("tooltip.drones.machine.items", stacks).withStyle(ChatFormatting.GRAY));
    }
}
