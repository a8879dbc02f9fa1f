// Stand-in for Minecraft's GUI renderer: draws the items the GUI recorded, each as a copy of its item-atlas cell.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.render.state.GuiRenderState;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class GuiRenderer {
    private final Window window;
    private final GuiItemAtlas itemAtlas = new GuiItemAtlas();

    /** Needs the window's GL context current. */
    public GuiRenderer(Window window) {
        this.window = window;
    }

    /** Draws the recorded items in order into the window, then forgets them. */
    public void render(GuiRenderState state) {
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        for (GuiItemRenderState item : state.items()) {
            if (item.opacity() > 0f) submitBlitFromItemAtlas(item, itemAtlas.slotFor(item.itemStack().getItem()));
        }
        state.reset();
    }

    /** Copies the cell, scaled to the item's size at the GUI scale, to the item's place in the window. */
    private void submitBlitFromItemAtlas(GuiItemRenderState item, GuiItemAtlas.SlotView slot) {
        int width = slot.textureView().texture().getWidth();
        int height = slot.textureView().texture().getHeight();
        int scale = window.getGuiScale();
        int left = item.x() * scale;
        int top = window.getHeight() - item.y() * scale;
        int size = item.size() * scale;
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, itemAtlas.framebuffer());
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
        // The cell's first row is the icon's bottom row, and window rows run upwards too.
        GL30.glBlitFramebuffer(Math.round(slot.u0() * width), Math.round(slot.v0() * height),
                Math.round(slot.u1() * width), Math.round(slot.v1() * height),
                left, top - size, left + size, top, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
    }
}
