/*
 * Keeps a separate 128x128 ARGB page for the entire-map mode and refills it a slice at a time by
 * sampling world surface colors through a reflectively loaded sampler. Each afterSample call
 * advances a shared scan cursor, writes changed usable colors into the page and sets the map
 * state's dirty flag. displayPixels hands out that page only while its key still matches the
 * state; otherwise it returns the state's own pixels. All state is static, so only one page is
 * tracked at a time.
 */
package ca.solsatra.dualscreenhud.pc;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class PcMapFullPage1165 {

    /**
     * Page shown in full mode; it is rebuilt from a copy of the state's pixels whenever fullKey
     * changes.
     */
    private static volatile int[] fullPixels;
    /**
     * Holds namespace:originX:originZ of the state that fullPixels was built for.
     */
    private static volatile String fullKey = "";
    /**
     * Whether the previous call ran in full mode, so that leaving the mode clears the page only
     * once.
     */
    private static volatile boolean lastMode;
    /**
     * Next cell to sample, in row-major order over 16384 cells, wrapping back to 0.
     */
    private static volatile int scanCursor;
    /**
     * Until this nanoTime deadline, five seconds after a new page, each call samples 1536 cells
     * instead of 384.
     */
    private static volatile long fastUntilNs;
    private static volatile boolean logged;
    private static Field originXField, originZField, argbField, dirtyField, namespaceField;
    private static Method legacySampler;

    private PcMapFullPage1165() {}

    static void afterSample(Object mapState, Object world, int bottomY) {
        if (mapState == null || world == null) return;
        try {
            Class<?> mapClass = mapState.getClass();
            ensure(mapClass, world.getClass().getClassLoader());

            int originX = originXField.getInt(mapState);
            int originZ = originZField.getInt(mapState);
            // Integer.MIN_VALUE marks an unset origin, so nothing is sampled then.
            if (originX == Integer.MIN_VALUE || originZ == Integer.MIN_VALUE) return;

            if (!PcMapModeConfig.showEntireMap()) {
                if (lastMode) {
                    fullPixels = null;
                    fullKey = "";
                    scanCursor = 0;
                    // Marking the state dirty makes the base pixels get drawn again once the page
                    // is dropped.
                    dirtyField.setBoolean(mapState, true);
                }
                lastMode = false;
                return;
            }
            lastMode = true;

            String stateKey = String.valueOf(namespaceField.get(mapState)) + ':' + originX + ':' + originZ;
            int[] base = (int[]) argbField.get(mapState);
            // A new namespace or origin restarts the page from the current base pixels at cursor
            // zero.
            if (!stateKey.equals(fullKey) || fullPixels == null || fullPixels.length != 128 * 128) {
                fullPixels = base.clone();
                fullKey = stateKey;
                scanCursor = 0;
                fastUntilNs = System.nanoTime() + 5_000_000_000L;
                dirtyField.setBoolean(mapState, true);
                if (!logged) {
                    logged = true;
                    System.out.println("[DualScreenHUD] Full locator-map mode active; progressive live 128x128 page refresh enabled");
                }
            }

            int[] full = fullPixels;
            boolean dirty = dirtyField.getBoolean(mapState);
            // At 384 cells per call a full pass takes about 43 calls (16384/384); at 1536 it takes
            // about 11.
            int limit = System.nanoTime() < fastUntilNs ? 1536 : 384;
            int changed = 0;
            for (int step = 0; step < limit; step++) {
                int index = scanCursor++;
                if (scanCursor >= 128 * 128) scanCursor = 0;
                // Example: index 300 gives x = 300 & 127 = 44 and z = 300 >>> 7 = 2.
                final int x = index & 127;
                final int z = index >>> 7;
                try {
                    int color = ((Number) legacySampler.invoke(null, world, originX + x, originZ + z, bottomY)).intValue();
                    // A zero sample leaves the existing pixel in place.
                    if (color == 0) continue;
                    // A color without alpha is made opaque, so 0x00336699 becomes 0xFF336699.
                    if (((color >>> 24) & 0xFF) == 0) color |= 0xFF000000;
                    if (usable(color) && full[index] != color) {
                        full[index] = color;
                        changed = 1;
                    }
                } catch (Throwable ignored) {
                    // Keep whatever has been written so far.
                }
            }
            // An already set dirty flag is kept, and the flag is raised only when some pixel
            // changed.
            dirtyField.setBoolean(mapState, dirty || changed != 0);
        } catch (Throwable t) {
            // Any reflection failure drops the page, so displayPixels falls back to the base
            // pixels.
            fullPixels = null;
            fullKey = "";
        }
    }

    /**
     * Returns the page only while full mode is on and its key matches this state; otherwise it
     * returns the base pixels, or a blank page when they are missing, too short or unreadable.
     */
    static int[] displayPixels(Object mapState) {
        if (mapState == null) return new int[128 * 128];
        try {
            Class<?> mapClass = mapState.getClass();
            ensureFields(mapClass);
            int[] base = (int[]) argbField.get(mapState);
            if (!PcMapModeConfig.showEntireMap()) return valid(base);
            int originX = originXField.getInt(mapState);
            int originZ = originZField.getInt(mapState);
            String stateKey = String.valueOf(namespaceField.get(mapState)) + ':' + originX + ':' + originZ;
            int[] full = fullPixels;
            return full != null && full.length == 128 * 128 && stateKey.equals(fullKey) ? full : valid(base);
        } catch (Throwable ignored) {
            return new int[128 * 128];
        }
    }

    /**
     * A usable color has nonzero alpha and is not pure black in RGB.
     */
    private static boolean usable(int argb) {
        return ((argb >>> 24) & 0xFF) != 0 && (argb & 0x00FFFFFF) != 0;
    }

    private static int[] valid(int[] pixels) {
        return pixels == null || pixels.length < 128 * 128 ? new int[128 * 128] : pixels;
    }

    /**
     * Synchronized so that concurrent first calls resolve fields and sampler once; the sampler
     * class is loaded through the world's class loader.
     */
    private static synchronized void ensure(Class<?> mapClass, ClassLoader classLoader) throws Exception {
        ensureFields(mapClass);
        if (legacySampler == null) {
            Class<?> helper = Class.forName("ca.solsatra.dualscreenhud.core.Legacy1216MapSampler", true, classLoader);
            legacySampler = helper.getMethod("sampleSurfaceColor", Object.class, int.class, int.class, int.class);
            legacySampler.setAccessible(true);
        }
    }

    private static synchronized void ensureFields(Class<?> mapClass) throws Exception {
        if (argbField != null && originXField != null) return;
        originXField = field(mapClass, "originX");
        originZField = field(mapClass, "originZ");
        argbField = field(mapClass, "argb");
        dirtyField = field(mapClass, "dirty");
        namespaceField = field(mapClass, "cacheNamespace");
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
