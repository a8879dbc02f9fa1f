// Stand-in for Minecraft's client-side world: a small generated terrain of stone, dirt, grass, sand and water, and a deck of oak stairs.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The terrain is a pure function of the column: its surface height comes from two octaves of
 * value noise around y 62. Below sea level (62) the surface is sand under water, up to 63 it is a
 * sand beach, up to 71 grass over three blocks of dirt, and from 72 bare stone. Stone fills
 * everything below, down to the bottom of the world at y -64. A flat deck of oak stairs stands at
 * y 80, above the highest ground, over x and z 40 to 55.
 */
public class ClientLevel implements BlockGetter {
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 320;
    private static final int SEA_LEVEL = 62;
    private static final int DECK_Y = 80;

    private final ResourceKey<ClientLevel> dimension = ResourceKey.create("minecraft:dimension", "minecraft:overworld");

    public ResourceKey<ClientLevel> dimension() {
        return dimension;
    }

    /**
     * For WORLD_SURFACE: one above the highest block that is not air, so a water column gives
     * SEA_LEVEL + 1.
     */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return (onDeck(x, z) ? DECK_Y : Math.max(surface(x, z), SEA_LEVEL)) + 1;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (y < MIN_Y || y >= MAX_Y) return Blocks.AIR.defaultBlockState();
        if (y == DECK_Y && onDeck(pos.getX(), pos.getZ())) return Blocks.OAK_STAIRS.defaultBlockState();
        int top = surface(pos.getX(), pos.getZ());
        if (y > top) {
            return y <= SEA_LEVEL ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
        }
        if (top < SEA_LEVEL + 2) {
            // Sea floor and beach: sand three blocks deep.
            return y > top - 3 ? Blocks.SAND.defaultBlockState() : Blocks.STONE.defaultBlockState();
        }
        if (top < 72) {
            if (y == top) return Blocks.GRASS_BLOCK.defaultBlockState();
            return y > top - 4 ? Blocks.DIRT.defaultBlockState() : Blocks.STONE.defaultBlockState();
        }
        return Blocks.STONE.defaultBlockState();
    }

    private static boolean onDeck(int x, int z) {
        return x >= 40 && x <= 55 && z >= 40 && z <= 55;
    }

    /** The y of the column's highest solid block. */
    private static int surface(int x, int z) {
        double h = 62.0 + 10.0 * noise((x + 60) / 40.0, (z + 42) / 40.0) + 4.0 * noise((x + 60) / 13.0 + 101.0, (z + 42) / 13.0 - 57.0);
        return (int) Math.floor(h);
    }

    /** Value noise in -1..1: random values on an integer lattice, smoothly interpolated. */
    private static double noise(double x, double z) {
        int x0 = (int) Math.floor(x);
        int z0 = (int) Math.floor(z);
        double fx = smooth(x - x0);
        double fz = smooth(z - z0);
        double a = lattice(x0, z0) + (lattice(x0 + 1, z0) - lattice(x0, z0)) * fx;
        double b = lattice(x0, z0 + 1) + (lattice(x0 + 1, z0 + 1) - lattice(x0, z0 + 1)) * fx;
        return a + (b - a) * fz;
    }

    private static double smooth(double t) {
        return t * t * (3.0 - 2.0 * t);
    }

    private static double lattice(int x, int z) {
        long h = x * 0x9E3779B97F4A7C15L + z * 0xC2B2AE3D27D4EB4FL + 0x165667B19E3779F9L;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        return ((h >>> 11) / (double) (1L << 53)) * 2.0 - 1.0;
    }
}
