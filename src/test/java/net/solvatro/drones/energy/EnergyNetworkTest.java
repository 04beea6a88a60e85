/*
 * Places machines with setblock in a running world and joins them with cables through
 * PoweredBlockEntity.connect. It then calls EnergyNetwork's search and split directly. The search
 * follows cables hop by hop and stops at unloaded chunks. The split shares energy evenly and
 * returns how much the receivers took.
 */
package net.solvatro.drones.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.solvatro.drones.InGame;
import net.solvatro.drones.block.entity.PoweredBlockEntity;

import org.junit.jupiter.api.Test;

/** How far the cable graph reaches and how energy is split over it. */
class EnergyNetworkTest extends InGame {
    private final ServerLevel level = game.server().overworld();

    private BlockPos machine(String block, int x) {
        type("/setblock " + x + " -60 0 drones:" + block);
        return new BlockPos(x, -60, 0);
    }

    private void cable(BlockPos a, BlockPos b) {
        // Both positions must hold a PoweredBlockEntity, or the cast fails.
        PoweredBlockEntity.connect((PoweredBlockEntity) level.getBlockEntity(a), (PoweredBlockEntity) level.getBlockEntity(b));
    }

    @Test
    void receiversAreFoundHopByHopUntilAnUnloadedChunk() {
        BlockPos solar = machine("solar_panel", 0);
        BlockPos near = machine("battery_charger", 10);
        BlockPos next = machine("battery_charger", 20);
        BlockPos far = machine("battery_charger", 400);
        BlockPos beyond = machine("battery_charger", 410);
        // This charger has no cable, so it never shows up among the receivers.
        machine("battery_charger", 5);
        cable(solar, near);
        cable(near, next);
        cable(next, far);
        cable(far, beyond);
        // Receivers come back in hop order from the panel.
        assertEquals(List.of(near, next, far, beyond), EnergyNetwork.findReceivers(level, solar));

        type("tick 1");
        // After a tick the chunks at x 400 unload, so the search stops before far, and beyond is
        // cut off with it.
        assertEquals(List.of(near, next), EnergyNetwork.findReceivers(level, solar));
    }

    @Test
    void energyIsSplitEvenlyUpToWhatEachReceiverTakes() {
        List<BlockPos> receivers = List.of(machine("battery_charger", 0), machine("battery_charger", 2),
                machine("battery_charger", 4));
        // 30 split three ways is 10 each; 1000 then fills each charger's 64, taking 3 * 64 - 30 =
        // 162; a third offer finds all full.
        assertEquals(30, EnergyNetwork.distribute(level, receivers, 30));
        assertEquals(3 * 64 - 30, EnergyNetwork.distribute(level, receivers, 1000));
        assertEquals(0, EnergyNetwork.distribute(level, receivers, 1000));
    }
}
