// Stand-in for Minecraft's window event handler: what the game does when its window gains or loses focus or changes size.
package com.mojang.blaze3d.platform;

public interface WindowEventHandler {
    void setWindowActive(boolean active);

    void resizeDisplay();
}
