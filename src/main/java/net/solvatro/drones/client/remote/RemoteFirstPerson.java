/*
 * Draws the first-person remote and the two arms holding it. render first refreshes the shared
 * RemoteModel.State from PilotClient and RemoteAnimator, then draws the model under a translate,
 * tilt and scale on the pose stack. It builds the same transform as a separate matrix so each
 * thumb's point on its stick top can be found in the pose's space and handed to FirstPersonArm.
 */
package net.solvatro.drones.client.remote;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.solvatro.drones.client.pilot.PilotClient;
import net.solvatro.drones.client.render.MatrixMeshSink;
import net.solvatro.drones.client.render.model.RemoteModel;
import net.solvatro.drones.client.screen.DroneSelectScreen;
import net.solvatro.drones.client.slaughterbot.anim.FirstPersonArm;
import net.solvatro.drones.drone.AbstractDroneEntity;
import net.solvatro.drones.drone.battery.DroneBattery;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** First-person remote, held in both hands; the sticks follow the pilot's inputs. */
public final class RemoteFirstPerson {
    /**
     * Model units to blocks: a 100-unit part comes out 1.15 blocks long.
     */
    private static final float SCALE = 0.0115f;
    /** Tilt of the face toward the eye, in degrees. */
    private static final float TILT = 52f;
    private static final float ARM = 0.62f; // arm thickness

    /** One state serves every frame; each field is rewritten before drawing. */
    private static final RemoteModel.State STATE = new RemoteModel.State();

    private RemoteFirstPerson() {}

    public static void render(AbstractClientPlayer player, float tickDelta, float equip, PoseStack m,
                              SubmitNodeCollector b, int light) {
        Minecraft mc = Minecraft.getInstance();
        // fill runs first so the model and the thumb positions both read this frame's values.
        fill(mc, player.tickCount + tickDelta, tickDelta);
        // equip lowers the remote: 0 leaves it at y -0.30, 1 drops it to -0.90.
        float y = -0.30f - equip * 0.6f;
        float z = -0.56f;

        // Same transform the model renders with, for placing the thumbs on the sticks.
        Matrix4f tm = new Matrix4f()
                .translate(0, y, z)
                .rotateX((float) Math.toRadians(TILT))
                .scale(SCALE);

        m.pushPose();
        m.translate(0, y, z);
        m.rotate(Axis.XP.rotationDegrees(TILT));
        m.scale(SCALE, SCALE, SCALE);
        RemoteModel.render(new MatrixMeshSink(m, b, light, OverlayTexture.NO_OVERLAY), STATE);
        m.popPose();

        // Each thumb rests on the top of its stick.
        FirstPersonArm.render(mc, player, m, b, light, false, thumb(tm, false), FirstPersonArm.LEFT_BACK, ARM);
        FirstPersonArm.render(mc, player, m, b, light, true, thumb(tm, true), FirstPersonArm.RIGHT_BACK, ARM);
    }

    private static Vector3f thumb(Matrix4f tm, boolean right) {
        // stickTop gives the stick's top for its deflection; its y is replaced by THUMB_Y so the
        // thumb rests at a set height.
        float[] top = RemoteModel.stickTop(right, right ? STATE.rightX : STATE.leftX, right ? STATE.rightY : STATE.leftY);
        // Maps the model-space point through the drawing transform into the pose's space.
        return tm.transformPosition(new Vector3f(top[0], RemoteModel.THUMB_Y, top[2]));
    }

    /** The remote's state for this frame: presses, the linked drone's readout and the sticks. */
    private static void fill(Minecraft mc, float time, float tickDelta) {
        RemoteModel.State st = STATE;
        AbstractDroneEntity drone = PilotClient.getDrone();
        boolean piloting = PilotClient.isActive();
        st.time = time;
        // Lit while piloting, during the power press, and while the drone list is open.
        st.powered = piloting || !RemoteAnimator.powerPressDone() || mc.gui.screen() instanceof DroneSelectScreen;
        st.linked = drone != null;
        st.targetAll = drone != null && drone.targetsPassives();
        // -1 marks no reading, when no drone is linked or it has no battery.
        st.display = drone != null && drone.hasBattery() ? DroneBattery.percent(drone.getCharge()) : -1;
        // Below 15% the screen blinks, the same threshold as the pilot HUD's warning.
        st.displayWarn = drone != null && drone.hasBattery() && drone.getChargeFraction() < 0.15f;
        // -1 while not piloting, so no button is highlighted.
        st.highlighted = piloting ? PilotClient.getSelectedButton() : -1;
        st.pressed = RemoteAnimator.pressedButton();
        // 0 whenever no press is running.
        st.pressDepth = RemoteAnimator.pressDepth(tickDelta);

        // Mode 2 sticks: left is climb and turn, right is forward and strafe. Idle sticks centre.
        st.leftX = piloting ? PilotClient.getLookRate(tickDelta) : 0f;
        st.leftY = piloting ? PilotClient.getVertical() : 0f;
        st.rightX = piloting ? PilotClient.getStrafe() : 0f;
        st.rightY = piloting ? PilotClient.getForward() : 0f;
    }
}
