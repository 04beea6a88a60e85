/*
 * Hooks the client level's block-update notification and passes the changed position to the map
 * cache, so the cache learns which blocks changed.
 */
package net.solvatro.drones.mixin.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.solvatro.drones.client.slaughterbot.MapCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells the map cache about every client block update whose state actually changed.
 */
@Mixin(ClientLevel.class)
public abstract class ClientLevelMapMixin {

    @Inject(method = "sendBlockUpdated", at = @At("HEAD"))
    private void drones$mapBlockChanged(BlockPos pos, BlockState oldState, BlockState newState, int flags, CallbackInfo ci) {
        // Compares by reference, since block states are shared instances; an update that leaves
        // the same state in place is not reported.
        if (oldState != newState) {
            MapCache.blockChanged(pos);
        }
    }
}
