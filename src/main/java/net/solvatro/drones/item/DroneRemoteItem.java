/*
 * The remote binds itself to the first player who uses it, storing their UUID and profile name in
 * the PAIRED_TO component, and from then on turns everyone else away. use checks canUse first: a
 * refused player gets a red message and an error sound from the server, and both sides return
 * FAIL. On an accepted use the client runs clientUseHook if something has set it, while the server
 * pairs a still-unpaired stack, plays the power sound and calls DroneLink.openMenu. getOwner is
 * the one reader of the pairing for canUse and holdsOwnRemote, and the tooltip reads the stored
 * name.
 */
package net.solvatro.drones.item;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.solvatro.drones.drone.link.DroneLink;
import net.solvatro.drones.registry.ModComponents;
import net.solvatro.drones.registry.ModItems;
import net.solvatro.drones.registry.ModSounds;

import org.jetbrains.annotations.Nullable;

/** Drone remote. Pairs to whoever uses it first — the UUID lives in the
 * {@link ModComponents#PAIRED_TO} component — and after that only that player can open the link.
 * The client-side effect of opening the link lives in {@link #clientUseHook} so this common item
 * never touches client classes. */
public class DroneRemoteItem extends Item {
    /** Client-only side effect of opening the link (null when unset). */
    public static @Nullable Runnable clientUseHook;

    public DroneRemoteItem(Item.Properties settings) {
        super(settings);
    }

    /**
     * Returns null for an unpaired stack, which canUse reads as open to anyone.
     */
    public static @Nullable UUID getOwner(ItemStack stack) {
        ModComponents.PairedTo paired = stack.get(ModComponents.PAIRED_TO);
        return paired != null ? paired.id() : null;
    }

    /**
     * An unpaired remote passes for every player, so the first user gets through here and is only
     * paired afterwards in use.
     */
    public static boolean canUse(ItemStack stack, Player player) {
        UUID owner = getOwner(stack);
        return owner == null || owner.equals(player.getUUID());
    }

    /** True when the player is holding a remote paired to them. Client-safe: reads
     * both hands' components only. */
    public static boolean holdsOwnRemote(Player player) {
        // Checks both hands. Unlike canUse, an unpaired remote does not count here, because
        // getOwner returns null and equals(null) is false.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack s = player.getItemInHand(hand);
            if (s.is(ModItems.DRONE_REMOTE) && player.getUUID().equals(DroneRemoteItem.getOwner(s))) return true;
        }
        return false;
    }

    @Override
    public InteractionResult use(Level world, Player user, InteractionHand hand) {
        ItemStack stack = user.getItemInHand(hand);
        if (!canUse(stack, user)) {
            // The message and sound come from the server only, so the player gets them once even
            // though both sides reach this branch.
            if (!world.isClientSide()) {
                user.sendSystemMessage(Component.translatable("message.drones.not_your_remote").withStyle(ChatFormatting.RED));
                world.playSound(null, user.blockPosition(), ModSounds.REMOTE_ERROR,
                        SoundSource.PLAYERS, 0.7f, 1f);
            }
            return InteractionResult.FAIL;
        }
        // The hook runs only on the client and only when set; pairing and the menu are the server
        // branch's job.
        if (world.isClientSide() && clientUseHook != null) clientUseHook.run();
        if (!world.isClientSide() && user instanceof ServerPlayer sp) {
            // Because canUse passed, the owner here is either null or this player, so pairing
            // happens once and an existing owner is never overwritten.
            if (getOwner(stack) == null) {
                // The profile name is stored next to the UUID so the tooltip can show it without
                // looking the player up.
                stack.set(ModComponents.PAIRED_TO, new ModComponents.PairedTo(sp.getUUID(),
                        sp.getGameProfile().name()));
                sp.sendSystemMessage(Component.translatable("message.drones.remote.paired").withStyle(ChatFormatting.AQUA));
            }
            world.playSound(null, user.blockPosition(), ModSounds.REMOTE_POWER,
                    SoundSource.PLAYERS, 0.7f, 1f);
            // Every accepted use opens the menu, including the one that has just paired the
            // remote.
            DroneLink.openMenu(sp);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.NONE;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        // The tooltip shows the stored name, not the UUID.
        ModComponents.PairedTo paired = stack.get(ModComponents.PAIRED_TO);
        if (paired != null) {
            tooltip.accept(Component.translatable("tooltip.drones.remote.paired", paired.name())
                    .withStyle(ChatFormatting.GRAY));
        } else {
            tooltip.accept(Component.translatable("tooltip.drones.remote.unpaired").withStyle(ChatFormatting.DARK_GRAY));
        }
        tooltip.accept(Component.translatable("tooltip.drones.remote.hint").withStyle(ChatFormatting.DARK_GRAY));
    }
}
