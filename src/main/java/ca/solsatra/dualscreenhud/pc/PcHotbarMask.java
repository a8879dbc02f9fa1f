/*
 * Masks a strip of the main window with a copy taken earlier, calling every OpenGL function by
 * name through reflection on LWJGL's GL11 and GL30 classes. captureBackground copies the bottom
 * strip of the current viewport into backgroundTex, marks the copy ready and bumps captureSerial.
 * restoreBackground blits that texture back over the same rectangle once per capture, then
 * restores the framebuffer and texture bindings it changed. Both calls do nothing while
 * PcHudConfig says the HUD is not hidden, and the two share their state through static fields.
 */
package ca.solsatra.dualscreenhud.pc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * Captures a strip of the main-window background before the hotbar is drawn, then
 * blits it back over the same rectangle after game rendering, so the main window
 * shows the pre-HUD background there.
 */
public final class PcHotbarMask {
    /**
     * Each constant mirrors the OpenGL enum of the same name, needed because the GL classes are
     * not referenced at compile time.
     */
    private static final int GL_TEXTURE_2D = 0x0DE1;
    private static final int GL_TEXTURE_BINDING_2D = 0x8069;
    private static final int GL_RGBA8 = 0x8058;
    private static final int GL_RGBA = 0x1908;
    private static final int GL_UNSIGNED_BYTE = 0x1401;
    private static final int GL_TEXTURE_MIN_FILTER = 0x2801;
    private static final int GL_TEXTURE_MAG_FILTER = 0x2800;
    private static final int GL_NEAREST = 0x2600;
    private static final int GL_VIEWPORT = 0x0BA2;
    private static final int GL_FRAMEBUFFER = 0x8D40;
    private static final int GL_READ_FRAMEBUFFER = 0x8CA8;
    private static final int GL_DRAW_FRAMEBUFFER = 0x8CA9;
    private static final int GL_READ_FRAMEBUFFER_BINDING = 0x8CAA;
    private static final int GL_DRAW_FRAMEBUFFER_BINDING = 0x8CA6;
    private static final int GL_COLOR_ATTACHMENT0 = 0x8CE0;
    private static final int GL_COLOR_BUFFER_BIT = 0x00004000;

    /**
     * Loaded on first use by ensureGl.
     */
    private static Class<?> GL11;
    private static Class<?> GL30;

    private static int backgroundTex;
    private static int readFbo;
    private static int width;
    private static int height;
    private static int x;
    private static int y;
    /**
     * Set by a successful capture and cleared only by a failed one.
     */
    private static boolean ready;
    private static boolean loggedCapture;
    private static boolean loggedRestore;
    /**
     * captureSerial counts captures and restoredSerial records the last one blitted back; equal
     * values mean the current capture was already restored.
     */
    private static long captureSerial;
    private static long restoredSerial;

    private PcHotbarMask() {
    }

    /** Copies the lower strip of the current viewport before the hotbar is drawn. */
    public static void captureBackground(Object[] nativeArgs) {
        if (!PcHudConfig.shouldHideTopHud()) {
            return;
        }
        try {
            ensureGl();
            int[] viewport = viewport();
            int vw = viewport[2];
            int vh = viewport[3];
            if (vw <= 0 || vh <= 0) {
                return;
            }
            // Takes a quarter of the viewport height, kept within 64 to 192 and then within the
            // viewport: 1080 gives 192, 200 gives 64 and 40 gives 40.
            int regionHeight = Math.min(vh, Math.max(64, Math.min(192, vh / 4)));
            int regionWidth = vw;
            // The viewport origin is its lower-left corner in OpenGL, so the strip covers the
            // bottom of the viewport at full width.
            int regionX = viewport[0];
            int regionY = viewport[1];
            // The caller's texture binding is saved here and put back after the copy.
            int previousTex = glGetInteger(GL_TEXTURE_BINDING_2D);
            // The texture is remade only when missing or resized, while the position is refreshed
            // on every capture either way.
            if (backgroundTex == 0 || width != regionWidth || height != regionHeight) {
                if (backgroundTex != 0) {
                    // A failed delete is ignored so it cannot stop the new texture from being
                    // made.
                    try { invoke(GL11, "glDeleteTextures", new Class<?>[]{int.class}, backgroundTex); } catch (Throwable ignored) { }
                }
                backgroundTex = ((Number) invoke(GL11, "glGenTextures", new Class<?>[]{})).intValue();
                width = regionWidth;
                height = regionHeight;
                x = regionX;
                y = regionY;
                invoke(GL11, "glBindTexture", new Class<?>[]{int.class, int.class}, GL_TEXTURE_2D, backgroundTex);
                invoke(GL11, "glTexParameteri", new Class<?>[]{int.class, int.class, int.class}, GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
                invoke(GL11, "glTexParameteri", new Class<?>[]{int.class, int.class, int.class}, GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
                // A null data buffer allocates storage without uploading pixels.
                invoke(GL11, "glTexImage2D", new Class<?>[]{int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, ByteBuffer.class},
                        GL_TEXTURE_2D, 0, GL_RGBA8, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
            } else {
                x = regionX;
                y = regionY;
                invoke(GL11, "glBindTexture", new Class<?>[]{int.class, int.class}, GL_TEXTURE_2D, backgroundTex);
            }
            // Copies from the current read framebuffer into the bound texture.
            invoke(GL11, "glCopyTexSubImage2D", new Class<?>[]{int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class},
                    GL_TEXTURE_2D, 0, 0, 0, x, y, width, height);
            invoke(GL11, "glBindTexture", new Class<?>[]{int.class, int.class}, GL_TEXTURE_2D, previousTex);
            ready = true;
            captureSerial++;
            if (!loggedCapture) {
                loggedCapture = true;
                System.out.println("[DualScreenHUD] vanilla-hotbar mask captured clean main-window background: " + width + "x" + height);
            }
        } catch (Throwable t) {
            // A failed capture blocks restore until a later capture succeeds.
            ready = false;
            System.out.println("[DualScreenHUD] clean-background capture unavailable: " + shortError(t));
        }
    }

    /** Blits the captured background back once per capture, restoring all bindings afterwards. */
    public static void restoreBackground() {
        if (!PcHudConfig.shouldHideTopHud()) {
            return;
        }
        // Skips when there is no capture or the latest one was already restored, so repeated calls
        // in a frame blit only once.
        if (!ready || restoredSerial == captureSerial) {
            return;
        }
        try {
            ensureGl();
            int previousRead = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
            int previousDraw = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
            int previousTexture = glGetInteger(GL_TEXTURE_BINDING_2D);
            // One read framebuffer is made on first use and kept for later restores.
            if (readFbo == 0) {
                readFbo = ((Number) invoke(GL30, "glGenFramebuffers", new Class<?>[]{})).intValue();
            }
            invoke(GL30, "glBindFramebuffer", new Class<?>[]{int.class, int.class}, GL_READ_FRAMEBUFFER, readFbo);
            // Attached every time because captureBackground may have replaced backgroundTex.
            invoke(GL30, "glFramebufferTexture2D", new Class<?>[]{int.class, int.class, int.class, int.class, int.class}, GL_READ_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, backgroundTex, 0);
            invoke(GL30, "glBindFramebuffer", new Class<?>[]{int.class, int.class}, GL_DRAW_FRAMEBUFFER, previousDraw);
            // Source and destination are the same size, so GL_NEAREST copies pixels without
            // scaling.
            invoke(GL30, "glBlitFramebuffer", new Class<?>[]{int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class},
                    0, 0, width, height, x, y, x + width, y + height, GL_COLOR_BUFFER_BIT, GL_NEAREST);
            invoke(GL30, "glBindFramebuffer", new Class<?>[]{int.class, int.class}, GL_READ_FRAMEBUFFER, previousRead);
            invoke(GL30, "glBindFramebuffer", new Class<?>[]{int.class, int.class}, GL_DRAW_FRAMEBUFFER, previousDraw);
            invoke(GL11, "glBindTexture", new Class<?>[]{int.class, int.class}, GL_TEXTURE_2D, previousTexture);
            // Recorded only after the blit succeeds, so after a failure a later call retries the
            // same capture.
            restoredSerial = captureSerial;
            if (!loggedRestore) {
                loggedRestore = true;
                System.out.println("[DualScreenHUD] real vanilla hotbar copied to bottom and masked from main window");
            }
        } catch (Throwable t) {
            System.out.println("[DualScreenHUD] hotbar mask restore failed: " + shortError(t));
        }
    }

    private static void ensureGl() throws Exception {
        if (GL11 == null) GL11 = Class.forName("org.lwjgl.opengl.GL11");
        if (GL30 == null) GL30 = Class.forName("org.lwjgl.opengl.GL30");
    }

    private static int[] viewport() throws Exception {
        // Direct, native-order buffer for the four viewport integers (x, y, width, height), since
        // LWJGL reads into direct buffers.
        IntBuffer values = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder()).asIntBuffer();
        invoke(GL11, "glGetIntegerv", new Class<?>[]{int.class, IntBuffer.class}, GL_VIEWPORT, values);
        return new int[]{values.get(0), values.get(1), values.get(2), values.get(3)};
    }

    private static int glGetInteger(int name) throws Exception {
        return ((Number) invoke(GL11, "glGetInteger", new Class<?>[]{int.class}, name)).intValue();
    }

    /**
     * Looks up the public method by exact parameter types on every call and invokes it with a null
     * receiver, since the GL functions are static. Exceptions thrown by the target arrive wrapped,
     * and shortError unwraps them through the cause chain.
     */
    private static Object invoke(Class<?> owner, String name, Class<?>[] types, Object... args) throws Exception {
        return owner.getMethod(name, types).invoke(null, args);
    }

    /**
     * Reports the deepest cause as its simple class name, adding the message only when it is
     * non-empty.
     */
    private static String shortError(Throwable t) {
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        String msg = root.getMessage();
        return root.getClass().getSimpleName() + (msg == null || msg.isEmpty() ? "" : ": " + msg);
    }
}
