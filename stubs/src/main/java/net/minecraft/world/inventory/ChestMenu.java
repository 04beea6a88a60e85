// Stand-in for Minecraft's ChestMenu (the game is not available here): a chest-style menu over a container.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    private ChestMenu(int containerId, Container container) {
        super(containerId);
        this.container = container;
    }

    /**
     * The inventory is ignored and no slots are laid out, unlike Minecraft, which adds chest and
     * player slots.
     */
    public static ChestMenu threeRows(int containerId, Inventory inventory, Container container) {
        return new ChestMenu(containerId, container);
    }

    public Container getContainer() {
        return container;
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }
}
