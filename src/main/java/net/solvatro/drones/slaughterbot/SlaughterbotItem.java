/*
 * Item form of one slaughterbot; it adds nothing to the base item and keeps no state.
 */
package net.solvatro.drones.slaughterbot;

import net.minecraft.world.item.Item;

/** One slaughterbot in item form, as poured into a {@link SlaughterbotBoxBlock} or dropped after a mission. */
public class SlaughterbotItem extends Item {
    public SlaughterbotItem(Item.Properties settings) {
        super(settings);
    }
}
