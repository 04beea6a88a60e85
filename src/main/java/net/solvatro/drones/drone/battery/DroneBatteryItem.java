/*
 * Shows a drone battery's stored charge on the item: a bar that disappears when the battery is
 * full, whose width and red-to-green colour follow the charge fraction from DroneBattery, and a
 * tooltip with the charge as a coloured percentage plus a spec line.
 */
package net.solvatro.drones.drone.battery;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * The removable battery pack. Its charge lives in the item stack, and bare
 * (never-used) batteries read as full.
 */
public class DroneBatteryItem extends Item {

    public DroneBatteryItem(Properties settings) {
        super(settings);
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        return !DroneBattery.isFull(stack);
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // 13 is the full bar width, so half charge (30,000) gives round(6.5) = 7.
        return Math.round(13f * DroneBattery.fraction(stack));
    }

    @Override
    public int getBarColor(ItemStack stack) {
        // Hue runs from red when empty to green when full.
        float hue = DroneBattery.fraction(stack) / 3f;
        // Hue stays within 0 to 1/3; half charge gives 1/6, which is yellow.
        return Mth.hsvToRgb(hue, 1f, 1f);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        int percent = DroneBattery.percent(DroneBattery.getCharge(stack));
        // The thresholds are strict, so exactly 50% shows yellow and exactly 20% shows red.
        ChatFormatting color = percent > 50 ? ChatFormatting.GREEN
            : percent > 20 ? ChatFormatting.YELLOW : ChatFormatting.RED;
        tooltip.accept(Component.translatable("tooltip.drones.battery.charge",
            Component.literal(percent + "%").withStyle(color)).withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("tooltip.drones.battery.spec")
            .withStyle(ChatFormatting.DARK_GRAY));
    }
}
