// Stand-in for Minecraft's FirstPersonHandsAndItemsRenderer: submits the local player's held items in first person (no bare arms).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class FirstPersonHandsAndItemsRenderer {
    private final ItemStackRenderState itemState = new ItemStackRenderState();

    public void submit(PlayerRenderState reference, FirstPersonHandsAndItemsRenderState hands, float deltaTick,
            PoseStack pose, SubmitNodeCollector collector, int light) {
        // Swing and equip progress are always zero in this stub, so held items never swing or
        // lower as they do in Minecraft.
        submitArmWithItem(reference, hands, deltaTick, hands.viewXRot, InteractionHand.MAIN_HAND, 0.0F,
                hands.mainHandItem, 0.0F, pose, collector, light);
        submitArmWithItem(reference, hands, deltaTick, hands.viewXRot, InteractionHand.OFF_HAND, 0.0F,
                hands.offHandItem, 0.0F, pose, collector, light);
    }

    private void submitArmWithItem(PlayerRenderState reference, FirstPersonHandsAndItemsRenderState handsState,
            float deltaTick, float pitch, InteractionHand hand, float swingProgress, ItemStack item, float equipProgress,
            PoseStack pose, SubmitNodeCollector collector, int packedLight) {
        if (item.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        // The main hand is always the right one in this stub; Minecraft swaps sides for a
        // left-handed player.
        ItemDisplayContext context = hand == InteractionHand.MAIN_HAND
                ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
        mc.getItemModelResolver().updateForTopItem(itemState, item, context, mc.level, mc.player, 0);
        itemState.submit(pose, collector, packedLight, OverlayTexture.NO_OVERLAY, 0);
    }
}
