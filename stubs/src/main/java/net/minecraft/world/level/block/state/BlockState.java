// Stand-in for Minecraft's block state: a block placed in the world, with its properties as text.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.MapColor;

public class BlockState {
    private final Block block;
    private final String properties;

    public BlockState(Block block, String properties) {
        this.block = block;
        this.properties = properties;
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return block.defaultMapColor();
    }

    @Override
    public String toString() {
        return block + properties;
    }
}
