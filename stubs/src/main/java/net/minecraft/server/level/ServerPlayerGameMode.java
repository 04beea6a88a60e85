// Stand-in for Minecraft's ServerPlayerGameMode (the game is not available here): a player's clicks on blocks and block breaking on the server.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /**
     * A click with {@code stack} on a block face: the block answers first (unless the player sneaks
     * holding something); TRY_WITH_EMPTY_HAND from a main-hand click asks the block again as an
     * empty hand; an unanswered click goes to the held item.
     */
    public InteractionResult useItemOn(Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockState state = level.getBlockState(hit.getBlockPos());
        boolean skipBlock = player.isShiftKeyDown()
                && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
        if (!skipBlock) {
            // Unlike Minecraft, no spectator check and no item-cooldown check happen here before
            // the block or the item is used.
            InteractionResult r = state.useItemOn(stack, level, player, hand, hit);
            if (r.consumesAction()) return r;
            if (r == InteractionResult.TRY_WITH_EMPTY_HAND && hand == InteractionHand.MAIN_HAND) {
                r = state.useWithoutItem(level, player, hit);
                if (r.consumesAction()) return r;
            }
        }
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().useOn(new UseOnContext(player, hand, hit));
    }

    /**
     * Breaks the block: the block hears of it first ({@code playerWillDestroy}), is removed, and
     * drops its loot (with its block entity's data) unless the player is creative or lacks the tool.
     */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        Block block = state.getBlock();
        BlockState broken = block.playerWillDestroy(level, pos, state, player);
        // No Block.destroy call follows, and the tool takes no wear, unlike Minecraft, which
        // damages the held tool through mineBlock.
        boolean removed = level.removeBlock(pos, false);
        if (removed && !player.isCreative() && player.hasCorrectToolForDrops(broken)) {
            ItemStack tool = player.getMainHandItem().copy();
            block.playerDestroy(level, player, pos, broken, blockEntity, tool);
        }
        return removed;
    }
}
