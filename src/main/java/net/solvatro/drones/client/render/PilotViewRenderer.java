/*
 * Level-render hook that asks PilotClient for the piloted drone, gives up unless every viewing
 * condition holds, and for a gun drone passes the pose stack, collector, main camera and partial
 * tick to GunDroneRenderer.renderPilotView.
 */
package net.solvatro.drones.client.render;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.solvatro.drones.client.pilot.PilotClient;
import net.solvatro.drones.drone.AbstractDroneEntity;
import net.solvatro.drones.gun.GunDroneEntity;

/**
 * Draws the piloted gun drone's first-person view while the camera is on the drone, in first
 * person and without free look.
 */
public final class PilotViewRenderer {
    private PilotViewRenderer() {}

    public static void render(LevelRenderContext ctx) {
        Minecraft mc = Minecraft.getInstance();
        AbstractDroneEntity drone = PilotClient.getDrone();
        SubmitNodeCollector collector = ctx.submitNodeCollector();
        // Free look counts as active whenever freeLookAngles() returns non-null, and then the view
        // is skipped.
        if (drone == null || collector == null
                || mc.getCameraEntity() != drone || !mc.options.getCameraType().isFirstPerson()
                || PilotClient.freeLookAngles() != null) {
            return;
        }
        // Drones of any other type draw no pilot view here.
        if (drone instanceof GunDroneEntity gun) {
            GunDroneRenderer.renderPilotView(gun, ctx.poseStack(), collector, mc.gameRenderer.mainCamera(),
                    mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
        }
    }
}
