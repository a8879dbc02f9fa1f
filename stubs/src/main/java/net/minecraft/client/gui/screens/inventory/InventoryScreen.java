// Stand-in for Minecraft's player inventory screen (with its crafting grid); the inventory key closes it again.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class InventoryScreen extends Screen {
    private static final int KEY_E = 69;

    private final Player player;

    public InventoryScreen(Player player) {
        super(Component.literal("Crafting"));
        this.player = player;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == KEY_E) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
