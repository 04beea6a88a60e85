// Stand-in for Minecraft's BlockPlaceContext (the game is not available here): where a held block would be placed.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    private final boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
        this.relativePos = context.getClickedPos().relative(context.getClickedFace());
        this.replaceClicked = context.getLevel().getBlockState(context.getClickedPos()).canBeReplaced(this);
    }

    /** The clicked block when it can be replaced, otherwise the block in front of the clicked face. */
    @Override
    public BlockPos getClickedPos() {
        return replaceClicked ? super.getClickedPos() : relativePos;
    }
}
