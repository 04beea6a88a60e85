// Stand-in for Minecraft's Frustum (no view cone here): every box is inside it.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    public boolean isVisible(AABB box) {
        return true;
    }
}
