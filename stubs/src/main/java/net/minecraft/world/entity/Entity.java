// Stand-in for Minecraft's entity: a position and a facing (yaw) in the world, and its air supply.
package net.minecraft.world.entity;

public abstract class Entity {
    private static final int MAX_AIR_SUPPLY = 300;

    // Written on the game thread, read from any thread (the coordinate file is written off it).
    private volatile double x;
    private volatile double y;
    private volatile double z;
    private volatile float yRot;

    private int airSupply = MAX_AIR_SUPPLY;

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Degrees; 0 faces +Z (south), 90 faces -X (west). */
    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    /** Ticks of air left; the stand-in has no water to run it down, so it is set from the console. */
    public int getAirSupply() {
        return airSupply;
    }

    public void setAirSupply(int airSupply) {
        this.airSupply = airSupply;
    }

    public int getMaxAirSupply() {
        return MAX_AIR_SUPPLY;
    }
}
