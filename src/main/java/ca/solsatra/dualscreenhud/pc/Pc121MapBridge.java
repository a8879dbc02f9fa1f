/*
 * Reads and writes a map-state object through its fields originX, originZ, argb, dirty and four
 * sampler fields. These are resolved per runtime class and cached in volatile statics. markReady
 * stores the SENTINEL method in all four sampler fields. samplePixel maps a world position to one
 * cell of a 128 by 128 int array, gets a colour from Legacy1216MapSampler, and writes it back with
 * dirty set. Both methods call prepare first.
 */
package ca.solsatra.dualscreenhud.pc;

import ca.solsatra.dualscreenhud.core.Legacy1216MapSampler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Direct-field map state bridge: binds the map's fields via
 * Field.setAccessible(true) and samples pixels through Legacy1216MapSampler.
 */
public final class Pc121MapBridge {
    private static volatile Class<?> mapClass;
    private static volatile Field originX, originZ, argb, dirty;
    private static volatile Field getHeight, getBlockState, getMapColor, calcColor;
    /**
     * The Method object for dummy, resolved once when the class loads.
     */
    private static final Method SENTINEL;
    private static volatile boolean logged;

    static {
        // If dummy cannot be found, class initialization fails and the class cannot be used.
        try { SENTINEL = Pc121MapBridge.class.getDeclaredMethod("dummy"); }
        catch (Exception except) { throw new ExceptionInInitializerError(except); }
    }

    private Pc121MapBridge() {}

    /** Sentinel method stored into the map's sampler fields. */
    public static void dummy() {}

    /** Marks the map ready for sampling by storing the sentinel in its sampler fields. */
    public static void markReady(Object state) throws Exception {
        prepare(state);
        getHeight.set(state, SENTINEL); getBlockState.set(state, SENTINEL);
        getMapColor.set(state, SENTINEL); calcColor.set(state, SENTINEL);
    }

    /** Samples one persistent map pixel through Legacy1216MapSampler.sampleSurfaceColor.
     *  A zero or unchanged result leaves the pixel untouched. */
    public static void samplePixel(Object state, Object world, int worldX, int worldZ) throws Exception {
        if (state == null || world == null) return;
        prepare(state);
        int ox = originX.getInt(state), oz = originZ.getInt(state);
        int pixelX = worldX - ox, pixelZ = worldZ - oz;
        // Positions outside the 128-wide grid are ignored. With origin (-64, 0), world (10, 5)
        // gives pixel (74, 5).
        if (pixelX < 0 || pixelX >= 128 || pixelZ < 0 || pixelZ >= 128) return;
        int[] pixels = (int[]) argb.get(state);
        // Row-major indexing: pixel (74, 5) gives index 5 * 128 + 74 = 714.
        int index = pixelZ * 128 + pixelX, original = pixels[index];
        int sampled = Legacy1216MapSampler.sampleSurfaceColor(world, worldX, worldZ, original);
        // A sampled value of zero counts as no result. The pixel and dirty flag change only when a
        // new non-zero colour arrives.
        if (sampled == 0 || sampled == original) return;
        pixels[index] = sampled;
        dirty.setBoolean(state, true);
        if (!logged) {
            logged = true;
            System.out.println("[DualScreenHUD] PC 1.21.x persistent map using Legacy1216MapSampler");
        }
    }

    /**
     * Resolves fields again only when the state's class differs from the cached one. mapClass is
     * written last, so a throw partway leaves it unchanged and the next call retries.
     */
    private static synchronized void prepare(Object state) throws Exception {
        Class<?> cls = state.getClass();
        if (cls == mapClass) return;
        originX = field(cls, "originX"); originZ = field(cls, "originZ");
        argb = field(cls, "argb"); dirty = field(cls, "dirty");
        getHeight = field(cls, "getHeight"); getBlockState = field(cls, "getBlockState");
        getMapColor = field(cls, "getMapColor"); calcColor = field(cls, "calcColor");
        mapClass = cls;
    }

    private static Field field(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name); field.setAccessible(true); return field;
    }
}
