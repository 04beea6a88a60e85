/*
 * Saves an EnergyBuffer through the game's TagValueOutput into a CompoundTag and loads that tag
 * back into several buffers. This shows that the stored amount returns unchanged, is cut to a
 * smaller capacity, and is reset when the key is absent.
 */
package net.solvatro.drones.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;

import org.junit.jupiter.api.Test;

/** How a buffer's energy survives a save and load. */
class EnergyBufferTest {

    @Test
    void loadKeepsEnergyClampsToCapacityAndMissingIsEmpty() {
        EnergyBuffer saved = new EnergyBuffer(1000, 1000);
        saved.receive(900, false);
        RegistryAccess registries = new RegistryAccess();
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        saved.write(out, "Buffer");
        CompoundTag tag = out.buildResult();
        // The same input is read three times under different conditions.
        ValueInput in = TagValueInput.create(ProblemReporter.DISCARDING, registries, tag);

        EnergyBuffer same = new EnergyBuffer(1000, 1000);
        same.read(in, "Buffer");
        assertEquals(900, same.amount());

        EnergyBuffer smaller = new EnergyBuffer(500, 1000);
        smaller.read(in, "Buffer");
        // The 900 stored units are cut down to this buffer's capacity of 500.
        assertEquals(500, smaller.amount());

        EnergyBuffer missing = new EnergyBuffer(1000, 1000);
        missing.set(300);
        missing.read(in, "Other");
        // A missing key empties the buffer even after the earlier set(300).
        assertEquals(0, missing.amount());
    }
}
