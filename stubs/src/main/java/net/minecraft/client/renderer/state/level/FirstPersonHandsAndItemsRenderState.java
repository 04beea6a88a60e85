// Stand-in for Minecraft's FirstPersonHandsAndItemsRenderState: the held stacks and view sway of the first-person hands.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.item.ItemStack;

public class FirstPersonHandsAndItemsRenderState {
    public ItemStack mainHandItem = ItemStack.EMPTY;
    public ItemStack offHandItem = ItemStack.EMPTY;
    public float viewXRot;
    public float viewYRot;
    public float xBob;
    public float yBob;
}
