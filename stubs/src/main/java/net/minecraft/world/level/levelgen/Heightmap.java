// Stand-in for Minecraft's heightmaps: which blocks count when asking for a column's height.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    private Heightmap() {
    }

    public enum Types {
        /** The height is one above the highest block that is not air. */
        WORLD_SURFACE
    }
}
