package net.solvatro.drones.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.solvatro.drones.registry.ModComponents;
import net.solvatro.drones.registry.ModItems;
import net.solvatro.drones.registry.ModSounds;

import org.jetbrains.annotations.Nullable;

/** Ammo belt. Filling it is an interaction rather than a trip to a menu: hold {@code use} and the
 * belt presses ammo from your inventory every half second until it is full or the inventory runs
 * dry. Each press draws loose rifle rounds ({@link RifleAmmoItem}) from your inventory and loads
 * them into the belt's {@code ROUNDS} component — see {@link #CAPACITY}. */
public class AmmoBeltItem extends Item {
    /** Most rounds a belt can hold. */
    public static final int CAPACITY = 500;
    /** Ticks between presses (10 = half a second). */
    public static final int CLIP_TICKS = 10;
    /** Tick within each press cycle at which ammo actually moves. */
    public static final int CLIP_SEAT = 6;
    /** Rounds pressed per cycle. */
    public static final int CLIP_ROUNDS = 25;

    public AmmoBeltItem(Item.Properties settings) {
        super(settings);
    }

    public static int getRounds(ItemStack stack) {
        Integer r = stack.getOrDefault(ModComponents.ROUNDS, 0);
        // Clamped on read as well as on write, so a stored count outside 0..CAPACITY still reads
        // in range.
        return Mth.clamp(r, 0, CAPACITY);
    }

    public static void setRounds(ItemStack stack, int rounds) {
        stack.set(ModComponents.ROUNDS, Mth.clamp(rounds, 0, CAPACITY));
    }

    public static ItemStack of(int rounds) {
        ItemStack s = new ItemStack(ModItems.AMMO_BELT);
        setRounds(s, rounds);
        return s;
    }

    // --- the hold-to-use loop ---

    @Override
    public InteractionResult use(Level world, Player user, InteractionHand hand) {
        ItemStack stack = user.getItemInHand(hand);
        // Checked before the hold starts, so a full belt or empty pockets never begins a use.
        String refusal = refusal(user, stack);
        if (refusal != null) {
            // The message is sent only from the server, so it shows once rather than once per
            // side.
            if (!world.isClientSide()) {
                user.sendOverlayMessage(Component.translatable(refusal, getRounds(stack), CAPACITY)
                        .withStyle(ChatFormatting.YELLOW));
            }
            return InteractionResult.FAIL;
        }
        user.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    /** Why this belt won't press right now (null when it will) — full wins over empty pockets, and
     * the message names the number. */
    @Nullable
    private static String refusal(Player player, ItemStack stack) {
        // Full is checked first, so a full belt reports full even when the pockets are also empty.
        if (getRounds(stack) >= CAPACITY) return "message.drones.belt.full";
        if (RifleAmmoItem.available(player) <= 0) return "message.drones.belt.no_rounds";
        return null;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.NONE;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        return 72000; // held until refused or released — never "finished"
    }

    @Override
    public void onUseTick(Level world, LivingEntity user, ItemStack stack, int remainingUseTicks) {
        if (!(user instanceof Player player)) return;
        // Ticks since the hold began: with remaining 71990, t = 72000 - 71990 = 10.
        int t = getUseDuration(stack, user) - remainingUseTicks;
        if (world.isClientSide()) {
            // Re-check the pockets on the client's own schedule —
            // a hand that emptied mid-hold lets go instead of clicking at nothing.
            if (t % CLIP_TICKS == 0 && t > 0 && refusal(player, stack) != null) {
                player.releaseUsingItem();
            }
            return;
        }
        // The server presses at t = 6, 16, 26 and so on. The client checks at t = 10, 20 and so
        // on, so the two never land on the same tick.
        if (t % CLIP_TICKS != CLIP_SEAT) return;

        int rounds = getRounds(stack);
        // Capped by the room left: with 490 loaded, n = min(25, 10) = 10.
        int n = Math.min(CLIP_ROUNDS, CAPACITY - rounds);
        // In creative nothing is drawn and the full room amount is loaded. Otherwise n becomes
        // what the inventory actually gave, which may be less.
        if (!player.getAbilities().instabuild) n = RifleAmmoItem.take(player.getInventory(), n);
        // No sound and no write when nothing moved.
        if (n > 0) {
            setRounds(stack, rounds + n);
            world.playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.BELT_PRESS, SoundSource.PLAYERS,
                    0.7f, 0.95f + world.getRandom().nextFloat() * 0.1f);
        }
        // The actionbar is the press-by-press readout — it shows the belt fill;
        // the moment the pressing stops it tells why.
        String refusal = refusal(player, stack);
        player.sendOverlayMessage(Component.translatable(refusal != null ? refusal : "message.drones.belt.rounds",
                getRounds(stack), CAPACITY).withStyle(refusal != null ? ChatFormatting.YELLOW : ChatFormatting.GREEN));
        if (refusal != null) player.releaseUsingItem();
    }

    @Override
    public boolean allowComponentsUpdateAnimation(Player player, InteractionHand hand, ItemStack oldStack, ItemStack newStack) {
        return false; // a changing ROUNDS count must not snap the use-animation back
    }

    // --- the bar that says how many rounds are loaded ---

    @Override
    public boolean isBarVisible(ItemStack stack) {
        // Shown even at zero rounds, as an empty bar.
        return true;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // Width 0..13. For example, 250 rounds gives round(6.5) = 7, and 500 gives 13.
        return Math.round(13.0f * getRounds(stack) / (float) CAPACITY);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return 0xE0B040;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("tooltip.drones.belt.rounds", getRounds(stack), CAPACITY)
                .withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("tooltip.drones.belt.hint").withStyle(ChatFormatting.DARK_GRAY));
    }
}
