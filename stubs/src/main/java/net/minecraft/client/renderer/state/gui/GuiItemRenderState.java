// Stand-in for Minecraft's GUI item render state: one item the GUI drew this frame, how opaque, where and how large (GUI units).
package net.minecraft.client.renderer.state.gui;

import net.minecraft.world.item.ItemStack;

public final class GuiItemRenderState {
    private final ItemStack itemStack;
    private final float opacity;
    private final int x;
    private final int y;
    private final int size;

    public GuiItemRenderState(ItemStack itemStack, float opacity, int x, int y, int size) {
        this.itemStack = itemStack;
        this.opacity = opacity;
        this.x = x;
        this.y = y;
        this.size = size;
    }

    public ItemStack itemStack() {
        return itemStack;
    }

    public float opacity() {
        return opacity;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int size() {
        return size;
    }
}
