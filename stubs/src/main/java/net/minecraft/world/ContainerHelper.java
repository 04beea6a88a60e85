// Stand-in for Minecraft's ContainerHelper (the game is not available here): slot list take/remove and saving.
package net.minecraft.world;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ContainerHelper {
    public static ItemStack removeItem(List<ItemStack> items, int slot, int amount) {
        return slot >= 0 && slot < items.size() && !items.get(slot).isEmpty() && amount > 0
                ? items.get(slot).split(amount) : ItemStack.EMPTY;
    }

    public static ItemStack takeItem(List<ItemStack> items, int slot) {
        return slot >= 0 && slot < items.size() ? items.set(slot, ItemStack.EMPTY) : ItemStack.EMPTY;
    }

    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items) {
        saveAllItems(output, items, true);
    }

    /** Saves the non-empty slots under "Items" with their slot numbers; with nothing to save the list is written only when asked. */
    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items, boolean alwaysPutTag) {
        if (!alwaysPutTag && items.stream().allMatch(ItemStack::isEmpty)) return;
        ValueOutput.TypedOutputList<ItemStackWithSlot> list = output.list("Items", ItemStackWithSlot.CODEC);
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) list.add(new ItemStackWithSlot(i, items.get(i)));
        }
    }

    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        for (ItemStackWithSlot s : input.listOrEmpty("Items", ItemStackWithSlot.CODEC)) {
            if (s.slot() >= 0 && s.slot() < items.size()) items.set(s.slot(), s.stack());
        }
    }
}
