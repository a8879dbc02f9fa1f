// Stand-in for Minecraft's options: the few settings the stand-in game acts on.
package net.minecraft.client;

public class Options {
    /** When the game window loses focus with no screen open, the pause menu opens. */
    public boolean pauseOnLostFocus = true;
    /** The debug overlay (F3). */
    public boolean renderDebug;
    /** Frames per second at most. */
    public int framerateLimit = 60;
}
