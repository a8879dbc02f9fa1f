package ca.solsatra.dualscreenhud.pc;

import java.lang.reflect.Field;

/**
 * Decides whether a map texture should be uploaded: always when it is dirty,
 * and for a limited number of frames after the map object or its origin changes.
 */
final class PcMapStartupRefresh {
    private static Field dirtyField;
    private static Field originXField;
    private static Field originZField;

    private static Object lastMap;
    private static int lastOriginX = Integer.MIN_VALUE;
    private static int lastOriginZ = Integer.MIN_VALUE;
    private static int forceFrames;

    private PcMapStartupRefresh() {
    }

    /**
     * A null map is never uploaded. Any reflection failure uploads anyway rather than leave a
     * stale texture.
     */
    static boolean shouldUpload(Object map) {
        if (map == null) return false;
        try {
            ensure(map.getClass());
            boolean dirty = dirtyField.getBoolean(map);
            int originX = originXField.getInt(map);
            int originZ = originZField.getInt(map);

            // The map is compared by identity. Any change restarts the forced-frame count, even
            // partway through a previous one.
            if (map != lastMap || originX != lastOriginX || originZ != lastOriginZ) {
                lastMap = map;
                lastOriginX = originX;
                lastOriginZ = originZ;
                // Keep uploading for a short while after a new map or origin;
                // fewer frames while the origin is still unset.
                forceFrames = originX == Integer.MIN_VALUE || originZ == Integer.MIN_VALUE ? 6 : 45;
            }

            // A dirty map uploads without using up a forced frame.
            if (dirty) return true;
            if (forceFrames <= 0) return false;
            forceFrames--;
            return true;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Fields are looked up once from the first map's class and then reused for every later map.
     */
    private static synchronized void ensure(Class<?> type) throws Exception {
        if (dirtyField != null) return;
        dirtyField = type.getDeclaredField("dirty");
        originXField = type.getDeclaredField("originX");
        originZField = type.getDeclaredField("originZ");
        dirtyField.setAccessible(true);
        originXField.setAccessible(true);
        originZField.setAccessible(true);
    }
}
