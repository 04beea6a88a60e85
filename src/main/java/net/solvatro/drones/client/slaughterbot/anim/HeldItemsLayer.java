/*
 * Draws a player's held tablet and Slaughterbots box on top of the player model each frame. The
 * tablet is drawn when either hand holds one, and its pose comes from the per-entity state in
 * PlayerAnims, sampled at client time. The box is drawn only from the main hand. It is drawn from
 * one reused box state that is overwritten before every render. register() attaches the layer to
 * avatar renderers, and drawsItself reports which stacks this layer handles.
 */
package net.solvatro.drones.client.slaughterbot.anim;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.solvatro.drones.client.render.MatrixMeshSink;
import net.solvatro.drones.client.render.item.ModItemRenderers;
import net.solvatro.drones.client.render.model.SlaughterbotBoxModel;
import net.solvatro.drones.client.render.model.TabletModel;
import net.solvatro.drones.registry.ModComponents;
import net.solvatro.drones.registry.ModItems;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Render layer that draws the tablet and the Slaughterbots box a player is holding.
 *
 * <p>The tablet follows the player's eased raise progress; the box is placed at the main hand with
 * the arm's rotation undone, so it stays upright while the arm moves.
 */
public final class HeldItemsLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    /**
     * One state per layer instance, shared by every player it draws; each field it uses is
     * reassigned before each box render, so no value carries over from the previous player.
     */
    private final SlaughterbotBoxModel.State box = new SlaughterbotBoxModel.State();

    public HeldItemsLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector queue, int light, AvatarRenderState state, float yRot, float xRot) {
        // An invisible player shows neither item.
        if (state.isInvisible) return;

        boolean hasTablet = state.rightHandItemStack.is(ModItems.TABLET) || state.leftHandItemStack.is(ModItems.TABLET);
        if (hasTablet) {
            PlayerAnims.State anim = PlayerAnims.get(state.id);
            // Raise runs from 0 (down) to 1 (up), and the same value drives both the lerped offset
            // and the orientation below.
            float raise = anim.raise(ModItemRenderers.clientTime());

            // Position and orientation both follow the same eased raise progress.
            Vector3f offset = new Vector3f(BodyPoses.TABLET_LOW).lerp(BodyPoses.TABLET_UP, raise);
            Quaternionf spin = BodyPoses.tabletOrientation(raise);

            // Push and pop isolate the tablet's transforms so they don't shift the box drawn
            // afterwards.
            pose.pushPose();
            // BodyPoses offsets are in model pixels, and dividing by 16 gives blocks, so an offset
            // of 8 becomes 0.5.
            pose.translate(offset.x / 16f, offset.y / 16f, offset.z / 16f);
            pose.rotate(spin);
            float scale = 0.023125f;
            pose.scale(scale, scale, scale);
            TabletModel.render(new MatrixMeshSink(pose, queue, light, OverlayTexture.NO_OVERLAY), false);
            pose.popPose();
        }

        HumanoidArm side = state.mainArm;
        ItemStack held = side == HumanoidArm.RIGHT ? state.rightHandItemStack : state.leftHandItemStack;
        if (held.is(ModItems.SLAUGHTERBOTS_BOX)) {
            // Follow the arm's pivot but undo its rotation, so the box hangs upright from the hand.
            ModelPart arm = side == HumanoidArm.RIGHT ? getParentModel().rightArm : getParentModel().leftArm;

            pose.pushPose();
            arm.translateAndRotate(pose);
            // Mirrors the sideways nudge by hand: -1/16 for the right arm, +1/16 for the left,
            // then 0.625 (ten pixels) down the arm.
            pose.translate((side == HumanoidArm.RIGHT ? -1 : 1) / 16f, 0.625f, 0f);
            // The conjugate of a unit quaternion is its inverse, so this cancels the arm rotation
            // that translateAndRotate applied and leaves only its pivot.
            pose.rotate(new Quaternionf().rotationZYX(arm.zRot, arm.yRot, arm.xRot).conjugate());
            pose.rotate(Axis.XP.rotationDegrees(180));
            pose.rotate(Axis.YP.rotationDegrees(side == HumanoidArm.RIGHT ? 90f : -90f));
            // After this scale, one unit is one model pixel, so the translate below moves by -8,
            // -11.35 and -8 pixels.
            pose.scale(1 / 16f, 1 / 16f, 1 / 16f);
            pose.translate(-8f, -11.349999f, -8f);

            box.handle = 1f;
            box.lid = 0f;
            box.latch = 0f;
            Integer units = held.get(ModComponents.BOX_UNITS);
            // A box with no unit component renders as holding zero units.
            box.count = units == null ? 0 : units;
            box.layers = 0;
            box.time = ModItemRenderers.clientTime();

            SlaughterbotBoxModel.render(new MatrixMeshSink(pose, queue, light, OverlayTexture.NO_OVERLAY), box);
            pose.popPose();
        }
    }

    /** Adds this layer to every player renderer. */
    public static void register() {
        LivingEntityRenderLayerRegistrationCallback.EVENT.register((type, renderer, helper, ctx) -> {
            // Only avatar renderers get the layer; the unchecked cast below depends on them
            // rendering AvatarRenderState with a PlayerModel.
            if (!(renderer instanceof AvatarRenderer<?>)) return;
            @SuppressWarnings("unchecked")
            RenderLayerParent<AvatarRenderState, PlayerModel> parent = (RenderLayerParent<AvatarRenderState, PlayerModel>) renderer;
            helper.register(new HeldItemsLayer(parent));
        });
    }

    /** True if this layer draws the stack itself. */
    public static boolean drawsItself(ItemStack stack) {
        // Matches exactly the two items that submit draws.
        return stack.is(ModItems.TABLET) || stack.is(ModItems.SLAUGHTERBOTS_BOX);
    }

    /** Shortcut to the client instance. */
    static Minecraft mc() { return Minecraft.getInstance(); }
}
