/*
 * Draws the player's own skinned arm in first-person space, ending at a given hand point. render
 * orients the arm part from a hand-to-elbow direction and draws it twice, 0.75 blocks apart along
 * that direction; reach builds a full frame from a shoulder-to-hand direction and draws it once.
 * Both look up the player's avatar renderer and draw nothing when it is not one. Both reset the
 * arm part to zero position and rotation so only the pose stack places it, and push and pop the
 * pose stack around each submission.
 */
package net.solvatro.drones.client.slaughterbot.anim;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelPart;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class FirstPersonArm {
	/**
	 * Unit directions from the hand back toward the elbow, normalized once here; TabletFirstPerson
	 * passes LEFT_BACK for the hand holding the tablet.
	 */
	public static final Vector3f RIGHT_BACK = new Vector3f(0.30f, -0.90f, 0.32f).normalize();
	public static final Vector3f LEFT_BACK = new Vector3f(-0.36f, -0.88f, 0.30f).normalize();
	/**
	 * Distance, in blocks, that the arm part's pivot is shifted back along the limb axis from the
	 * anchor point.
	 */
	public static final float REACH = 0.625f;

	private FirstPersonArm() {}

	/** Draws the player's skinned arm ending at {@code hand}, as two segments running back
	 *  along {@code backFromHand}, the direction from the hand toward the elbow. */
	public static void render(Minecraft mc, AbstractClientPlayer player, PoseStack m,
	        SubmitNodeCollector b, int light, boolean right, Vector3f hand,
	        Vector3f backFromHand, float widthScale) {
		if (!(mc.getEntityRenderDispatcher().getRenderer(player) instanceof AvatarRenderer<?> renderer))
			return;
		PlayerModel model = renderer.getModel();
		ModelPart part = right ? model.rightArm : model.leftArm;
		ModelPart sleeve = right ? model.rightSleeve : model.leftSleeve;
		Identifier skin = player.getSkin().body().texturePath();
		Vector3f back = new Vector3f(backFromHand).normalize();
		Vector3f target = new Vector3f(back).negate();
		if (target.lengthSquared() < 1.0e-6f) return;
		target.normalize();
		// Maps the model's +Y axis onto the elbow-to-hand direction.
		Quaternionf rotation = new Quaternionf().rotationTo(new Vector3f(0, 1, 0), target);
		// Cant the arm outward around its own axis.
		rotation.rotateY((float) Math.toRadians(right ? -20.0 : 20.0));
		float sideOffset = right ? -0.0625f : 0.0625f;
		part.setPos(0, 0, 0);
		part.setRotation(0, 0, 0);
		part.visible = true;
		sleeve.visible = player.isModelPartShown(right
				? PlayerModelPart.RIGHT_SLEEVE : PlayerModelPart.LEFT_SLEEVE);
		// Segment 0 is anchored at the hand; segment 1 is moved 0.75 blocks further along back, so
		// the two copies form a longer limb.
		for (int segment = 0; segment < 2; segment++) {
			m.pushPose();
			m.translate(hand.x + back.x * 0.75f * segment,
					hand.y + back.y * 0.75f * segment, hand.z + back.z * 0.75f * segment);
			m.rotate(rotation);
			// Scales x and z only, so the limb keeps its length while its thickness changes;
			// TabletFirstPerson passes 0.62.
			m.scale(widthScale, 1f, widthScale);
			// Runs in the rotated and scaled frame, so the REACH shift follows the limb axis and
			// the sideways sixteenth is also scaled by widthScale.
			m.translate(-sideOffset, -REACH, 0f);
			b.submitModelPart(part, m, RenderTypes.entityTranslucent(skin), light,
					OverlayTexture.NO_OVERLAY, null);
			m.popPose();
		}
	}

	public static void reach(Minecraft mc, AbstractClientPlayer player, PoseStack m, SubmitNodeCollector b, int light,
			boolean right, Vector3f hand, Vector3f shoulder) {
		if (!(mc.getEntityRenderDispatcher().getRenderer(player) instanceof AvatarRenderer<?> r)) return;
		Vector3f d = new Vector3f(hand).sub(shoulder);
		if (d.lengthSquared() < 1e-6f) return;
		d.normalize();
		// Keep the elbow on the body side of the rotated limb axis.
		Vector3f out = new Vector3f(right ? 0.35f : -0.35f, 0.7f, 0.6f);
		// Removes the component of out along d, leaving a vector perpendicular to the limb.
		out.sub(new Vector3f(d).mul(out.dot(d)));
		// When out is parallel to d, the z axis with its d component removed is used instead.
		if (out.lengthSquared() < 1e-6f) out.set(0, 0, 1).sub(new Vector3f(d).mul(d.z));
		out.normalize();

		Vector3f y = d;
		Vector3f x = right ? new Vector3f(out).negate() : new Vector3f(out);
		Vector3f z = new Vector3f(x).cross(y).normalize();
		// The columns are orthonormal: y runs along the limb, x is the sideways vector flipped for
		// the right arm, and z is their cross product.
		Quaternionf rot = new Quaternionf().setFromNormalized(new Matrix3f(x, y, z));

		PlayerModel model = r.getModel();
		ModelPart arm = right ? model.rightArm : model.leftArm;
		ModelPart sleeve = right ? model.rightSleeve : model.leftSleeve;
		arm.setPos(0, 0, 0); arm.setRotation(0, 0, 0); arm.visible = true;
		sleeve.visible = player.isModelPartShown(right ? PlayerModelPart.RIGHT_SLEEVE : PlayerModelPart.LEFT_SLEEVE);
		float sx = right ? -0.0625f : 0.0625f;
		m.pushPose();
		m.translate(hand.x, hand.y, hand.z);
		m.rotate(rot);
		// Unlike render, this applies no width scale and draws a single segment.
		m.translate(-sx, -REACH, 0f);
		b.submitModelPart(arm, m, RenderTypes.entityTranslucent(player.getSkin().body().texturePath()), light,
				OverlayTexture.NO_OVERLAY, null);
		m.popPose();
	}
}
