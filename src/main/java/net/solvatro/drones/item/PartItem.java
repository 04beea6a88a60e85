/*
 * Registers as an ordinary Item, taking stack size and every other trait only from the properties
 * passed in.
 */
package net.solvatro.drones.item;

import net.minecraft.world.item.Item;

/** A crafting part: a plain item that differs from the others only in its stack limit. */
public class PartItem extends Item {
    public PartItem(Item.Properties settings) {
        super(settings);
    }
}
