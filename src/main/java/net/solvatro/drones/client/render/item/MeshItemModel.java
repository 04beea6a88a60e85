package net.solvatro.drones.client.render.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.item.ModelRenderProperties;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ResolvableModel;
import net.minecraft.client.resources.model.ResolvedModel;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.solvatro.drones.registry.ModItems;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A special item model whose geometry is drawn procedurally instead of loaded from a vanilla JSON model.
 * The JSON names a {@code base} model, which supplies display transforms and texture slots, and a
 * {@code kind}, which selects the registered {@link Draw} routine. First-person use animation is
 * supported via {@link Arg#use()}.
 */
public final class MeshItemModel implements ItemModel {

    /** Per-render argument: the stack, its display context and the use ticks (or -1). */
    public record Arg(ItemStack stack, ItemDisplayContext mode, float use) {}

    /** Per-item draw routine. The {@link Arg} carries the display context for in-hand grip. */
    @FunctionalInterface
    public interface Draw {
        void draw(Arg arg, PoseStack pose, SubmitNodeCollector submit, int light, int overlay);
    }

    private final Renderer renderer;
    private final ModelRenderProperties properties;
    // Extents derived from the base model's ground display transform.
    private final Supplier<Vector3fc[]> extents;

    private MeshItemModel(final Renderer renderer, final ModelRenderProperties properties, final Vector3fc[] extents) {
        this.renderer = renderer;
        this.properties = properties;
        // The array is built once at bake time, and every update hands out that same array.
        this.extents = () -> extents;
    }

    @Override
    public void update(final ItemStackRenderState output, final ItemStack item, final ItemModelResolver resolver, final ItemDisplayContext displayContext, @Nullable final ClientLevel level, @Nullable final ItemOwner owner, final int seed) {
        // This model instance becomes part of the render state's identity, so stacks drawn by
        // different mesh models never compare equal.
        output.appendModelIdentityElement(this);
        // The meshes animate over time, so the render state must not be cached.
        output.setAnimated();
        final ItemStackRenderState.LayerRenderState layer = output.newLayer();
        layer.setExtents(this.extents);
        // A fresh Arg is built on each update, so the use ticks always reflect the current frame.
        layer.setupSpecialModel(this.renderer, new Arg(item, displayContext, useTicks(item, owner)));
        this.properties.applyToLayer(layer, displayContext);
    }

    /** Fractional ticks the owner has been using this ammo belt, or -1 if not. */
    private static float useTicks(final ItemStack item, @Nullable final ItemOwner owner) {
        final LivingEntity holder = owner != null ? owner.asLivingEntity() : null;
        // The rendered stack and the holder's active use item only need to be ammo belts, not the
        // same stack. Any other combination returns -1.
        if (holder != null && item.is(ModItems.AMMO_BELT) && holder.isUsingItem() && holder.getUseItem().is(ModItems.AMMO_BELT)) {
            // The partial tick makes the raise animation move smoothly between game ticks.
            return holder.getTicksUsingItem() + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        }
        return -1.0F;
    }

    /** Bridges {@link Arg} to a {@link Draw}. */
    private record Renderer(Draw draw) implements SpecialModelRenderer<Arg> {
        @Override
        public void submit(@Nullable final Arg arg, final PoseStack pose, final SubmitNodeCollector submit, final int light, final int overlay, final boolean foil, final int outlineColor) {
            // A null argument draws nothing.
            if (arg != null) {
                this.draw.draw(arg, pose, submit, light, overlay);
            }
        }

        /**
         * This adds no points. Extents for this model come from the layer's setExtents call in
         * update.
         */
        @Override
        public void getExtents(final Consumer<Vector3fc> output) {
        }

        @Override
        public @Nullable Arg extractArgument(final ItemStack stack) {
            // Stacks resolved this way get no display context and no use time, so the first-person
            // belt raise never runs for them.
            return new Arg(stack, ItemDisplayContext.NONE, -1.0F);
        }
    }

    /**
     * Two points at {@code x = 0.5} spanning {@code z = 0} to {@code z = 1}, at a height derived from
     * the item's {@code ground} display transform. A zero y-scale yields height 0.
     */
    private static Vector3fc[] groundExtents(final ItemTransform ground) {
        final float sy = ground.scale().y();
        final float ty = ground.translation().y();
        // Worked example: a ground scale y of 0.5 with translation y of 0 gives e = 0.5 + (0.0625
        // - 0.125 - 0) / 0.5 = 0.375. The zero check keeps the division from producing infinity or
        // NaN.
        final float e = sy == 0.0F ? 0.0F : 0.5F + (0.0625F - 0.25F * sy - ty) / sy;
        return new Vector3fc[] {new Vector3f(0.5F, e, 0.0F), new Vector3f(0.5F, e, 1.0F)};
    }

    public record Unbaked(Identifier base, String kind) implements ItemModel.Unbaked {
        public static final MapCodec<Unbaked> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Identifier.CODEC.fieldOf("base").forGetter(Unbaked::base),
                Codec.STRING.fieldOf("kind").forGetter(Unbaked::kind)
        ).apply(i, Unbaked::new));

        @Override
        public void resolveDependencies(final ResolvableModel.Resolver resolver) {
            // The base must be declared here so that baker.getModel can return it during bake.
            resolver.markDependency(this.base);
        }

        @Override
        public ItemModel bake(final BakingContext context, final Matrix4fc transformation) {
            final Draw draw = ModItemRenderers.kind(this.kind);
            // An unregistered kind falls back to the missing-item model instead of failing the
            // bake.
            if (draw == null) {
                return context.missingItemModel(transformation);
            }
            final ModelBaker baker = context.blockModelBaker();
            final ResolvedModel model = baker.getModel(this.base);
            final ModelRenderProperties properties = ModelRenderProperties.fromResolvedModel(baker, model, model.getTopTextureSlots());
            // Only the ground transform feeds the extents. Other display transforms come into play
            // only through the render properties.
            return new MeshItemModel(new Renderer(draw), properties, groundExtents(model.getTopTransforms().getTransform(ItemDisplayContext.GROUND)));
        }

        @Override
        public MapCodec<Unbaked> type() {
            return MAP_CODEC;
        }
    }
}
