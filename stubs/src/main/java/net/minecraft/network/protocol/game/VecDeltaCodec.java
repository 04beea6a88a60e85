// Stand-in for Minecraft's VecDeltaCodec (the game is not available here): the last position sent for an entity, which updates are relative to.
package net.minecraft.network.protocol.game;

import net.minecraft.world.phys.Vec3;

public class VecDeltaCodec {
    private Vec3 base = Vec3.ZERO;

    public Vec3 getBase() {
        return base;
    }

    public void setBase(Vec3 base) {
        this.base = base;
    }
}
