package net.solvatro.drones.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.solvatro.drones.client.remote.RemoteFirstPerson;
import net.solvatro.drones.client.slaughterbot.BoxHands;
import net.solvatro.drones.client.slaughterbot.FeedClient;
import net.solvatro.drones.client.slaughterbot.TabletFirstPerson;
import net.solvatro.drones.registry.ModItems;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Custom first-person arms for the tablet, the slaughterbots box and the drone remote.
 */
@Mixin(FirstPersonHandsAndItemsRenderer.class)
public abstract class FirstPersonHandsAndItemsRendererMixin {

    /**
     * No arms while the feed is active. A tablet in either hand is drawn by
     * {@link TabletFirstPerson}; otherwise the box hands, the box carry pose and the
     * remote ({@link RemoteFirstPerson}) take over in that order. Everything else
     * renders as usual.
     */
    @Inject(method = "submitArmWithItem", at = @At("HEAD"), cancellable = true)
    private void drones$remote(
            PlayerRenderState reference,
            FirstPersonHandsAndItemsRenderState handsState,
            float deltaTick,
            float pitch,
            InteractionHand hand,
            float swingProgress,
            ItemStack item,
            float equipProgress,
            PoseStack pose,
            SubmitNodeCollector submitNodeCollector,
            int packedLight,
            CallbackInfo ci) {
        // mcx.player can be null, so every draw below checks it first.
        Minecraft mcx = Minecraft.getInstance();
        // Both hands are cancelled, so no arms or items are drawn while the feed is active.
        if (FeedClient.isActive()) {
            ci.cancel();
            return;
        }

        // These checks look at both hands, not only this call's item. That way the other arm is
        // suppressed too.
        boolean mainTablet = handsState.mainHandItem.is(ModItems.TABLET);
        boolean offTablet = handsState.offHandItem.is(ModItems.TABLET);
        if (mainTablet || offTablet) {
            // drawn once: by the main hand, or by the off hand when only it holds the tablet
            if (mcx.player != null && item.is(ModItems.TABLET) && (hand == InteractionHand.MAIN_HAND || !mainTablet)) {
                TabletFirstPerson.render(
                        mcx.player, deltaTick, equipProgress, pose, submitNodeCollector, packedLight);
            }

            // This cancels for both hands, even for the call that drew nothing.
            ci.cancel();
            return;
        }

        // BoxHands.render returning false falls through to the carry and remote checks. The busy
        // pose takes priority over carrying.
        if (hand == InteractionHand.MAIN_HAND
                && mcx.player != null
                && BoxHands.busy()
                && BoxHands.render(mcx.player, deltaTick, equipProgress, pose, submitNodeCollector, packedLight, handsState)) {
            ci.cancel();
            return;
        }

        // Only the main hand takes the carry pose. A box held in the off hand renders normally.
        if (hand == InteractionHand.MAIN_HAND && mcx.player != null && item.is(ModItems.SLAUGHTERBOTS_BOX)) {
            BoxHands.renderCarry(mcx.player, item, deltaTick, equipProgress, pose, submitNodeCollector, packedLight);
            ci.cancel();
            return;
        }

        boolean mainRemote = handsState.mainHandItem.is(ModItems.DRONE_REMOTE);
        boolean offRemote = handsState.offHandItem.is(ModItems.DRONE_REMOTE);
        if (mainRemote || offRemote) {
            // both vanilla arms are suppressed; the remote is drawn once, by the hand holding it
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null
                    && item.is(ModItems.DRONE_REMOTE)
                    && (hand == InteractionHand.MAIN_HAND || !mainRemote)) {
                RemoteFirstPerson.render(mc.player, deltaTick, equipProgress, pose, submitNodeCollector, packedLight);
            }

            ci.cancel();
        }
    }
}
