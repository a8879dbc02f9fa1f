// Stand-in for Minecraft's GUI drawing context: fills and sprites drawn at once as plain blocks, items recorded for the GUI renderer.
package net.minecraft.client.gui;

import java.util.Map;
import java.util.Objects;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.state.GuiRenderState;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.opengl.GL11;

/** Coordinates are GUI units, y down, from the window's top left corner. */
public class GuiGraphics {
    private static final int ITEM_SIZE = 16;
    /** Drawn for a sprite the game does not have, as the game does. */
    private static final int MISSING_SPRITE = 0xF800F8;
    /** The GUI sprites, each a plain block in a colour of its own. */
    private static final Map<Identifier, Integer> SPRITES = Map.ofEntries(
            sprite("hud/heart/container", 0x601040),
            sprite("hud/heart/full", 0xFF40C0),
            sprite("hud/heart/half", 0xFF90E0),
            sprite("hud/food_empty", 0x605010),
            sprite("hud/food_full", 0xFFD020),
            sprite("hud/food_half", 0xFFE890),
            sprite("hud/armor_empty", 0x304050),
            sprite("hud/armor_full", 0xA0E0FF),
            sprite("hud/armor_half", 0xD0F0FF),
            sprite("hud/air", 0x40FFD0),
            sprite("hud/air_bursting", 0xB0FFF0));

    private final Window window;
    private final GuiRenderState renderState;

    public GuiGraphics(Minecraft minecraft, GuiRenderState renderState) {
        this.window = minecraft.getWindow();
        this.renderState = renderState;
    }

    private static Map.Entry<Identifier, Integer> sprite(String path, int rgb) {
        return Map.entry(Identifier.withDefaultNamespace(path), rgb);
    }

    public int guiWidth() {
        return window.getGuiScaledWidth();
    }

    public int guiHeight() {
        return window.getGuiScaledHeight();
    }

    /** Fills the rectangle from (x0, y0) to (x1, y1), exclusive, with an RGB colour (alpha is ignored). */
    public void fill(int x0, int y0, int x1, int y1, int color) {
        if (x1 <= x0 || y1 <= y0) return;
        int scale = window.getGuiScale();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(x0 * scale, window.getHeight() - y1 * scale, (x1 - x0) * scale, (y1 - y0) * scale);
        GL11.glClearColor((color >> 16 & 0xFF) / 255f, (color >> 8 & 0xFF) / 255f, (color & 0xFF) / 255f, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    /** Draws the sprite stretched over the rectangle. */
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        Objects.requireNonNull(pipeline, "pipeline");
        fill(x, y, x + width, y + height, SPRITES.getOrDefault(sprite, MISSING_SPRITE));
    }

    /** Records the item for the GUI renderer, which draws it 16 units square; empty stacks draw nothing. */
    public void renderItem(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        renderState.submitItem(new GuiItemRenderState(stack, 1f, x, y, ITEM_SIZE));
    }
}
