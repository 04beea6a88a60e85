// Stand-in for Minecraft's Inventory (the game is not available here): a player's 36 slots (hotbar first) and the off hand.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    private static final int INVENTORY_SIZE = 36;
    /**
     * Minecraft puts the off hand at slot 40, after four armour slots.
     */
    public static final int SLOT_OFFHAND = 36;

    private final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE + 1, ItemStack.EMPTY);
    private int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        selected = slot;
    }

    public ItemStack getSelectedItem() {
        return items.get(selected);
    }

    /** Merges into matching stacks first, then fills empty slots; true when all of it went in. */
    public boolean add(ItemStack stack) {
        // Minecraft tries the selected and off-hand stacks first, and a creative player's add
        // succeeds even when full; neither happens here.
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
                ItemStack slot = items.get(i);
                if (pass == 0 && !slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, stack)) {
                    int moved = Math.min(stack.getCount(), slot.getMaxStackSize() - slot.getCount());
                    if (moved > 0) {
                        slot.grow(moved);
                        stack.shrink(moved);
                    }
                } else if (pass == 1 && slot.isEmpty()) {
                    items.set(i, stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
                }
            }
        }
        return stack.isEmpty();
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        return items.get(slot).split(amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return items.set(slot, ItemStack.EMPTY);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    @Override
    public boolean stillValid(Player player) {
        return player == this.player && player.isAlive();
    }

    @Override
    public void clearContent() {
        items.clear();
    }
}
