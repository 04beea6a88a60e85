// Stand-in for Minecraft's AbstractContainerMenu (the game is not available here): an open container screen's server side.
package net.minecraft.world.inventory;

import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractContainerMenu {
    /**
     * The id is dropped and there is no menu type here; Minecraft's constructor also takes a
     * MenuType and keeps the id.
     */
    protected AbstractContainerMenu(int containerId) {
    }

    public abstract boolean stillValid(Player player);

    /** 0 when empty, otherwise 1 plus the average fill of the slots scaled to 14. */
    public static int getRedstoneSignalFromContainer(@Nullable Container container) {
        if (container == null) return 0;
        float fill = 0.0F;
        boolean any = false;
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack s = container.getItem(i);
            if (s.isEmpty()) continue;
            fill += (float) s.getCount() / Math.min(container.getMaxStackSize(), s.getMaxStackSize());
            any = true;
        }
        return any ? Mth.floor(fill / container.getContainerSize() * 14.0F) + 1 : 0;
    }
}
