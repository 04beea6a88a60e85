package net.solvatro.drones.client.render.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemModels;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.solvatro.drones.InGame;
import net.solvatro.drones.registry.ModItems;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

/** Item definitions (assets/drones/items/*.json) read through the item model types the client registered. */
class MeshItemModelTest extends InGame {

    private static DataResult<ItemModel.Unbaked> decode(String definition) {
        return ItemModels.decode(JsonOps.INSTANCE, JsonParser.parseString(definition).getAsJsonObject().get("model"));
    }

    @Test
    void everyItemsDefinitionDecodesToTheMeshKindNamedAfterIt() throws IOException {
        int items = 0;
        for (Identifier id : BuiltInRegistries.ITEM.keySet()) {
            if (!id.getNamespace().equals("drones")) {
                continue;
            }
            try (InputStream in = getClass().getResourceAsStream("/assets/drones/items/" + id.getPath() + ".json")) {
                assertNotNull(in, "no definition of " + id);
                MeshItemModel.Unbaked model = (MeshItemModel.Unbaked) decode(
                        new String(in.readAllBytes(), StandardCharsets.UTF_8)).getOrThrow();
                assertEquals(id.getPath(), model.kind());
            }
            items++;
        }
        assertEquals(24, items);
    }

    @Test
    void definitionWithoutKindFailsAndAnUnknownKindBakesToAModelThatDrawsNothing() {
        assertTrue(decode("{\"model\": {\"type\": \"drones:mesh\", \"base\": \"minecraft:block/block\"}}").result().isEmpty());
        ItemModel model = decode("{\"model\": {\"type\": \"drones:mesh\", \"base\": \"minecraft:block/block\", "
                + "\"kind\": \"toaster\"}}").getOrThrow().bake(new ItemModel.BakingContext(new ModelBaker()), new Matrix4f());
        ItemStackRenderState state = new ItemStackRenderState();
        model.update(state, new ItemStack(ModItems.GUN_DRONE), Minecraft.getInstance().getItemModelResolver(),
                ItemDisplayContext.GUI, null, null, 0);
        SubmitNodeCollector collector = new SubmitNodeCollector();
        state.submit(new PoseStack(), collector, 0, 0, 0);
        assertTrue(collector.tallies().isEmpty(), collector.tallies().toString());
    }
}
