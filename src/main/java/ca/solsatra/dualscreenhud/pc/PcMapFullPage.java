/*
 * Keeps a whole-page copy of a 128x128 map view while entire-map mode is on, using a host object's
 * fields and samplePixel method found by reflection. afterSample runs after the host has sampled:
 * a new view key snapshots the live pixels, then each call re-samples a slice of pixels
 * round-robin, keeping usable results in the copy while restoring the live array. displayPixels
 * returns that copy when the mode is on and the key still matches, and the live pixels otherwise.
 * Leaving the mode drops the copy and marks the host dirty.
 */
package ca.solsatra.dualscreenhud.pc;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

final class PcMapFullPage {
    private PcMapFullPage() {
    }

    /**
     * Reflective members of the host class, shared by both entry points.
     */
    private static Field originXField;
    private static Field originZField;
    private static Field argbField;
    private static Field dirtyField;
    private static Field namespaceField;
    private static Method samplePixelMethod;

    /**
     * The accumulated page, the view key it belongs to, and the mode seen on the previous call.
     */
    private static volatile int[] fullPixels;
    private static volatile String fullKey = "";
    private static volatile boolean lastMode;
    /**
     * Next pixel index to re-sample, kept in 0..16383 and wrapping to 0.
     */
    private static volatile int scanCursor;
    /**
     * Until this nanoTime, four times as many pixels are sampled per call.
     */
    private static volatile long fastUntilNs;
    private static volatile int[] surface;
    private static volatile boolean logged;

    static void afterSample(Object stack, Object data) {
        if (stack == null || data == null) return;
        try {
            ensure(stack.getClass());
            int originX = originXField.getInt(stack);
            int originZ = originZField.getInt(stack);
            // Skips all work while either origin is Integer.MIN_VALUE.
            if (originX == Integer.MIN_VALUE || originZ == Integer.MIN_VALUE) return;
            if (!PcMapModeConfig.showEntireMap()) {
                // The page is dropped and the host marked dirty only on the switch from on to off,
                // so the live pixels are shown again.
                if (lastMode) {
                    fullPixels = null;
                    fullKey = "";
                    scanCursor = 0;
                    dirtyField.setBoolean(stack, true);
                }
                lastMode = false;
                return;
            }
            lastMode = true;
            // The key joins namespace and origin, e.g. ns:256:-128; any change restarts the page
            // from a clone of the live array and opens a five-second fast window.
            String viewKey = namespaceField.get(stack) + ":" + originX + ":" + originZ;
            int[] live = (int[]) argbField.get(stack);
            if (!viewKey.equals(fullKey) || fullPixels == null || fullPixels.length != 128 * 128) {
                fullPixels = live.clone();
                fullKey = viewKey;
                scanCursor = 0;
                fastUntilNs = System.nanoTime() + 5_000_000_000L;
                dirtyField.setBoolean(stack, true);
                if (!logged) {
                    logged = true;
                    System.out.println("[DualScreenHUD] Full locator-map mode active; progressive live 128x128 page refresh enabled");
                }
            }
            int[] out = fullPixels;
            if (out == null) return;
            // Starts from the host's current flag, so a call never clears a dirty mark set
            // elsewhere and only adds one when a kept pixel changed.
            boolean anyDirty = dirtyField.getBoolean(stack);
            // At 2048 pixels per call a 16384-pixel sweep takes 8 calls during the fast window,
            // and at 512 afterwards it takes 32.
            int budget = System.nanoTime() < fastUntilNs ? 2048 : 512;
            for (int i = 0; i < budget; ++i) {
                int idx = scanCursor++;
                if (scanCursor >= 128 * 128) scanCursor = 0;
                // Low 7 bits give x and the rest give z, so idx 300 maps to x = 44, z = 2.
                int x = idx & 127;
                int z = idx >>> 7;
                int old = live[idx];
                try {
                    // samplePixel writes into the live array, so its value is read back from there
                    // before the old pixel is put back.
                    samplePixelMethod.invoke(stack, data, originX + x, originZ + z);
                    int fresh = live[idx];
                    // Restore the live pixel; only usable samples are kept in
                    // the full page.
                    live[idx] = old;
                    if (usable(fresh) && out[idx] != fresh) { out[idx] = fresh; anyDirty = true; }
                } catch (Throwable ignored) { live[idx] = old; }
            }
            // Written back once per call; any exception in this method drops the page so the next
            // call rebuilds it from the live pixels.
            dirtyField.setBoolean(stack, anyDirty);
        } catch (Throwable ignored) { fullPixels = null; fullKey = ""; }
    }

    /**
     * After an error this falls back to the live argb array, and to a fresh zero-filled page when
     * even that fails or is too short.
     */
    static int[] displayPixels(Object stack) {
        try {
            if (stack == null) return locatorSurface(null);
            ensure(stack.getClass());
            int[] live = (int[]) argbField.get(stack);
            if (PcMapModeConfig.showEntireMap()) {
                int originX = originXField.getInt(stack);
                int originZ = originZField.getInt(stack);
                String key = namespaceField.get(stack) + ":" + originX + ":" + originZ;
                int[] out = fullPixels;
                if (out != null && key.equals(fullKey)) live = out;
            }
            return locatorSurface(live);
        } catch (Throwable ignored) {
            try { return locatorSurface((int[]) argbField.get(stack)); } catch (Throwable ignored2) {}
            return locatorSurface(null);
        }
    }

    /**
     * A pixel counts only if it has nonzero alpha and non-black colour, so 0xFF000000 and
     * 0x00FFFFFF are both rejected.
     */
    private static boolean usable(int argb) {
        if (((argb >>> 24) & 255) == 0) return false;
        return (argb & 0x00FFFFFF) != 0;
    }

    /**
     * Returns the array itself when it holds at least 128*128 entries; null or shorter input gives
     * a new all-zero page.
     */
    private static int[] locatorSurface(int[] live) {
        if (live != null && live.length >= 128 * 128) return live;
        return new int[128 * 128];
    }

    private static int[] surface() {
        int[] out = surface;
        if (out != null) return out;
        synchronized (PcMapFullPage.class) {
            if (surface != null) return surface;
            int[] px = new int[128 * 128];
            for (int i = 0; i < px.length; ++i) px[i] = 0xFFC9B28D;
            try (InputStream raw = PcMapFullPage.class.getResourceAsStream(
                    "/assets/dual_screen_hud_pc/map_background_checkerboard.png")) {
                BufferedImage bg = raw == null ? null : ImageIO.read(raw);
                if (bg != null) {
                    int w = bg.getWidth(), h = bg.getHeight();
                    for (int y = 0; y < 128; ++y) for (int x = 0; x < 128; ++x) {
                        int sx = Math.min(w - 1, x * w / 128);
                        int sy = Math.min(h - 1, y * h / 128);
                        int a = bg.getRGB(sx, sy);
                        // Fully transparent texels fall back to the default
                        // surface colour.
                        int v = ((a >>> 24) & 255) == 0 ? 0xFFC9B28D : (a | 0xFF000000);
                        px[y * 128 + x] = v;
                    }
                }
            } catch (Throwable ignored) {}
            surface = px;
            System.out.println("[DualScreenHUD] Vanilla locator-map surface active; unloaded pixels no longer render black");
            return px;
        }
    }

    /**
     * Resolves once: after argbField is set, every later call, whatever class it is given, reuses
     * these members.
     */
    private static synchronized void ensure(Class<?> type) throws Exception {
        if (argbField != null) return;
        originXField = field(type, "originX");
        originZField = field(type, "originZ");
        argbField = field(type, "argb");
        dirtyField = field(type, "dirty");
        namespaceField = field(type, "cacheNamespace");
        samplePixelMethod = type.getDeclaredMethod("samplePixel", Object.class, int.class, int.class);
        samplePixelMethod.setAccessible(true);
    }

    /**
     * Looks up a declared field by exact name and makes it accessible; a missing name throws
     * NoSuchFieldException.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
