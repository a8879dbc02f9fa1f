// Stand-in for Minecraft's block registry: the blocks the stand-in terrain is made of.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

/**
 * Holds just seven blocks, unlike the game's registry, which defines hundreds.
 */
public final class Blocks {
    public static final Block AIR = new Block("minecraft:air", MapColor.NONE);
    public static final Block STONE = new Block("minecraft:stone", MapColor.STONE);
    public static final Block DIRT = new Block("minecraft:dirt", MapColor.DIRT);
    public static final Block GRASS_BLOCK = new Block("minecraft:grass_block", MapColor.GRASS);
    public static final Block SAND = new Block("minecraft:sand", MapColor.SAND);
    public static final Block WATER = new Block("minecraft:water", MapColor.WATER);
    public static final Block OAK_STAIRS = new Block("minecraft:oak_stairs", MapColor.WOOD, "[facing=north,half=bottom,shape=straight,waterlogged=false]");

    private Blocks() {
    }
}
