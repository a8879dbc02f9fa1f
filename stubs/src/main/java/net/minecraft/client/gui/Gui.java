// Stand-in for Minecraft's in-game HUD: the hotbar and the health, armour, food and air bars, drawn as Fabric API's HUD elements.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Inventory;

/**
 * Laid out as in the game: the 182x22 hotbar at the bottom centre; above its left half the health
 * bar with the armour bar over it, above its right half the food bar with the air bar over it.
 * The bars are plain blocks, 81x9, filled in proportion to what they show.
 */
public class Gui {
    private static final int BAR_WIDTH = 81;
    private static final int BAR_HEIGHT = 9;

    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Draws the HUD elements, as Fabric API has them; nothing without a player. */
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        if (minecraft.player == null) return;
        HudElementRegistry.render(graphics, deltaTracker);
    }

    /** The bar, its nine slots with the selected one framed in white, and the items in them. */
    public void renderHotbar(GuiGraphics graphics) {
        Inventory inventory = minecraft.player.getInventory();
        int left = graphics.guiWidth() / 2 - 91;
        int top = graphics.guiHeight() - 22;
        graphics.fill(left, top, left + 182, top + 22, 0x1E1E1E);
        for (int i = 0; i < 9; i++) {
            int x = left + 1 + i * 20;
            graphics.fill(x, top + 1, x + 20, top + 21, i == inventory.getSelectedSlot() ? 0xF0F0F0 : 0x6B6B6B);
            graphics.fill(x + 1, top + 2, x + 19, top + 20, 0x3A3A3A);
        }
        for (int i = 0; i < 9; i++) graphics.renderItem(inventory.getItem(i), left + 3 + i * 20, top + 3);
    }

    /** Shown while the player wears armour. */
    public void renderArmor(GuiGraphics graphics) {
        int armor = minecraft.player.getArmorValue();
        if (armor > 0) bar(graphics, leftBar(graphics), graphics.guiHeight() - 49, armor / 20f, false, 0xC8C8C8, 0x3A3A3A);
    }

    public void renderHealth(GuiGraphics graphics) {
        LocalPlayer player = minecraft.player;
        bar(graphics, leftBar(graphics), graphics.guiHeight() - 39, player.getHealth() / player.getMaxHealth(), false, 0xD02020, 0x3A0A0A);
    }

    /** Fills from the right, as the game's food bar does. */
    public void renderFood(GuiGraphics graphics) {
        bar(graphics, rightBar(graphics), graphics.guiHeight() - 39, minecraft.player.getFoodData().getFoodLevel() / 20f, true, 0xC08030, 0x3A2A0A);
    }

    /** Shown while the player is short of air. */
    public void renderAir(GuiGraphics graphics) {
        LocalPlayer player = minecraft.player;
        if (player.getAirSupply() < player.getMaxAirSupply()) {
            bar(graphics, rightBar(graphics), graphics.guiHeight() - 49,
                    Math.max(0, player.getAirSupply()) / (float) player.getMaxAirSupply(), true, 0x4080E0, 0x10204A);
        }
    }

    private static int leftBar(GuiGraphics graphics) {
        return graphics.guiWidth() / 2 - 91;
    }

    private static int rightBar(GuiGraphics graphics) {
        return graphics.guiWidth() / 2 + 91 - BAR_WIDTH;
    }

    private static void bar(GuiGraphics graphics, int x, int y, float part, boolean fromRight, int color, int background) {
        int filled = Math.round(BAR_WIDTH * Math.max(0f, Math.min(1f, part)));
        graphics.fill(x, y, x + BAR_WIDTH, y + BAR_HEIGHT, background);
        if (fromRight) graphics.fill(x + BAR_WIDTH - filled, y, x + BAR_WIDTH, y + BAR_HEIGHT, color);
        else graphics.fill(x, y, x + filled, y + BAR_HEIGHT, color);
    }
}
