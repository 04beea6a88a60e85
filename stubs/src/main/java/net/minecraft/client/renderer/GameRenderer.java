// Stand-in for Minecraft's GameRenderer (no pixels here): the camera, the frame's states and the level pass up to the 3D HUD.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.resource.CrossFrameResourcePool;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.OptionsRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.util.LightCoordsUtil;

public class GameRenderer {
    private final CrossFrameResourcePool resourcePool = new CrossFrameResourcePool();
    private final Camera mainCamera = new Camera();
    private final Lighting lighting = new Lighting();
    private final RenderTarget mainRenderTarget = new RenderTarget();
    private final GameRenderState gameRenderState = new GameRenderState();
    private final FirstPersonHandsAndItemsRenderer handsRenderer = new FirstPersonHandsAndItemsRenderer();
    private final CameraRenderState cameraState = new CameraRenderState();
    private final PlayerRenderState playerState = new PlayerRenderState();
    private final FirstPersonHandsAndItemsRenderState handsState = new FirstPersonHandsAndItemsRenderState();
    private final OptionsRenderState optionsState = new OptionsRenderState();
    private SubmitNodeCollector collector = new SubmitNodeCollector();

    public Camera mainCamera() {
        return mainCamera;
    }

    public Lighting lighting() {
        return lighting;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    public GameRenderState gameRenderState() {
        return gameRenderState;
    }

    /** What the last frame's renderers submitted. */
    public SubmitNodeCollector collector() {
        return collector;
    }

    /** The level pass of one frame: a fresh collector and target, the camera and hands extracted, view bob, then the 3D HUD. */
    public void renderLevel() {
        collector = new SubmitNodeCollector();
        mainRenderTarget.postEffects.clear();
        cameraState.orientation.set(mainCamera.rotation());
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            handsState.mainHandItem = player.getMainHandItem();
            handsState.offHandItem = player.getOffhandItem();
            handsState.viewXRot = handsState.xBob = player.getXRot();
            handsState.viewYRot = handsState.yBob = player.getYRot();
        }
        bobHurt(cameraState, new PoseStack());
        render3dHud(cameraState, playerState, optionsState, false);
    }

    void bobHurt(CameraRenderState cameraState, PoseStack poseStack) {
    }

    void render3dHud(CameraRenderState cameraState, PlayerRenderState playerState, OptionsRenderState options,
            boolean hideGui) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        collector.setOwner("FirstPersonHandsAndItemsRenderer");
        handsRenderer.submit(playerState, handsState, mc.getDeltaTracker().getGameTimeDeltaPartialTick(false),
                new PoseStack(), collector, LightCoordsUtil.getLightCoords(mc.level, mc.player.blockPosition()));
    }
}
