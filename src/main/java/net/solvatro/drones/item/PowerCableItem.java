/*
 * Wires machines together from the server side of useOn, with the pending first end kept on the
 * stack as a GlobalPos in PLUGGED_INTO, which isFoil and the tooltip also read. A sneak-click
 * unplugs every lead on the clicked machine and drops any pending end. A plain click either sets,
 * cancels or replaces the anchor, or, when a valid anchor exists, tries to connect it to the
 * clicked machine. A connection needs the anchor in the same dimension, in a loaded chunk, still
 * holding a PoweredBlockEntity, within MAX_CABLE_LENGTH and not already linked to this machine.
 */
package net.solvatro.drones.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.solvatro.drones.block.MachineBlock;
import net.solvatro.drones.block.entity.PoweredBlockEntity;
import net.solvatro.drones.registry.ModComponents;
import net.solvatro.drones.registry.ModSounds;

import org.jetbrains.annotations.Nullable;

/** Power lead. Two-point wiring: CROUCH-click a machine to unplug all its leads and get them back
 * (not in creative). Plain click plugs a lead end: the first click anchors the pending end IN THE
 * ITEM on that machine (glint while pending), the second click on another machine within 24 blocks
 * connects the two IF THE ANCHORED MACHINE STILL EXISTS. Clicking the anchored machine again
 * cancels the pending end. */
public class PowerCableItem extends Item {
    public PowerCableItem(Item.Properties settings) {
        super(settings);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level world = ctx.getLevel();
        Player player = ctx.getPlayer();
        // Later comparisons use the block entity's own position rather than the clicked one.
        PoweredBlockEntity here = MachineBlock.machineAt(world, ctx.getClickedPos());
        // PASS leaves clicks on anything that isn't a machine to other handlers.
        if (here == null) return InteractionResult.PASS;
        BlockPos pos = here.getBlockPos();

        if (world.isClientSide()) return InteractionResult.SUCCESS; // arm swing only; the wiring is server work
        ItemStack stack = ctx.getItemInHand();
        Component name = world.getBlockState(pos).getBlock().getName();

        // With no player the sneak branch is never taken, so such a use can only plug.
        if (player != null && player.isShiftKeyDown()) {
            int n = here.unplugAll();
            // unplugAll's count is the number of leads handed back; creative players get none, and
            // a full inventory is left to addItem.
            if (n > 0 && !player.getAbilities().instabuild) player.addItem(new ItemStack(this, n));
            clearPending(stack);
            tell(player, Component.translatable("message.drones.cable.unplugged", n, name), ChatFormatting.AQUA);
            world.playSound(null, pos, ModSounds.CABLE_UNPLUG,
                    SoundSource.BLOCKS, 0.9f, 1.0f);
            return InteractionResult.SUCCESS;
        }

        GlobalPos plugged = stack.get(ModComponents.PLUGGED_INTO);
        // An anchor in another dimension counts as no anchor, so this click re-anchors here and
        // overwrites it.
        boolean pending = plugged != null && world.dimension().equals(plugged.dimension());
        BlockPos from = pending ? plugged.pos() : null;

        // Three cases land here: no anchor, a click on the anchor itself, or an anchor whose chunk
        // is unloaded or no longer holds a machine. hasChunkAt comes first so the block entity is
        // only looked up in a loaded chunk, and start is bound only when this whole condition is
        // false.
        if (from == null || from.equals(pos) || !(world.hasChunkAt(from)
                && world.getBlockEntity(from) instanceof PoweredBlockEntity start)) {
            // Only a click on the anchor's own position cancels; the other cases fall through to
            // re-anchoring.
            if (from != null && from.equals(pos)) { // toggle your own anchor off
                clearPending(stack);
                tell(player, Component.translatable("message.drones.cable.cancelled"), ChatFormatting.GRAY);
                return InteractionResult.SUCCESS;
            }
            // No (valid) anchor -> this click IS the first end
            stack.set(ModComponents.PLUGGED_INTO, GlobalPos.of(world.dimension(), pos.immutable()));
            tell(player, Component.translatable("message.drones.cable.first", name), ChatFormatting.AQUA);
            world.playSound(null, pos, ModSounds.CABLE_PLUG,
                    SoundSource.BLOCKS, 1.0f, 1.1f);
            return InteractionResult.SUCCESS;
        }

        // closerThan is a strict distance check, so a machine exactly MAX_CABLE_LENGTH away is
        // refused. The anchor is kept, letting the player try a nearer machine.
        if (!from.closerThan(pos, PoweredBlockEntity.MAX_CABLE_LENGTH)) {
            tell(player, Component.translatable("message.drones.cable.too_far", PoweredBlockEntity.MAX_CABLE_LENGTH), ChatFormatting.RED);
            return InteractionResult.FAIL;
        }
        // Unlike the distance case, a duplicate link also drops the anchor.
        if (start.isConnectedTo(pos)) {
            clearPending(stack);
            tell(player, Component.translatable("message.drones.cable.already"), ChatFormatting.RED);
            return InteractionResult.FAIL;
        }
        PoweredBlockEntity.connect(start, here);
        clearPending(stack);
        // One lead is used per connection, matching the one lead per connection that unplugAll
        // hands back. A use with no player always consumes it.
        if (player == null || !player.getAbilities().instabuild) stack.shrink(1); // consume the lead
        tell(player, Component.translatable("message.drones.cable.connected",
                world.getBlockState(from).getBlock().getName(), name), ChatFormatting.GREEN);
        world.playSound(null, pos, ModSounds.CABLE_PLUG,
                SoundSource.BLOCKS, 1.0f, 0.95f);
        return InteractionResult.SUCCESS;
    }

    private static void clearPending(ItemStack stack) {
        stack.remove(ModComponents.PLUGGED_INTO);
    }

    private static void tell(@Nullable Player player, Component text, ChatFormatting color) {
        // With no player the message is simply dropped.
        if (player != null) player.sendSystemMessage(Component.empty().append(text).withStyle(color));
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // The glint marks a stack with a pending end, even one in another dimension.
        return stack.has(ModComponents.PLUGGED_INTO); // the anchored end, until the second click
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("tooltip.drones.cable.hint", PoweredBlockEntity.MAX_CABLE_LENGTH)
                .withStyle(ChatFormatting.GRAY));
        // The coordinates are shown without the anchor's dimension.
        GlobalPos plugged = stack.get(ModComponents.PLUGGED_INTO);
        if (plugged != null) {
            BlockPos p = plugged.pos();
            tooltip.accept(Component.translatable("tooltip.drones.cable.pending", p.getX(), p.getY(), p.getZ())
                    .withStyle(ChatFormatting.AQUA));
        }
    }
}
