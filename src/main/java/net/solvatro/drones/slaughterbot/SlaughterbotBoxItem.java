/*
 * Places the Slaughterbot box as a BlockItem and adds two tooltip lines: the stored unit count out
 * of BoxPile.CAPACITY, in aqua when it is above zero and gray when empty, then a dark-gray hint.
 */
package net.solvatro.drones.slaughterbot;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;
import net.solvatro.drones.registry.ModComponents;

/**
 * Item form of the Slaughterbot box: the tooltip shows its stored unit count, read from
 * {@link ModComponents#BOX_UNITS}.
 */
public class SlaughterbotBoxItem extends BlockItem {
    public SlaughterbotBoxItem(Block block, Item.Properties settings) {
        super(block, settings);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        Integer units = stack.get(ModComponents.BOX_UNITS);
        // A stack without the component, such as a freshly crafted box, counts as 0 and shows in
        // gray.
        int held = units == null ? 0 : units;
        // The held count and the capacity fill the two arguments of the translation.
        tooltip.accept(Component.translatable("tooltip.drones.box.units", held, BoxPile.CAPACITY)
                .withStyle(held > 0 ? ChatFormatting.AQUA : ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("tooltip.drones.box.hint").withStyle(ChatFormatting.DARK_GRAY));
    }
}
