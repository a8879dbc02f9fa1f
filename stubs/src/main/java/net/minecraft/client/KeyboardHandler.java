// Stand-in for Minecraft's keyboard handler: the game's response to each key event of its window.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Makes this handler receive the key events of the given window. */
    public void setup(long window) {
        GLFW.glfwSetKeyCallback(window, this::keyPress);
    }

    /**
     * Each event is printed. Events of other windows go no further, nor do releases and repeats.
     * F3 and F11 act anywhere; other keys go to the open screen, or else act in the game: E opens
     * the inventory, Escape the pause menu, 1 to 9 select a hotbar slot.
     */
    public void keyPress(long window, int key, int scancode, int action, int mods) {
        System.out.println("[Game] key " + key + " action " + action);
        if (minecraft.getWindow() == null || window != minecraft.getWindow().getWindow()) return;
        if (action != GLFW.GLFW_PRESS) return;
        if (key == GLFW.GLFW_KEY_F3) {
            minecraft.options.renderDebug = !minecraft.options.renderDebug;
            System.out.println("[Game] debug " + (minecraft.options.renderDebug ? "on" : "off"));
            return;
        }
        if (key == GLFW.GLFW_KEY_F11) {
            minecraft.getWindow().toggleFullScreen();
            System.out.println("[Game] fullscreen " + (minecraft.getWindow().isFullscreen() ? "on" : "off"));
            return;
        }
        Screen screen = minecraft.screen;
        if (screen != null) {
            screen.keyPressed(key, scancode, mods);
            return;
        }
        if (key == GLFW.GLFW_KEY_E && minecraft.player != null) {
            minecraft.setScreen(new InventoryScreen(minecraft.player));
        } else if (key == GLFW.GLFW_KEY_ESCAPE) {
            minecraft.pauseGame();
        } else if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_9 && minecraft.player != null) {
            minecraft.player.getInventory().setSelectedSlot(key - GLFW.GLFW_KEY_1);
        }
    }
}
