/*
 * Tablet item whose use raises the tablet through a static client hook on the client side and does
 * nothing on the server.
 */
package net.solvatro.drones.slaughterbot;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** The tablet that plans and launches missions. Using it raises it through
 * {@link Slaughterbots#clientHooks}, the way the drone remote calls its client hook; the server has
 * nothing to do until the tablet sends its orders. */
public class TabletItem extends Item {
    public TabletItem(Item.Properties settings) {
        super(settings);
    }

    @Override
    public InteractionResult use(Level world, Player user, InteractionHand hand) {
        // Only the client raises the tablet; a missing hook means no client is running.
        if (world.isClientSide() && Slaughterbots.clientHooks != null) Slaughterbots.clientHooks.raiseTablet();
        // SUCCESS is returned on both sides, even when no hook is set, so every use of the tablet
        // counts as handled.
        return InteractionResult.SUCCESS;
    }
}
