// Stand-in for Minecraft's GUI item atlas: a GL texture with one 16x16 cell per item the GUI has drawn, painted on first use.
package net.minecraft.client.gui.render;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.world.item.Item;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Cells are filled row by row from texel (0, 0). GL's rows run upwards, so a cell's first row is
 * the bottom of its icon. A full atlas is emptied and filled again. Made and used on the game
 * thread, with the game's GL context current.
 */
public final class GuiItemAtlas {
    private static final int SIZE = 256;
    private static final int CELL = 16;
    private static final int CELLS = (SIZE / CELL) * (SIZE / CELL);

    private final GpuTextureView textureView;
    private final int framebuffer;
    private final Map<Item, SlotView> slots = new HashMap<>();

    public GuiItemAtlas() {
        int texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, SIZE, SIZE, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        textureView = new GpuTextureView(new GlTexture(texture, SIZE, SIZE));
        framebuffer = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    /** A framebuffer with the atlas texture as its colour attachment, to copy cells from. */
    public int framebuffer() {
        return framebuffer;
    }

    /** The item's cell, painted now if the item has none yet. */
    public SlotView slotFor(Item item) {
        SlotView slot = slots.get(item);
        if (slot != null) return slot;
        if (slots.size() == CELLS) slots.clear();
        int index = slots.size();
        int x = index % (SIZE / CELL) * CELL;
        int y = index / (SIZE / CELL) * CELL;
        paint(item, x, y);
        slot = new SlotView(textureView, (float) x / SIZE, (float) (x + CELL) / SIZE, (float) y / SIZE, (float) (y + CELL) / SIZE);
        slots.put(item, slot);
        return slot;
    }

    /**
     * The item's icon: a square in a colour of its own, picked from the item's id, with a dark
     * outline. Each new cell is announced as "[Game] atlas <item> #rrggbb".
     */
    private void paint(Item item, int x, int y) {
        int rgb = Color.HSBtoRGB(Math.floorMod(item.toString().hashCode(), 360) / 360f, 0.75f, 0.95f) & 0xFFFFFF;
        int outline = (rgb >> 1) & 0x7F7F7F;
        ByteBuffer pixels = BufferUtils.createByteBuffer(CELL * CELL * 4);
        for (int row = 0; row < CELL; row++) {
            for (int column = 0; column < CELL; column++) {
                boolean edge = row == 0 || column == 0 || row == CELL - 1 || column == CELL - 1;
                int colour = edge ? outline : rgb;
                pixels.put((byte) (colour >> 16)).put((byte) (colour >> 8)).put((byte) colour).put((byte) 0xFF);
            }
        }
        pixels.flip();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureView.texture().glId());
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, x, y, CELL, CELL, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        System.out.println("[Game] atlas " + item + " #" + String.format("%06x", rgb));
    }

    /** Where an item's cell is: the atlas texture and the cell's corners in texture coordinates. */
    public record SlotView(GpuTextureView textureView, float u0, float u1, float v0, float v1) {
    }
}
