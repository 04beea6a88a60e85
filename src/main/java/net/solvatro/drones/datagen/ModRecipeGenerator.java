/*
 * Generates the mod's crafting recipes during data generation. Fabric builds this provider with
 * the registry lookup future, then calls createRecipeProvider, whose anonymous RecipeProvider
 * writes each recipe to the exporter inside buildRecipes. Recipes chain through intermediate
 * parts, for example copper coil into motor into gun drone. Each recipe unlocks in the recipe book
 * once the player holds the trigger item it names. Most recipes yield one item; rifle ammo yields
 * 16 and power cable 8.
 */
package net.solvatro.drones.datagen;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.datagen.v1.FabricDataOutput;
import net.fabricmc.fabric.api.datagen.v1.provider.FabricRecipeProvider;
import net.minecraft.core.HolderLookup;
import net.minecraft.data.recipes.RecipeCategory;
import net.minecraft.data.recipes.RecipeOutput;
import net.minecraft.data.recipes.RecipeProvider;
import net.minecraft.world.item.Items;
import net.solvatro.drones.registry.ModItems;

public class ModRecipeGenerator extends FabricRecipeProvider {
    /**
     * Hands the output and the registry lookup future to the Fabric base class unchanged; the base
     * class later calls createRecipeProvider with the resolved lookup.
     */
    public ModRecipeGenerator(FabricDataOutput output, CompletableFuture<HolderLookup.Provider> registriesFuture) {
        super(output, registriesFuture);
    }

    /**
     * Returns a new provider bound to the given registries and exporter; the output used by every
     * save call below is the exporter held by RecipeProvider, so all recipes go to this run's
     * output.
     */
    @Override
    protected RecipeProvider createRecipeProvider(HolderLookup.Provider registries, RecipeOutput exporter) {
        return new RecipeProvider(registries, exporter) {
            /** One crafting recipe per item: a part from vanilla materials, any other item from the parts its model draws. */
            @Override
            public void buildRecipes() {
                // Pattern rows form a grid in which a space is an empty slot: " C", "C C", " C "
                // places four copper ingots in a diamond around an empty centre, giving one coil.
                shaped(RecipeCategory.MISC, ModItems.COPPER_COIL).pattern(" C ").pattern("C C").pattern(" C ")
                        .define('C', Items.COPPER_INGOT)
                        .unlockedBy(getHasName(Items.COPPER_INGOT), has(Items.COPPER_INGOT)).save(output);
                // A two-row pattern can sit at either vertical offset in the grid; this one takes
                // 4 iron, 1 copper coil and 1 redstone, and it unlocks on holding a coil, so the
                // motor appears only after the coil step.
                shaped(RecipeCategory.MISC, ModItems.DRONE_MOTOR).pattern("ICI").pattern("IRI").define('I', Items.IRON_INGOT)
                        .define('C', ModItems.COPPER_COIL).define('R', Items.REDSTONE)
                        .unlockedBy(getHasName(ModItems.COPPER_COIL), has(ModItems.COPPER_COIL)).save(output);
                shaped(RecipeCategory.MISC, ModItems.DRONE_ROTOR).pattern("SNS").define('S', Items.STICK)
                        .define('N', Items.IRON_NUGGET)
                        .unlockedBy(getHasName(Items.IRON_NUGGET), has(Items.IRON_NUGGET)).save(output);
                shaped(RecipeCategory.MISC, ModItems.CIRCUIT_BOARD).pattern("RGR").pattern("CCC").define('R', Items.REDSTONE)
                        .define('G', Items.GOLD_NUGGET).define('C', Items.COPPER_INGOT)
                        .unlockedBy(getHasName(Items.REDSTONE), has(Items.REDSTONE)).save(output);
                shaped(RecipeCategory.MISC, ModItems.FLIGHT_CONTROLLER).pattern("IRI").pattern("IBI")
                        .define('I', Items.IRON_INGOT).define('R', Items.REDSTONE).define('B', ModItems.CIRCUIT_BOARD)
                        .unlockedBy(getHasName(ModItems.CIRCUIT_BOARD), has(ModItems.CIRCUIT_BOARD)).save(output);
                // The lower row "IN " is not symmetric; vanilla shaped matching also accepts the
                // mirrored layout, so " NI" under the iron row works too.
                shaped(RecipeCategory.MISC, ModItems.DRONE_GUN).pattern("III").pattern("IN ").define('I', Items.IRON_INGOT)
                        .define('N', Items.IRON_NUGGET)
                        .unlockedBy(getHasName(Items.IRON_INGOT), has(Items.IRON_INGOT)).save(output);
                // The body needs a radio antenna, whose recipe follows; order inside buildRecipes
                // does not matter because each recipe is written on its own.
                shaped(RecipeCategory.MISC, ModItems.DRONE_BODY).pattern("IAI").pattern("III").define('I', Items.IRON_INGOT)
                        .define('A', ModItems.RADIO_ANTENNA)
                        .unlockedBy(getHasName(ModItems.RADIO_ANTENNA), has(ModItems.RADIO_ANTENNA)).save(output);
                shaped(RecipeCategory.MISC, ModItems.RADIO_ANTENNA).pattern("R").pattern("C").pattern("I")
                        .define('R', Items.REDSTONE).define('C', Items.COPPER_INGOT).define('I', Items.IRON_INGOT)
                        .unlockedBy(getHasName(Items.COPPER_INGOT), has(Items.COPPER_INGOT)).save(output);
                shaped(RecipeCategory.MISC, ModItems.REMOTE_SCREEN).pattern("NPN").pattern("NRN").define('N', Items.IRON_NUGGET)
                        .define('P', Items.GLASS_PANE).define('R', Items.REDSTONE)
                        .unlockedBy(getHasName(Items.GLASS_PANE), has(Items.GLASS_PANE)).save(output);
                shaped(RecipeCategory.MISC, ModItems.REMOTE_BATTERY).pattern("N").pattern("R").pattern("C")
                        .define('N', Items.IRON_NUGGET).define('R', Items.REDSTONE).define('C', Items.COPPER_INGOT)
                        .unlockedBy(getHasName(Items.REDSTONE), has(Items.REDSTONE)).save(output);
                // Shapeless, so the 4 gunpowder and 1 clay ball may sit in any slots; five
                // ingredients need the 3×3 table grid, not the 2×2 inventory grid.
                shapeless(RecipeCategory.MISC, ModItems.C4).requires(Items.GUNPOWDER, 4).requires(Items.CLAY_BALL)
                        .unlockedBy(getHasName(Items.GUNPOWDER), has(Items.GUNPOWDER)).save(output);
                // Same stick-nugget-stick row as the drone rotor plus a copper ingot below it; the
                // extra row keeps the two patterns from matching the same grid.
                shaped(RecipeCategory.MISC, ModItems.SLAUGHTERBOT_ROTOR).pattern("SNS").pattern(" C ").define('S', Items.STICK)
                        .define('N', Items.IRON_NUGGET).define('C', Items.COPPER_INGOT)
                        .unlockedBy(getHasName(Items.IRON_NUGGET), has(Items.IRON_NUGGET)).save(output);

                // In raw materials the 4 motors, 2 rotors, controller, body and gun add up to 30
                // iron ingots, 20 copper ingots, 8 redstone, 4 sticks, 3 iron nuggets and 1 gold
                // nugget; the recipe unlocks on holding a drone body.
                shaped(RecipeCategory.COMBAT, ModItems.GUN_DRONE).pattern("MRM").pattern("FBG").pattern("MRM")
                        .define('M', ModItems.DRONE_MOTOR).define('R', ModItems.DRONE_ROTOR).define('B', ModItems.DRONE_BODY)
                        .define('F', ModItems.FLIGHT_CONTROLLER).define('G', ModItems.DRONE_GUN)
                        .unlockedBy(getHasName(ModItems.DRONE_BODY), has(ModItems.DRONE_BODY)).save(output);
                // One copper ingot, one gunpowder and one gold nugget stacked vertically yield 16
                // rounds; the count argument sets the size of the result stack.
                shaped(RecipeCategory.COMBAT, ModItems.RIFLE_AMMO, 16).pattern("C").pattern("G").pattern("N")
                        .define('C', Items.COPPER_INGOT).define('G', Items.GUNPOWDER).define('N', Items.GOLD_NUGGET)
                        .unlockedBy(getHasName(Items.GUNPOWDER), has(Items.GUNPOWDER)).save(output);
                // Eight iron nuggets around a centre slot that must stay empty for the recipe to
                // match.
                shaped(RecipeCategory.COMBAT, ModItems.AMMO_BELT).pattern("NNN").pattern("N N").pattern("NNN")
                        .define('N', Items.IRON_NUGGET)
                        .unlockedBy(getHasName(Items.IRON_NUGGET), has(Items.IRON_NUGGET)).save(output);
                // Rotors on the four corners, iron nuggets on the four edges and a C4 in the
                // centre; in raw terms 8 sticks, 8 iron nuggets, 4 copper ingots, 4 gunpowder and
                // 1 clay ball.
                shaped(RecipeCategory.COMBAT, ModItems.SLAUGHTERBOT).pattern("RNR").pattern("NCN").pattern("RNR")
                        .define('R', ModItems.SLAUGHTERBOT_ROTOR).define('N', Items.IRON_NUGGET).define('C', ModItems.C4)
                        .unlockedBy(getHasName(ModItems.C4), has(ModItems.C4)).save(output);

                // The top row "A A" needs two antennas with an empty middle slot; the screen and
                // the battery sit in the centre column.
                shaped(RecipeCategory.TOOLS, ModItems.DRONE_REMOTE).pattern("A A").pattern("ISI").pattern("IBI")
                        .define('A', ModItems.RADIO_ANTENNA).define('I', Items.IRON_INGOT).define('S', ModItems.REMOTE_SCREEN)
                        .define('B', ModItems.REMOTE_BATTERY)
                        .unlockedBy(getHasName(ModItems.REMOTE_SCREEN), has(ModItems.REMOTE_SCREEN)).save(output);
                shaped(RecipeCategory.TOOLS, ModItems.DRONE_BATTERY).pattern("IGI").pattern("CRC").pattern("IRI")
                        .define('I', Items.IRON_INGOT).define('G', Items.GOLD_NUGGET).define('C', Items.COPPER_INGOT)
                        .define('R', Items.REDSTONE).unlockedBy(getHasName(Items.REDSTONE), has(Items.REDSTONE)).save(output);
                shaped(RecipeCategory.TOOLS, ModItems.TABLET).pattern("ISI").pattern("IRI").define('I', Items.IRON_INGOT)
                        .define('S', ModItems.REMOTE_SCREEN).define('R', Items.REDSTONE)
                        .unlockedBy(getHasName(ModItems.REMOTE_SCREEN), has(ModItems.REMOTE_SCREEN)).save(output);

                shaped(RecipeCategory.REDSTONE, ModItems.BATTERY_CHARGER).pattern("ISI").pattern("GRG").pattern("III")
                        .define('I', Items.IRON_INGOT).define('S', ModItems.REMOTE_SCREEN).define('G', Items.GOLD_NUGGET)
                        .define('R', Items.REDSTONE)
                        .unlockedBy(getHasName(ModItems.REMOTE_SCREEN), has(ModItems.REMOTE_SCREEN)).save(output);
                shaped(RecipeCategory.REDSTONE, ModItems.SOLAR_PANEL).pattern("PPP").pattern("IDI").pattern("III")
                        .define('P', Items.GLASS_PANE).define('I', Items.IRON_INGOT).define('D', Items.DAYLIGHT_DETECTOR)
                        .unlockedBy(getHasName(Items.DAYLIGHT_DETECTOR), has(Items.DAYLIGHT_DETECTOR)).save(output);
                shaped(RecipeCategory.REDSTONE, ModItems.DRONE_DOCK).pattern("IAI").pattern("RSR").pattern("III")
                        .define('I', Items.IRON_INGOT).define('A', ModItems.RADIO_ANTENNA).define('R', Items.REDSTONE)
                        .define('S', ModItems.REMOTE_SCREEN)
                        .unlockedBy(getHasName(ModItems.REMOTE_SCREEN), has(ModItems.REMOTE_SCREEN)).save(output);
                // Two copper ingots and one redstone in one row give 8 cables; a one-row pattern
                // fits any row of the grid.
                shaped(RecipeCategory.REDSTONE, ModItems.POWER_CABLE, 8).pattern("CRC").define('C', Items.COPPER_INGOT)
                        .define('R', Items.REDSTONE)
                        .unlockedBy(getHasName(Items.COPPER_INGOT), has(Items.COPPER_INGOT)).save(output);
                // An iron frame with an empty middle slot; like the charger, dock, remote and
                // tablet, it unlocks on holding a remote screen.
                shaped(RecipeCategory.REDSTONE, ModItems.SLAUGHTERBOTS_BOX).pattern("ISI").pattern("I I").pattern("III")
                        .define('I', Items.IRON_INGOT).define('S', ModItems.REMOTE_SCREEN)
                        .unlockedBy(getHasName(ModItems.REMOTE_SCREEN), has(ModItems.REMOTE_SCREEN)).save(output);
            }
        };
    }

    /**
     * Name under which Fabric reports this provider during data generation.
     */
    @Override
    public String getName() {
        return "Recipes";
    }
}
