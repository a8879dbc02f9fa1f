// Stand-in for Minecraft's client main class: starts the game in the working directory (the game directory).
package net.minecraft.client.main;

import net.minecraft.client.Minecraft;

public class Main {
    /** Options: --width and --height of the window (854x480 unless given). */
    public static void main(String[] args) {
        int width = 854;
        int height = 480;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--width")) width = Integer.parseInt(args[++i]);
            else if (args[i].equals("--height")) height = Integer.parseInt(args[++i]);
        }
        Thread.currentThread().setName("Render thread");
        Minecraft minecraft = new Minecraft(width, height);
        GameConsole.start(minecraft);
        minecraft.run();
        System.exit(0);
    }
}
