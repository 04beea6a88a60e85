package net.solvatro.drones.client.pilot;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.solvatro.drones.DronesMod;
import net.solvatro.drones.client.slaughterbot.FeedNightVision;
import net.solvatro.drones.drone.AbstractDroneEntity;
import net.solvatro.drones.registry.ModSounds;

import org.lwjgl.glfw.GLFW;

/**
 * Night vision for the remote camera: a post effect toggled by a key while piloting a drone.
 */
public final class NightVision {

    public static final KeyMapping.Category CATEGORY = KeyMapping.Category
            .register(Identifier.fromNamespaceAndPath("drones", "drones"));
    public static final KeyMapping KEY = new KeyMapping("key.drones.night_vision", InputConstants.Type.KEYBOARD,
            GLFW.GLFW_KEY_N, CATEGORY);

    private static final Identifier EFFECT = Identifier.fromNamespaceAndPath("drones", "night_vision");

    private static boolean on;      // the player's preference; carries across drones
    /**
     * Previous darkness result, read by isDark for its hysteresis.
     */
    private static boolean dark;
    private static boolean effectFailed;

    private NightVision() {}

    public static void register() {
        KeyMappingHelper.registerKeyMapping(KEY);
    }

    public static boolean isShowing() {
        // The preference alone shows nothing; it applies only while piloting with a drone as the
        // camera.
        return on && PilotClient.isActive()
                && Minecraft.getInstance().getCameraEntity() instanceof AbstractDroneEntity;
    }

    /** True while the drone view has night vision on, or the Slaughterbot feed has it on. */
    public static boolean applies() {
        return isShowing() || FeedNightVision.isOn();
    }

    /** Whether to hint at night vision: it is dark at the camera and night vision is off. */
    public static boolean suggest() {
        return !on && dark;
    }

    public static void tick(Minecraft mc) {
        boolean throughDrone = PilotClient.isActive() && mc.getCameraEntity() instanceof AbstractDroneEntity;
        // All queued presses are drained every tick. Presses made outside a drone view are
        // discarded rather than toggling later.
        while (KEY.consumeClick()) {
            if (throughDrone) {
                on = !on;
                mc.getSoundManager().play(SimpleSoundInstance.forUI(
                        ModSounds.REMOTE_CLICK, on ? 1.35F : 0.9F, 0.7F));
            }
        }
        // Always false outside a drone view, so suggest never hints there.
        dark = throughDrone && isDark(mc, mc.getCameraEntity());
    }

    /**
     * The light at the camera: block light, or sky light scaled by how bright the day is,
     * whichever is higher.
     */
    private static boolean isDark(Minecraft mc, Entity camera) {
        // With no level loaded, the camera counts as not dark.
        if (mc.level == null) return false;
        BlockPos p = BlockPos.containing(camera.getEyePosition());
        // Maps the sky light factor from 0.2..1 onto 0..1.
        float skyFactor = mc.gameRenderer.mainCamera().attributeProbe()
                .getValue(EnvironmentAttributes.SKY_LIGHT_FACTOR, 1.0F);
        float day = (skyFactor - 0.2F) / 0.8F;
        // A sky factor of 0.6 gives day 0.5, so sky light 14 counts as 7. Factors below 0.2 go
        // negative, but block light keeps the result at 0 or more.
        int light = Math.max(mc.level.getBrightness(LightLayer.BLOCK, p),
                Math.round(mc.level.getBrightness(LightLayer.SKY, p) * day));
        // Hysteresis: becomes dark at 5 or below, stays dark until the light is above 7.
        return dark ? light <= 7 : light <= 5;
    }

    /** Applies the post effect; after a failure it stays off rather than failing every frame. */
    public static void renderEffect(GraphicsResourceAllocator resources) {
        if (!applies() || effectFailed) return;
        Minecraft mc = Minecraft.getInstance();
        try {
            PostChain effect = mc.getShaderManager().getPostChain(EFFECT, LevelTargetBundle.MAIN_TARGETS);
            // A missing chain is thrown so it takes the same log-once failure path.
            if (effect == null) throw new IllegalStateException("no post effect " + EFFECT);
            effect.process(mc.gameRenderer.mainRenderTarget(), resources);
        } catch (Exception e) {
            DronesMod.LOGGER.warn("Drone night vision shader failed to load; brightness only", e);
            // Nothing here clears this, so once set the effect stays off.
            effectFailed = true;
        }
    }
}
