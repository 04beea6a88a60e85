package net.solvatro.drones.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.solvatro.drones.registry.ModItems;

/** Loose rifle rounds — nothing but the item. The ammo belt presses them in from the player's
 * inventory. */
public class RifleAmmoItem extends Item {
    public RifleAmmoItem(Item.Properties settings) {
        super(settings);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("tooltip.drones.rounds.hint").withStyle(ChatFormatting.GRAY));
    }

    /** Total loose rounds anywhere in the inventory. */
    public static int count(Container inv) {
        int n = 0;
        // Sums every slot of the container, not just the hotbar.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(ModItems.RIFLE_AMMO)) n += s.getCount();
        }
        return n;
    }

    /** Consume up to {@code max} rounds from the inventory; returns how many were actually taken. */
    public static int take(Container inv, int max) {
        int got = 0;
        // Stops once max is met and drains slots in index order. A max of zero or less takes
        // nothing and returns 0.
        for (int i = 0; i < inv.getContainerSize() && got < max; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(ModItems.RIFLE_AMMO)) {
                int n = Math.min(max - got, s.getCount());
                s.shrink(n);
                got += n;
            }
        }
        // The container is marked changed only when something was taken.
        if (got > 0) inv.setChanged();
        return got;
    }

    /** Rounds the player can draw on right now — unlimited in creative. */
    public static int available(Player player) {
        // In creative the value is Integer.MAX_VALUE. Callers here only compare it against zero,
        // so no arithmetic on it can overflow.
        return player.getAbilities().instabuild ? Integer.MAX_VALUE : count(player.getInventory());
    }
}
