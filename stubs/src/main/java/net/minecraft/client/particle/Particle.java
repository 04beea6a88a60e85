// Stand-in for Minecraft's Particle (no pixels here): a client-side particle that moves, falls, collides with blocks and ages out.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;

public abstract class Particle {
    protected final ClientLevel level;
    protected final RandomSource random = RandomSource.create();
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float friction = 0.98F;
    private boolean removed;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    public void tick() {
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        xd *= friction;
        yd *= friction;
        zd *= friction;
        if (onGround) {
            xd *= 0.7;
            zd *= 0.7;
        }
    }

    /** Moves axis by axis; with physics, a step into a block's collision shape is dropped. */
    public void move(double dx, double dy, double dz) {
        // A single point is tested in this stub; Minecraft collides the particle's bounding box
        // with nearby block shapes.
        if (hasPhysics) {
            double wantY = dy;
            if (solidAt(x, y + dy, z)) dy = 0;
            if (solidAt(x + dx, y + dy, z)) dx = 0;
            if (solidAt(x + dx, y + dy, z + dz)) dz = 0;
            onGround = wantY < 0 && dy == 0;
        }
        x += dx;
        y += dy;
        z += dz;
    }

    private boolean solidAt(double px, double py, double pz) {
        BlockPos pos = BlockPos.containing(px, py, pz);
        for (AABB box : level.getBlockState(pos).getCollisionShape(level, pos).toAabbs()) {
            if (box.move(pos.getX(), pos.getY(), pos.getZ()).contains(px, py, pz)) {
                return true;
            }
        }
        return false;
    }

    protected int getLightCoords(float partialTick) {
        return LightCoordsUtil.getLightCoords(level, BlockPos.containing(x, y, z));
    }

    public void remove() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }
}
