// Stand-in for Minecraft's LocalPlayer (the game is not available here): the client's own player, moved by the movement keys.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends AbstractClientPlayer {
    private final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
    }

    /**
     * Keys to motion: walking speeds up toward the look direction (less in the air), jump leaves the ground.
     * Until the server has sent the chunk the player stands in, the player waits where it is.
     */
    @Override
    public void aiStep() {
        if (!level().hasChunkAt(blockPosition())) {
            return;
        }
        Options o = minecraft.options;
        boolean input = minecraft.gui.screen() == null;
        float forward = input ? (o.keyUp.isDown() ? 1 : 0) - (o.keyDown.isDown() ? 1 : 0) : 0;
        float strafe = input ? (o.keyLeft.isDown() ? 1 : 0) - (o.keyRight.isDown() ? 1 : 0) : 0;
        setShiftKeyDown(input && o.keyShift.isDown());
        Vec3 v = getDeltaMovement();
        if (input && o.keyJump.isDown() && onGround()) {
            // A fixed jump in this stub; Minecraft scales it by the block's jump factor and Jump
            // Boost.
            v = new Vec3(v.x, 0.42, v.z);
        }
        float len = (float) Math.sqrt(forward * forward + strafe * strafe);
        if (len > 0) {
            // Fixed speeds in this stub; Minecraft uses the movement-speed attribute and the
            // ground's friction.
            float speed = (onGround() ? 0.1F : 0.02F) * (isShiftKeyDown() ? 0.3F : 1.0F) / Math.max(1, len);
            float sin = Mth.sin(getYRot() * Mth.DEG_TO_RAD);
            float cos = Mth.cos(getYRot() * Mth.DEG_TO_RAD);
            v = v.add((strafe * cos - forward * sin) * speed, 0, (forward * cos + strafe * sin) * speed);
        }
        setDeltaMovement(v);
        travel(new Vec3(strafe, 0, forward));
    }
}
