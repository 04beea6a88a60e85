// Stand-in for Minecraft's GameRenderer (no pixels here): the camera, the frame's states and the level pass up to the 3D HUD.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.resource.CrossFrameResourcePool;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.OptionsRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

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
    private final Frustum frustum = new Frustum();
    private final Map<BlockEntityType<?>, Optional<BlockEntityRenderer<?, ?>>> blockEntityRenderers = new HashMap<>();
    private SubmitNodeCollector collector = new SubmitNodeCollector();

    /** The game picks a post effect for the camera entity's kind; the mod's entities have none. */
    public void checkEntityPostEffect(@Nullable Entity cameraEntity) {
    }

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

    /**
     * The level pass of one frame: a fresh collector and target, the camera and hands extracted, view bob;
     * then the entities and block entities in view, each submitted by its renderer relative to the camera,
     * and the mods' level submits; then the 3D HUD.
     */
    public void renderLevel() {
        collector = new SubmitNodeCollector();
        mainRenderTarget.postEffects.clear();
        cameraState.orientation.set(mainCamera.rotation());
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player != null) {
            handsState.mainHandItem = player.getMainHandItem();
            handsState.offHandItem = player.getOffhandItem();
            handsState.viewXRot = handsState.xBob = player.getXRot();
            handsState.viewYRot = handsState.yBob = player.getYRot();
        }
        PoseStack pose = new PoseStack();
        bobHurt(cameraState, pose);
        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 cam = mainCamera.position();
        for (Entity entity : mc.level.getAllEntities()) {
            if ((entity != mainCamera.entity() || mainCamera.isDetached())
                    && entity.shouldRenderAtSqrDistance(entity.distanceToSqr(cam))) {
                EntityRenderer<?, ?> renderer = mc.getEntityRenderDispatcher().getRenderer(entity);
                if (renderer != null) {
                    submitEntity(renderer, entity, partialTick, cam, pose);
                }
            }
        }
        for (LevelChunk chunk : mc.level.getChunkSource().chunks()) {
            for (BlockEntity be : chunk.getBlockEntities().values()) {
                BlockEntityRenderer<?, ?> renderer = blockEntityRenderers.computeIfAbsent(be.getType(),
                        type -> Optional.ofNullable(BlockEntityRenderers.create(type))).orElse(null);
                if (renderer != null && Vec3.atCenterOf(be.getBlockPos()).distanceTo(cam) < renderer.getViewDistance()) {
                    submitBlockEntity(renderer, be, partialTick, cam, pose);
                }
            }
        }
        // No particles or chunk terrain are submitted in this stub; in Minecraft the level pass
        // draws both as well.
        collector.setOwner("level");
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new LevelRenderContext(pose, collector));
        render3dHud(cameraState, playerState, optionsState, mc.gui.hud.isHidden());
    }

    @SuppressWarnings("unchecked")
    private <E extends Entity, S extends EntityRenderState> void submitEntity(EntityRenderer<E, S> renderer,
            Entity entity, float partialTick, Vec3 cam, PoseStack pose) {
        if (!renderer.shouldRender((E) entity, frustum, cam.x, cam.y, cam.z, partialTick)) {
            return;
        }
        S state = renderer.createRenderState();
        renderer.extractRenderState((E) entity, state, partialTick);
        pose.pushPose();
        // No render offset in this stub; Minecraft's dispatcher also adds the renderer's offset,
        // such as a crouching player's, and submits shadows and fire.
        pose.translate(state.x - cam.x, state.y - cam.y, state.z - cam.z);
        collector.setOwner(owner(renderer));
        renderer.submit(state, pose, collector, cameraState);
        pose.popPose();
    }

    @SuppressWarnings("unchecked")
    private <B extends BlockEntity, S extends BlockEntityRenderState> void submitBlockEntity(
            BlockEntityRenderer<B, S> renderer, BlockEntity be, float partialTick, Vec3 cam, PoseStack pose) {
        S state = renderer.createRenderState();
        // No breaking overlay is passed in this stub; Minecraft hands over the block's crack
        // progress.
        renderer.extractRenderState((B) be, state, partialTick, cam, null);
        BlockPos at = be.getBlockPos();
        pose.pushPose();
        pose.translate(at.getX() - cam.x, at.getY() - cam.y, at.getZ() - cam.z);
        collector.setOwner(owner(renderer));
        renderer.submit(state, pose, collector, cameraState);
        pose.popPose();
    }

    /** The renderer's class name, or its superclass's for an unnamed one. */
    private static String owner(Object renderer) {
        Class<?> c = renderer.getClass();
        return c.isAnonymousClass() ? c.getSuperclass().getSimpleName() : c.getSimpleName();
    }

    /**
     * Does nothing in this stub; Minecraft tilts the view when the camera entity is hurt or dying.
     */
    void bobHurt(CameraRenderState cameraState, PoseStack poseStack) {
    }

    /** The first-person hands and held items, in first person with the HUD shown, whatever the camera rides. */
    void render3dHud(CameraRenderState cameraState, PlayerRenderState playerState, OptionsRenderState options,
            boolean hideGui) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || hideGui || !mc.options.getCameraType().isFirstPerson()) return;
        collector.setOwner("FirstPersonHandsAndItemsRenderer");
        handsRenderer.submit(playerState, handsState, mc.getDeltaTracker().getGameTimeDeltaPartialTick(false),
                new PoseStack(), collector, LightCoordsUtil.getLightCoords(mc.level, mc.player.blockPosition()));
    }
}
