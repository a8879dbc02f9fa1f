// Stand-in for Minecraft's client: the game the mod runs in (see README).
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;

public class Minecraft {
    private static Minecraft instance;
    public Screen screen;

    public static Minecraft getInstance() {
        return instance;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }
}
