package net.solvatro.drones.slaughterbot;

import net.minecraft.core.BlockPos;

/** Client-side triggers that {@link SlaughterbotBoxBlock} calls as soon as the player acts. */
public interface SlaughterbotClientHooks {
    /**
     * Called on the client with the amount that fits, before the server changes the count.
     */
    void startPour(BlockPos box, int amount);

    /**
     * raise is true when the lid is about to open.
     */
    void startLidReach(BlockPos box, boolean raise);

    /** The box was placed by the player. */
    void startPlace(BlockPos box);

    /** Raise the tablet. */
    void raiseTablet();

    /** Client-side per-tick update for a Slaughterbot. */
    void tickDrone(SlaughterbotEntity drone);
}
