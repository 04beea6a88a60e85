// Stand-in for Minecraft's ItemModelResolver: fills a stack's render state from its item's model, read and baked on first use.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class ItemModelResolver {
    private final Map<Identifier, ItemModel> models = new HashMap<>();

    public void updateForTopItem(ItemStackRenderState output, ItemStack stack, ItemDisplayContext displayContext,
            @Nullable Level level, @Nullable ItemOwner owner, int seed) {
        output.clear();
        if (stack.isEmpty()) return;
        // Looks up by registry id and bakes lazily; Minecraft uses the stack's item_model
        // component and models baked on load.
        ItemModel model = models.computeIfAbsent(BuiltInRegistries.ITEM.getKey(stack.getItem()), ItemModels::load);
        model.update(output, stack, this, displayContext, level instanceof ClientLevel client ? client : null, owner, seed);
    }
}
