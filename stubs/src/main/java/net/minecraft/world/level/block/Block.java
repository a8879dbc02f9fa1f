// Stand-in for Minecraft's block type: an id and its map colour.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

public class Block {
    private final String id;
    private final MapColor mapColor;
    private final BlockState defaultState;

    public Block(String id, MapColor mapColor) {
        this(id, mapColor, "");
    }

    /** properties: the default state's property list as its text shows it, such as "[waterlogged=false]". */
    public Block(String id, MapColor mapColor, String properties) {
        this.id = id;
        this.mapColor = mapColor;
        this.defaultState = new BlockState(this, properties);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public MapColor defaultMapColor() {
        return mapColor;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
