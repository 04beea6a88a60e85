package net.solvatro.drones.client.slaughterbot;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.solvatro.drones.client.render.MatrixMeshSink;
import net.solvatro.drones.client.render.model.TabletModel;
import net.solvatro.drones.client.slaughterbot.anim.FirstPersonArm;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** First-person tablet; the finger only reaches in when engaged or touching. */
public final class TabletFirstPerson {
	// Model scale when raised and when lowered.
	private static final float SCALE_UP = 0.0262f;
	private static final float SCALE_DOWN = 0.0210f;
	private static final float ARM = 0.62f; // arm thickness

	static final ScreenTexture SCREEN = new ScreenTexture("tablet_screen", 640, 400, false);
	/** Smoothed fingertip so holding still doesn't jitter. */
	private static float fx = Float.NaN, fy, fz;
	/**
	 * Time of the last screen redraw from System.nanoTime; it is static, so every call shares one
	 * 12 ms budget.
	 */
	private static long lastDraw;

	private TabletFirstPerson() {}

	/** Renders the tablet, its screen, the holding arm and the finger. */
	public static void render(AbstractClientPlayer player, float tickDelta, float equip, PoseStack m, SubmitNodeCollector b, int light) {
		Minecraft mc = Minecraft.getInstance();
		float rv = Tablet.raise(tickDelta);
		float t = player.tickCount + tickDelta;

		// Blend from the lowered carry pose to the raised, screen-up pose.
		float x = Mth.lerp(rv, -0.30f, 0.0f);
		float y = Mth.lerp(rv, -0.330f, -0.012f) - equip * 0.6f;
		float z = Mth.lerp(rv, -0.620f, -0.530f);
		float rx = Mth.lerp(rv, -55f, -20f);
		float rz = Mth.lerp(rv, 22f, 0f);
		float s = Mth.lerp(rv, SCALE_DOWN, SCALE_UP);
		// Idle sway.
		y += (float) Math.sin(t * 0.060) * 0.0028f;
		x += (float) Math.sin(t * 0.037) * 0.0018f;

		// Same transform the model renders with, for positioning the hands.
		Matrix4f tm = new Matrix4f()
				.translate(x, y, z)
				.rotateZ((float) Math.toRadians(rz))
				.rotateX((float) Math.toRadians(90 + rx))
				.rotateY((float) Math.PI)
				.scale(s);

		boolean on = true;
		m.pushPose();
		m.translate(x, y, z);
		m.rotate(Axis.ZP.rotationDegrees(rz));
		m.rotate(Axis.XP.rotationDegrees(90 + rx));
		m.rotate(Axis.YP.rotationDegrees(180));
		m.scale(s, s, s);
		TabletModel.render(new MatrixMeshSink(m, b, light, OverlayTexture.NO_OVERLAY), on);

		// Redraw the screen at most every 12 ms, dimmed while the tablet is lowered.
		if (on) {
			long now = System.nanoTime();
			// Comparing a difference of nanoTime values stays correct even if the counter wraps;
			// 12_000_000 ns is 12 ms.
			if (now - lastDraw > 12_000_000L) {
				lastDraw = now;
				TabletApp.draw(SCREEN.canvas, tickDelta);
				if (rv < 1f) {
					SCREEN.canvas.alpha = 1f;
					// Black overlay whose alpha byte is (1 - rv) * 120: rv 0 gives 120, rv 0.5
					// gives 60, and the fill is skipped once fully raised.
					SCREEN.canvas.fillRect(0, 0, 640, 400, (int) ((1f - rv) * 120) << 24);
				}
				SCREEN.upload();
			}
			// Screen quad just above the tablet face, x mirrored.
			float[] s3 = TabletModel.SCREEN;
			float sy = 0.556f;
			SCREEN.draw(m, b,
					new float[]{s3[2], sy, s3[3]}, new float[]{s3[0], sy, s3[3]},
					new float[]{s3[0], sy, s3[1]}, new float[]{s3[2], sy, s3[1]},
					1f);
		}
		m.popPose();

		// Left hand holds the tablet; the right finger only shows once it is raised a little.
		Vector3f aim = tm.transformPosition(new Vector3f(10.5f, -2.15f, -5.5f));
		FirstPersonArm.render(mc, player, m, b, light, false, aim, FirstPersonArm.LEFT_BACK, ARM);
		if (rv > 0.05f) {
			float[] cur = smoothFinger(fingerTarget(tm, tickDelta));
			// lag the hand behind while the tablet is still rising
			float lag = 1f - rv;
			// For example rv 0.5 offsets the hand by (0.06, -0.225, 0.04); at rv 1 there is no
			// lag.
			Vector3f hc = new Vector3f(cur[0] + lag * 0.12f, cur[1] - lag * 0.45f, cur[2] + lag * 0.08f);
			FirstPersonArm.render(mc, player, m, b, light, true, hc, new Vector3f(0.52f, -0.78f, 0.30f), ARM);
		} else fx = Float.NaN;
	}

	/** 0 = retracted, 1 = fully engaged. */
	private static float engage(float tickDelta) {
		float e = Tablet.down ? 1f : 0f;
		// Taps add to the envelope only while the screen is not held down, since holding already
		// gives 1.
		if (e < 1f) e = Math.max(e, tap(Tablet.touchAge + tickDelta));
		if (Tablet.keyX >= 0) e = Math.max(e, tap(Tablet.keyAge + tickDelta));
		// A pinch fully engages the finger.
		if (Tablet.pinchAge < 8) e = 1f;
		return e;
	}

	/** Eased in over 2 ticks, held until 4, eased out by 10 — age is in ticks since the event. */
	private static float tap(float age) {
		if (age < 0 || age >= 10f) return 0f;
		// For example age 1 gives 0.5, age 3 gives 1, and age 7 gives 1 - smooth(0.5) = 0.5.
		return age < 2f ? smooth(age / 2f) : age < 4f ? 1f : 1f - smooth((age - 4f) / 6f);
	}

	private static float smooth(float x) { return x * x * (3 - 2 * x); }

	/** Fingertip position for this frame, in the held frame. */
	private static Vector3f fingerTarget(Matrix4f tm, float tickDelta) {
		// a recent key press takes over the aim
		float px = Tablet.px, py = Tablet.py;
		if (Tablet.keyAge < 10 && Tablet.keyX >= 0) { px = Tablet.keyX; py = Tablet.keyY; }
		float[] s = TabletModel.SCREEN;
		// Pixel to model units, mirrored on x and z: px 0 maps to s[2], px 640 to s[0]. This
		// assumes the 640 by 400 screen size.
		float mx = s[2] - px / 640f * (s[2] - s[0]);
		float mz = s[3] - py / 400f * (s[3] - s[1]);
		// Finger stays on the glass while held down and briefly around a touch or key press.
		float touchT = Tablet.touchAge + tickDelta;
		float keyT = Tablet.keyAge + tickDelta;
		boolean touching = Tablet.down || (touchT >= 1.5f && touchT < 4.5f) || (keyT >= 1.5f && keyT < 4.5f);
		// Height above the screen: low while touching, higher while hovering, parked when retracted.
		float hover = touching ? 3.4f : 6.0f;
		float e = engage(tickDelta);
		// At e = 0 the finger parks at (-13.2, -10.6) with hover 7, whatever the touch point.
		mx = Mth.lerp(e, -13.2f, mx);
		mz = Mth.lerp(e, -10.6f, mz);
		hover = Mth.lerp(e, 7.0f, hover);
		if (Tablet.pinchAge < 8) {                         // pinch moves the finger along its direction
			// Sine bump over the pinch: 0 at age 0, peak 1 at age 4, back to 0 at age 8.
			float pk = (float) Math.sin(Tablet.pinchAge / 8f * Math.PI);
			mx -= Tablet.pinchDir * 1.6f * pk;
			mz -= Tablet.pinchDir * 1.0f * pk;
			hover = 0.20f;
		}
		float gap = 0.55f;
		// The height sums to 4.55 when touching and fully engaged, and 8.15 when parked.
		return tm.transformPosition(new Vector3f(mx, gap + hover + 0.60f, mz));
	}

	/** Exponential smoothing of the fingertip. */
	private static float[] smoothFinger(Vector3f f) {
		// NaN means there is no earlier sample, so the first frame snaps to the target.
		if (Float.isNaN(fx)) { fx = f.x; fy = f.y; fz = f.z; }
		// Per-frame factor, so the result depends on frame rate. After 3 frames about 17% (0.55^3)
		// of a jump remains.
		float k = 0.45f;
		fx += (f.x - fx) * k; fy += (f.y - fy) * k; fz += (f.z - fz) * k;
		return new float[]{fx, fy, fz};
	}
}
