// Stand-in for Minecraft's Vec3i (the game is not available here): an integer vector.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public class Vec3i {
    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    protected void setCoords(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double distSqr(Vec3i o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean closerThan(Vec3i o, double distance) {
        return distSqr(o) < distance * distance;
    }

    public int distManhattan(Vec3i o) {
        return Math.abs(x - o.x) + Math.abs(y - o.y) + Math.abs(z - o.z);
    }

    /** Squared distance from this cell's centre to a point. */
    public double distToCenterSqr(Vec3 p) {
        return p.distanceToSqr(x + 0.5, y + 0.5, z + 0.5);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3i v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        // Prints [x, y, z], whereas Minecraft prints the class name with x=, y=, z= fields.
        return "[" + x + ", " + y + ", " + z + "]";
    }
}
