// Stand-in for Minecraft's Item (the game is not available here): an item kind with its properties and use hooks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import org.jetbrains.annotations.Nullable;

public class Item implements ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final int maxStackSize;
    private final String descriptionId;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        String prefix = properties.blockDescriptionPrefix ? "block." : "item.";
        // An item with no id gets the name item.unregistered here, while Minecraft fails when the
        // id is not set.
        this.descriptionId = properties.id == null ? "item.unregistered"
                : prefix + properties.id.identifier().getNamespace() + "." + properties.id.identifier().getPath();
    }

    @Override
    public Item asItem() {
        return this;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(descriptionId);
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.NONE;
    }

    public int getUseDuration(ItemStack stack, LivingEntity user) {
        return 0;
    }

    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remainingUseTicks) {
    }

    public boolean allowComponentsUpdateAnimation(Player player, InteractionHand hand, ItemStack oldStack, ItemStack newStack) {
        return oldStack != newStack;
    }

    /**
     * The bar is never shown and is always full width and white here; Minecraft shows it for a
     * damaged stack and sizes and colours it from the damage.
     */
    public boolean isBarVisible(ItemStack stack) {
        return false;
    }

    public int getBarWidth(ItemStack stack) {
        return 13;
    }

    public int getBarColor(ItemStack stack) {
        return 0xFFFFFF;
    }

    /**
     * Never true here; Minecraft gives enchanted stacks the glint.
     */
    public boolean isFoil(ItemStack stack) {
        return false;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
    }

    public interface TooltipContext {
        @Nullable
        HolderLookup.Provider registries();
    }

    public static class Properties {
        private int maxStackSize = 64;
        @Nullable private ResourceKey<Item> id;
        private boolean blockDescriptionPrefix;

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        /**
         * The rarity is ignored here; Minecraft stores it and uses it to colour the name.
         */
        public Properties rarity(Rarity rarity) {
            return this;
        }

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            this.blockDescriptionPrefix = true;
            return this;
        }
    }
}
