package ca.solsatra.dualscreenhud.pc;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;

/**
 * Texture upload helper for the companion hotbar.
 *
 * The hotbar texture storage is allocated once with glTexImage2D; every later
 * upload updates that storage in place with glTexSubImage2D.
 */
public final class PcSafeGl {
    /**
     * Static and never cleared, so only the first upload in the process allocates storage. Later
     * uploads must fit within that first width and height.
     */
    private static boolean hotbarStorageAllocated;
    private static boolean loggedSubImage;

    private PcSafeGl() {
    }

    public static void hotbarUpload(int target, int level, int internalFormat, int width, int height,
            int border, int format, int type, ByteBuffer pixels) {
        if (!hotbarStorageAllocated) {
            GL11.glTexImage2D(target, level, internalFormat, width, height, border, format, type, pixels);
            hotbarStorageAllocated = true;
            return;
        }
        // Later calls always write at offset 0,0 and ignore internalFormat and border.
        GL11.glTexSubImage2D(target, level, 0, 0, width, height, format, type, pixels);
        if (!loggedSubImage) {
            loggedSubImage = true;
            System.out.println("[Dual-screen HUD (PC)] companion-context hotbar texture updates active (glTexSubImage2D; stable shared storage)");
        }
    }
}
