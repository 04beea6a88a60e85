/*
 * Exercises charger bays, power cables and machine breaking through typed lines. Results come from
 * the session text, from block lines such as Cables=[], and straight from the server's block
 * entities and item entities. Each test places its machines at the positions the class comment
 * gives, then aims at their tops or parts.
 */
package net.solvatro.drones.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.solvatro.drones.InGame;
import net.solvatro.drones.block.entity.BatteryChargerBlockEntity;
import net.solvatro.drones.registry.ModComponents;

import org.junit.jupiter.api.Test;

/**
 * Rules of the charger bays, power cables and breaking machines; Steve stands at 0.5 -60 0.5 facing south (+z).
 * A charger placed by {@code look 0.5 -60 2.5} and {@code use} stands at 0 -60 2 facing north, a solar panel
 * by {@code look 2.5 -60 2.5} at 2 -60 2, a dock by {@code look 0.5 -60 4.5} with its main part at 0 -60 4,
 * its right part at -1 -60 4 and its back parts at 0 -60 5 and -1 -60 5.
 */
class MachineRulesTest extends InGame {

    /** A charger and a solar panel, the power cable in hand (slot 2). */
    private void chargerAndSolarPanel() {
        type("/give @s drones:battery_charger", "/give @s drones:solar_panel", "/give @s drones:power_cable",
                "look 0.5 -60 2.5", "use", "slot 1", "look 2.5 -60 2.5", "use", "slot 2");
    }

    private static int count(String text, String part) {
        // With limit −1, split keeps trailing empty pieces, so the piece count minus one is the
        // number of literal matches: "a x b x" split on x gives three pieces, which means two
        // matches.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    /** The charger's filled bays, in order, as digits. */
    private String bays() {
        // Reads the charger straight from the server world; the cast expects a charger already
        // placed at 0 -60 2.
        BatteryChargerBlockEntity charger = (BatteryChargerBlockEntity) game.server().overworld()
                .getBlockEntity(new BlockPos(0, -60, 2));
        StringBuilder filled = new StringBuilder();
        // Each nonempty bay adds its index, so "02" means bays 0 and 2 hold batteries and the
        // others are empty.
        for (int i = 0; i < BatteryChargerBlockEntity.SLOTS; i++) {
            if (!charger.getItem(i).isEmpty()) {
                filled.append(i);
            }
        }
        return filled.toString();
    }

    @Test
    void batteryGoesToTheAimedBayElseTheFirstFreeAndComesFromTheAimedElseTheLastFilled() {
        // Aimed at bay 2 throughout; five batteries in slots 1 to 5.
        type("/give @s drones:battery_charger", "/give @s drones:drone_battery 5", "look 0.5 -60 2.5", "use",
                "look 0.394 -59.594 2.5", "slot 1", "use", "slot 2", "use");
        // The first battery fills the aimed bay 2; the second, finding it taken, goes to the first
        // free bay, 0.
        assertEquals("02", bays());
        type("slot 3", "use", "slot 4", "use", "slot 5", "use");
        // Bays 1 and 3 take the next two; with bays 0 to 3 filled, the fifth battery stays in
        // hand.
        assertEquals("0123", bays());
        assertFalse(game.player().getMainHandItem().isEmpty());
        // Slot 1 is now empty, so use takes the battery out of the aimed bay 2. The next
        // empty-handed use finds bay 2 empty and takes from the last filled bay, 3.
        type("slot 1", "use");
        assertEquals("013", bays());
        type("slot 2", "use");
        assertEquals("01", bays());
    }

    @Test
    void cableAnchorCancelsOnItsMachineAndStartsAfreshWhenItsMachineIsGone() {
        chargerAndSolarPanel();
        // Three uses on the charger's top: the first anchors the cable, the second on the same
        // machine cancels, and the third anchors again. The charger is then removed, so the click
        // on the solar panel starts a new anchor instead of connecting.
        String out = type("look 0.5 -59.8 2.5", "use", "use", "use", "/setblock 0 -60 2 air", "look 2.5 -59.9 2.5", "use",
                "inv", "block 2 -60 2");
        assertTrue(out.contains("chat: Cable cancelled"), out);
        assertTrue(out.contains("chat: Cable plugged into Solar Panel; click another machine to connect"), out);
        // The cable item records its anchor at the panel's position, and the panel holds no cable
        // yet.
        assertTrue(out.contains("drones:power_cable x1 \"Power Cable\" | Click two machines up to 24 blocks apart"
                + " to connect them; sneak-click to unplug | Plugged in at 2, -60, 2"), out);
        assertTrue(out.contains("drones:solar_panel[facing=north] {Cables=[],"), out);
    }

    @Test
    void cablePlugsIntoAnyDockPartAsTheDock() {
        type("/give @s drones:drone_dock", "look 0.5 -60 4.5", "use");
        chargerAndSolarPanel();
        // The aim lands on the dock's right part at -1 -60 4. The connection is still named Drone
        // Dock, and the main part at 0 -60 4 prints a Cables list that is not empty.
        String out = type("look -0.5 -59.5 4.5", "use", "look 2.5 -59.9 2.5", "use", "block 0 -60 4");
        assertTrue(out.contains("aim: block -1 -60 4 drones:drone_dock[facing=north,open=false,part=right]"), out);
        assertTrue(out.contains("chat: Connected Drone Dock to Solar Panel"), out);
        assertFalse(out.contains("{Cables=[],"), out);
    }

    @Test
    void brokenMachineDropsItsCablesAndFreesTheOtherEnd() {
        chargerAndSolarPanel();
        // Charger and panel are connected, then the charger is broken; it drops itself and the
        // cable, and the panel's list is emptied.
        String out = type("look 0.5 -59.8 2.5", "use", "look 2.5 -59.9 2.5", "use", "look 0.5 -59.8 2.5", "break",
                "near", "block 2 -60 2");
        assertTrue(out.contains("item drones:power_cable x1"), out);
        assertTrue(out.contains("item drones:battery_charger x1"), out);
        assertTrue(out.contains("drones:solar_panel[facing=north] {Cables=[],"), out);
    }

    @Test
    void dockComesDownWholeWithOneDropWhicheverPartGoes() {
        // First dock: breaking the main part through its top clears the other three cells. Second
        // dock: removing only the back-right cell with /setblock clears the rest.
        String out = type("/give @s drones:drone_dock 2", "look 0.5 -60 4.5", "use", "look 0.5 -59.5 4.5", "break",
                "block -1 -60 4", "block 0 -60 5", "block -1 -60 5", "near",
                "look 0.5 -60 4.5", "use", "/setblock -1 -60 5 air", "block 0 -60 4", "block -1 -60 4", "block 0 -60 5", "near");
        assertTrue(out.contains("part=main] face north, now minecraft:air\n> block -1 -60 4\nminecraft:air\n"
                + "> block 0 -60 5\nminecraft:air\n> block -1 -60 5\nminecraft:air\n"), out);
        assertTrue(out.contains("> block 0 -60 4\nminecraft:air\n> block -1 -60 4\nminecraft:air\n"
                + "> block 0 -60 5\nminecraft:air\n"), out);
        String last = out.substring(out.lastIndexOf("> near"));
        // Both drops stay on the ground, so the last scan counts exactly two dock items, one per
        // dock, with nothing extra from the other cells.
        assertEquals(2, count(last, "item drones:drone_dock x1"), out);
    }

    @Test
    void creativeBreakHandsOutMachinesWithContentsOnly() {
        // In creative mode, the first charger gets a battery, the second stays empty, and slot 3's
        // ammo goes to the dock by use and put. All three machines are then broken with the empty
        // slot 4 selected.
        type("/give @s drones:battery_charger 2", "/give @s drones:drone_battery", "/give @s drones:drone_dock",
                "/give @s drones:rifle_ammo 10", "/gamemode creative", "look 0.5 -60 2.5", "use", "look 2.5 -60 2.5", "use",
                "slot 1", "look 0.5 -59.594 2.5", "use", "slot 2", "look 0.5 -60 4.5", "use", "slot 3", "look 0.5 -59.5 4.5",
                "use", "put", "slot 4", "look 0.5 -59.8 2.5", "break", "look 2.5 -59.8 2.5", "break", "look -0.5 -59.5 4.5",
                "break");
        List<String> drops = new ArrayList<>();
        // Collects every dropped item around the machines, each with the number of nonempty stacks
        // its MACHINE_ITEMS component keeps.
        for (ItemEntity e : game.server().overworld().getEntitiesOfClass(ItemEntity.class, new AABB(-8, -64, -8, 8, -56, 8))) {
            ItemStack s = e.getItem();
            drops.add(BuiltInRegistries.ITEM.getKey(s.getItem()) + " keeping "
                    + s.get(ModComponents.MACHINE_ITEMS).nonEmptyItemCopyStream().count());
        }
        // The empty charger drops nothing; the two machines with contents each drop one item
        // keeping one stack, in this order.
        assertEquals(List.of("drones:battery_charger keeping 1", "drones:drone_dock keeping 1"), drops);
    }
}
