// Stand-in for Minecraft's ItemModels: item model types by id, and reading an item definition (assets/<ns>/items/<path>.json) through them.
package net.minecraft.client.renderer.item;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

public final class ItemModels {
    public static final Map<Identifier, MapCodec<? extends ItemModel.Unbaked>> ID_MAPPER = new HashMap<>();

    /** Decodes an item model object with the codec its "type" names in {@link #ID_MAPPER}. */
    public static <T> DataResult<ItemModel.Unbaked> decode(DynamicOps<T> ops, T input) {
        return ops.getMap(input).flatMap(map -> {
            T type = map.get("type");
            if (type == null) return DataResult.error(() -> "No type in " + map);
            return Identifier.CODEC.parse(ops, type).flatMap(id -> {
                MapCodec<? extends ItemModel.Unbaked> codec = ID_MAPPER.get(id);
                if (codec == null) return DataResult.error(() -> "Unknown item model type " + id);
                return codec.decode(ops, map).map(unbaked -> (ItemModel.Unbaked) unbaked);
            });
        });
    }

    /** Reads the item's definition from the class path, decodes its "model" and bakes it; the missing model without a file. */
    static ItemModel load(Identifier item) {
        ItemModel.BakingContext context = new ItemModel.BakingContext(new ModelBaker());
        Matrix4f identity = new Matrix4f();
        InputStream in = ItemModels.class.getResourceAsStream(
                "/assets/" + item.getNamespace() + "/items/" + item.getPath() + ".json");
        if (in == null) return context.missingItemModel(identity);
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject definition = new Gson().fromJson(reader, JsonObject.class);
            // Only the "model" field is read; Minecraft's item definition also carries properties
            // such as the hand animation on swap.
            ItemModel.Unbaked unbaked = decode(JsonOps.INSTANCE, definition.get("model")).getOrThrow();
            // Dependencies are discarded, so referenced block models are never loaded; Minecraft
            // resolves them before baking.
            unbaked.resolveDependencies(id -> {
            });
            return unbaked.bake(context, identity);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
