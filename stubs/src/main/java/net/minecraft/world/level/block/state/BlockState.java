// Stand-in for Minecraft's block state: a block placed in the world (no properties here).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.MapColor;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return block.defaultMapColor();
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
