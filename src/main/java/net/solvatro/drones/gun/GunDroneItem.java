/*
 * Item form of the gun drone: its tooltip shows the stored round count or a missing belt, read
 * from the same Ammo and Belt keys the entity writes, then adds the base drone tooltip lines.
 */
package net.solvatro.drones.gun;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.solvatro.drones.drone.DroneItem;
import net.solvatro.drones.drone.DroneType;
import net.solvatro.drones.registry.ModDrones;

/** The gun drone in item form, carrying its belt ammo and the belt flag. */
public class GunDroneItem extends DroneItem {
    public GunDroneItem(Item.Properties settings) {
        super(settings);
    }

    @Override
    public DroneType getDroneType() {
        return ModDrones.GUN_DRONE;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                TooltipDisplay display, Consumer<Component> tooltip,
                                TooltipFlag flag) {
        CompoundTag data = getData(stack);
        // With no data the tooltip reads zero rounds.
        int ammo = data != null ? data.getIntOr("Ammo", 0) : 0;
        // The belt counts as fitted when there is no data or no flag, matching the entity's
        // default, so only an explicit false shows the no-belt line.
        boolean belt = data == null || !data.contains("Belt") || data.getBooleanOr("Belt", true);
        if (belt) {
            tooltip.accept(Component.translatable("tooltip.drones.gun_drone.ammo",
                    ammo, GunDroneEntity.AMMO_CAPACITY).withStyle(ChatFormatting.GRAY));
        } else {
            tooltip.accept(Component.translatable("tooltip.drones.gun_drone.no_belt")
                    .withStyle(ChatFormatting.GRAY));
        }
        super.appendHoverText(stack, context, display, tooltip, flag);
    }
}
