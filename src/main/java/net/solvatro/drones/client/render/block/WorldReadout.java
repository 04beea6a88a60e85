package net.solvatro.drones.client.render.block;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.solvatro.drones.client.pilot.PilotClient;

import org.jetbrains.annotations.Nullable;

/**
 * World-space hover readouts for machines: a camera-facing plate of text lines with an optional progress bar.
 *
 * Layout: after the camera orientation and scale, content coordinates are pixels with +y down. Lines of
 * height 10 stack downward from {@code top}, and the bar sits at y [1, 6] below them.
 */
public final class WorldReadout {
    private WorldReadout() {}

    /** Where the crosshair hits the block at {@code pos}, or null; always null while piloting a drone. */
    @Nullable
    public static Vec3 lookHit(BlockPos pos) {
        // No readouts are shown while the pilot view is active.
        if (PilotClient.isActive()) {
            return null;
        }
        Minecraft mc = Minecraft.getInstance();
        HitResult hit = mc.hitResult;
        // A miss is also a BlockHitResult, so the type check is needed. A null hitResult fails the
        // instanceof.
        return hit instanceof BlockHitResult bhr && hit.getType() == HitResult.Type.BLOCK
                && bhr.getBlockPos().equals(pos) ? bhr.getLocation() : null;
    }

    /** Draw the lines centred above block coordinates {@code (x, y, z)}, with a bar for {@code fraction} >= 0.
     *  The first line is white, the rest use {@code textColor}; the bar fill uses {@code barColor}. */
    public static void draw(PoseStack pose, SubmitNodeCollector buffers, CameraRenderState camera,
            double x, double y, double z, List<String> lines, int textColor, float fraction, int barColor) {
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        pose.pushPose();
        pose.translate(x, y, z);
        // The plate is turned to face the camera, then y is flipped so text runs downward. At
        // 0.018 blocks per pixel, the 64 px minimum plate is about 1.15 blocks wide.
        pose.rotate(camera.orientation);
        float s = 0.018f; // block units per pixel
        pose.scale(s, -s, s);

        // Full-bright light, so the plate ignores world lighting.
        int light = 0xF000F0;
        // The plate is at least 64 px wide, with 4 px padding on each side of the widest line.
        int width = 64;
        for (String line : lines) {
            width = Math.max(width, font.width(line) + 8);
        }
        int half = width / 2;
        // With 3 lines and a bar, top is -40 and the plate spans -40 to 8. Without a bar it spans
        // -32 to 0.
        int top = -lines.size() * 10 - (fraction >= 0 ? 10 : 2); // y of the first line's top
        // The plate is drawn twice, deepening its translucency.
        for (int pass = 0; pass < 2; pass++) {
            buffers.submitTextBackground(pose, -half, top, half, fraction >= 0 ? 8 : 0, 0xB0060A08,
                    Font.DisplayMode.NORMAL, light);
        }
        if (fraction >= 0) { // dark track, filled in barColor
            int bw = width - 8;
            buffers.submitTextBackground(pose, -half + 4, 1, -half + 4 + bw, 6, 0xFF1A201D,
                    Font.DisplayMode.NORMAL, light);
            // The fraction is clamped to [0, 1]. A 64 px plate has a 56 px track, so 0.5 fills 28.
            int fill = Math.round(bw * Math.max(0f, Math.min(1f, fraction)));
            if (fill > 0) {
                pose.pushPose();
                pose.translate(0, 0, 0.5f); // in front of the track
                buffers.submitTextBackground(pose, -half + 4, 1, -half + 4 + fill, 6, barColor,
                        Font.DisplayMode.NORMAL, light);
                pose.popPose();
            }
        }
        // Text sits in front of both the plate and the bar fill.
        pose.translate(0, 0, 1.0f);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // Line 0 is the title, drawn in white.
            buffers.submitText(pose, -font.width(line) / 2f, top + 3 + i * 10,
                    FormattedCharSequence.forward(line, Style.EMPTY), false, Font.DisplayMode.NORMAL, light,
                    i == 0 ? 0xFFFFFFFF : textColor, 0, 0);
        }
        pose.popPose();
    }

    /** "M:SS" from a tick count. */
    public static String duration(int ticks) {
        // Negative counts show as 0:00. 1250 ticks is 62 s, shown as "1:02". Minutes are not
        // wrapped into hours.
        int s = Math.max(0, ticks / 20);
        return String.format("%d:%02d", s / 60, s % 60);
    }
}
