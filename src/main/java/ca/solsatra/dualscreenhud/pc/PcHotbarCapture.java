/*
 * Hides the hotbar strip from the main window while keeping a copy of it, using two calls per
 * frame that share static GL state. beforeGuiExtraction sizes a centered strip at the
 * framebuffer's bottom edge from the GUI scale, copies what is there into backgroundTex and sets
 * armed. afterGameRender acts only when armed: it copies the same strip, which now holds the drawn
 * hotbar, into hotbarTex and blits the saved background back over it. texture, width and height
 * expose the hotbar copy. Game-side values come from static methods on PcNativeMod that are found
 * by reflection.
 */
package ca.solsatra.dualscreenhud.pc;

import java.lang.reflect.Method;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class PcHotbarCapture {
    /**
     * Background copied before the GUI is drawn; used to erase the hotbar strip
     * from the main framebuffer afterwards.
     */
    private static int backgroundTex;

    /** Per-frame copy of the rendered hotbar strip. */
    private static int hotbarTex;
    /**
     * Read framebuffer that wraps backgroundTex as the blit source; it holds no storage of its
     * own.
     */
    private static int backgroundFbo;
    /**
     * Size shared by both textures and set only by ensure; x and y below are the strip's
     * lower-left corner in framebuffer pixels.
     */
    private static int width;
    private static int height;
    private static int x;
    private static int y;
    /**
     * Set by a successful pre-GUI capture and cleared by afterGameRender, so each background
     * capture is restored at most once.
     */
    private static boolean armed;
    /**
     * logged and warned each let their message print once for the life of the process; warned
     * covers failures from both phases.
     */
    private static boolean logged;
    private static boolean warned;

    /**
     * Resolved lazily by resolve and invoked with a null receiver, so each must be static.
     */
    private static Method getMinecraft;
    private static Method findMainWindow;
    private static Method framebufferDim;
    private static Method findGuiScale;

    private PcHotbarCapture() {
    }

    /**
     * Copies the hotbar-sized rectangle of the framebuffer before the GUI is
     * drawn, so it can later serve as a clean background for that rectangle.
     */
    public static void beforeGuiExtraction() {
        // Every early exit clears armed, so afterGameRender only acts on a capture taken in the
        // same cycle.
        if (!PcHudConfig.shouldHideTopHud()) {
            armed = false;
            return;
        }
        try {
            Object mc = minecraft();
            if (mc == null) {
                armed = false;
                return;
            }
            long window = mainWindow(mc);
            // 0 is also what mainWindow returns when the lookup yields no number.
            if (window == 0L) {
                armed = false;
                return;
            }
            int fbWidth = fbDim(window, true);
            int fbHeight = fbDim(window, false);
            if (fbWidth <= 0 || fbHeight <= 0) {
                armed = false;
                return;
            }

            double guiScale = guiScale(mc, fbWidth, fbHeight);
            // Scales up to 0.1 count as unknown and fall back to 1.
            if (guiScale <= 0.1d) {
                guiScale = 1.0d;
            }
            double nearestScale = Math.rint(guiScale);
            // Snaps to the nearest whole scale when within 0.12 of it: 2.9 becomes 3 and 0.95
            // becomes 1. 2.5 stays 2.5, and 0.5 is left alone because rint gives 0.
            if (nearestScale >= 1.0d && Math.abs(guiScale - nearestScale) < 0.12d) {
                guiScale = nearestScale;
            }

            // The strip is 182 by 22 GUI units, so at scale 3 it is 546 by 66 pixels. It is never
            // smaller than 182 by 22 and never larger than the framebuffer.
            int hudWidth = (int) Math.round(182.0d * guiScale);
            int hudHeight = (int) Math.round(22.0d * guiScale);
            hudWidth = Math.max(182, hudWidth);
            hudHeight = Math.max(22, hudHeight);
            hudWidth = Math.min(fbWidth, hudWidth);
            hudHeight = Math.min(fbHeight, hudHeight);

            // Centered horizontally, e.g. (1920 - 546) / 2 = 687; y is 0, the bottom row in OpenGL
            // window coordinates.
            int captureX = Math.max(0, (fbWidth - hudWidth) / 2);
            int captureY = 0;
            // Must run before the copy because it recreates the textures and sets width and height
            // whenever the size changes.
            ensure(hudWidth, hudHeight);
            x = captureX;
            y = captureY;
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, backgroundTex);
            // Copies from the currently bound read framebuffer into the texture's origin, leaving
            // backgroundTex bound to GL_TEXTURE_2D.
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, x, y, width, height);
            armed = true;
        } catch (Throwable t) {
            armed = false;
            warn("pre-GUI background capture failed: " + root(t));
        }
    }

    /**
     * Called after the game frame has been rendered and before the buffer swap.
     * Copies the hotbar rectangle for the companion display, then overwrites
     * that rectangle in the main framebuffer with the captured background.
     */
    public static void afterGameRender() {
        if (!armed || !PcHudConfig.shouldHideTopHud()) {
            return;
        }
        // Cleared before any GL work, so a failure below cannot make later frames retry the same
        // capture.
        armed = false;
        try {
            // 1) Save the rendered hotbar for the companion.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, hotbarTex);
            // Uses the same rectangle and size as the background copy, so the two textures line up
            // pixel for pixel.
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, x, y, width, height);

            // 2) Replace that same rectangle in the current draw framebuffer
            // with the pre-GUI background.
            int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            int previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            // The texture is re-attached on every call because ensure may have replaced it since
            // the last frame.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, backgroundFbo);
            GL30.glFramebufferTexture2D(GL30.GL_READ_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, backgroundTex, 0);
            // The draw target stays the framebuffer that was bound before, so the background lands
            // where the frame was rendered.
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
            // Source and destination are the same size, so nothing is scaled and GL_NEAREST copies
            // pixels exactly.
            GL30.glBlitFramebuffer(0, 0, width, height,
                    x, y, x + width, y + height,
                    GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            // Both bindings go back to their saved values, so later rendering reads and draws
            // where it did before.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
            if (!logged) {
                logged = true;
                System.out.println("[DualScreenHUD] pre-swap hotbar captured for companion and erased from main: "
                        + width + "x" + height + " at " + x + "," + y);
            }
        } catch (Throwable t) {
            warn("post-render hotbar capture/restore failed: " + root(t));
        }
    }

    /**
     * The name is 0 until the first capture, and the content changes only when afterGameRender
     * copies into it.
     */
    public static int texture() {
        return hotbarTex;
    }

    public static int width() {
        return width;
    }

    public static int height() {
        return height;
    }

    /**
     * Reuses the objects when all three exist and the size is unchanged. Otherwise it deletes any
     * that exist and makes new ones, treating 0 as not created.
     */
    private static void ensure(int w, int h) {
        if (hotbarTex != 0 && backgroundTex != 0 && backgroundFbo != 0
                && width == w && height == h) {
            return;
        }
        if (hotbarTex != 0) {
            GL11.glDeleteTextures(hotbarTex);
        }
        if (backgroundTex != 0) {
            GL11.glDeleteTextures(backgroundTex);
        }
        if (backgroundFbo != 0) {
            GL30.glDeleteFramebuffers(backgroundFbo);
        }
        width = w;
        height = h;
        backgroundTex = makeTexture(w, h);
        hotbarTex = makeTexture(w, h);
        backgroundFbo = GL30.glGenFramebuffers();
    }

    /**
     * Allocates uninitialised RGBA8 storage with nearest filtering and leaves the new texture
     * bound to GL_TEXTURE_2D.
     */
    private static int makeTexture(int w, int h) {
        int tex = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
        return tex;
    }

    /**
     * Runs once, taking a non-null getMinecraft as the sign that all four handles are set.
     * setAccessible lets declared methods be called even when they are not public.
     */
    private static void resolve() throws Exception {
        if (getMinecraft != null) {
            return;
        }
        Class<?> owner = Class.forName("ca.solsatra.dualscreenhud.pc.PcNativeMod");
        getMinecraft = owner.getDeclaredMethod("getMinecraft");
        findMainWindow = owner.getDeclaredMethod("findMainWindow", Object.class);
        framebufferDim = owner.getDeclaredMethod("framebufferDim", long.class, boolean.class);
        findGuiScale = owner.getDeclaredMethod("findGuiScale", Object.class, int.class, int.class);
        getMinecraft.setAccessible(true);
        findMainWindow.setAccessible(true);
        framebufferDim.setAccessible(true);
        findGuiScale.setAccessible(true);
    }

    private static Object minecraft() throws Exception {
        resolve();
        return getMinecraft.invoke(null);
    }

    /**
     * Any non-Number result, including null, becomes 0, which the caller treats as no window.
     */
    private static long mainWindow(Object mc) throws Exception {
        resolve();
        Object value = findMainWindow.invoke(null, mc);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    /**
     * Does not call resolve itself, so it depends on minecraft or mainWindow having resolved the
     * handles first; a non-Number result becomes 0.
     */
    private static int fbDim(long window, boolean width) throws Exception {
        Object value = framebufferDim.invoke(null, window, width);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /**
     * Any failure or non-Number result yields 1.0, so a missing scale never aborts the capture.
     */
    private static double guiScale(Object minecraft, int fbWidth, int fbHeight) {
        try {
            Object value = findGuiScale.invoke(null, minecraft, fbWidth, fbHeight);
            return value instanceof Number ? ((Number) value).doubleValue() : 1.0d;
        } catch (Throwable ignored) {
            return 1.0d;
        }
    }

    /**
     * Only the first warning is printed; later failures are silent.
     */
    private static void warn(String message) {
        if (warned) {
            return;
        }
        warned = true;
        System.out.println("[DualScreenHUD] " + message);
    }

    /**
     * Follows the cause chain to its deepest exception, stopping if one names itself as its cause.
     * The result is formatted as the simple class name plus any message.
     */
    private static String root(Throwable t) {
        Throwable current = t;
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return current.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }
}
