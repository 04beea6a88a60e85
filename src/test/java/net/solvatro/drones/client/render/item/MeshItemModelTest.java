/*
 * Decodes an item definition of type drones:mesh from JSON with the client's registered item model
 * codecs and bakes it. A render state is then updated with a gun drone stack as a GUI item and
 * submitted to a fresh collector, whose tallies record what was drawn.
 */
package net.solvatro.drones.client.render.item;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.JsonOps;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemModels;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.solvatro.drones.InGame;
import net.solvatro.drones.registry.ModItems;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

/** Item definitions read through the item model types the client registered. */
class MeshItemModelTest extends InGame {

    @Test
    void anUnknownKindBakesToAModelThatDrawsNothing() {
        // getOrThrow fails the test if decoding fails, so an unknown kind must still decode;
        // baking uses a new ModelBaker and an identity matrix.
        ItemModel model = ItemModels.decode(JsonOps.INSTANCE, JsonParser.parseString("{\"type\": \"drones:mesh\", "
                + "\"base\": \"minecraft:block/block\", \"kind\": \"toaster\"}")).getOrThrow()
                .bake(new ItemModel.BakingContext(new ModelBaker()), new Matrix4f());
        ItemStackRenderState state = new ItemStackRenderState();
        model.update(state, new ItemStack(ModItems.GUN_DRONE), Minecraft.getInstance().getItemModelResolver(),
                ItemDisplayContext.GUI, null, null, 0);
        SubmitNodeCollector collector = new SubmitNodeCollector();
        state.submit(new PoseStack(), collector, 0, 0, 0);
        // Empty tallies mean nothing was submitted for drawing, even though a real gun drone stack
        // was passed in.
        assertTrue(collector.tallies().isEmpty(), collector.tallies().toString());
    }
}
