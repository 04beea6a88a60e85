// Stand-in for Minecraft's InventoryScreen (the game is not available here): the player's inventory, opened by its key.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class InventoryScreen extends Screen {
    /**
     * It takes no player and has no slots here, unlike Minecraft's container screen.
     */
    public InventoryScreen() {
        super(Component.translatable("container.inventory"));
    }
}
