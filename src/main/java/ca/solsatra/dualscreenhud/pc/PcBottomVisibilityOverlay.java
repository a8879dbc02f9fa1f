/*
 * Caches a reflectively found five-argument rect method from the first graphics object's class and
 * calls it to cover the coordinate strip and the map area when the configs turn them off. The
 * lookup runs once; the method it finds is reused for every later graphics object. If no match is
 * found, the failed flag makes every later call return at once. Any failure while drawing is
 * swallowed.
 */
package ca.solsatra.dualscreenhud.pc;

import ca.solsatra.dualscreenhud.core.DualScreenCoordinateConfig;
import ca.solsatra.dualscreenhud.core.DualScreenMapConfig;

import java.lang.reflect.Method;

/**
 * Paints solid rectangles over the coordinate strip and the minimap area when
 * those elements are disabled, using the graphics object's {@code rect} method.
 */
public final class PcBottomVisibilityOverlay {
    /**
     * Resolved from the class of the first graphics object passed in; volatile so other threads
     * see the cached method.
     */
    private static volatile Method rect;
    private static volatile boolean failed;

    private PcBottomVisibilityOverlay() {}

    public static void apply(Object graphics) {
        if (graphics == null || failed) return;
        try {
            Method m = rect;
            if (m == null) {
                m = findRect(graphics.getClass());
                if (m == null) {
                    failed = true;
                    return;
                }
                // Made accessible because the match may be private or declared on a superclass.
                m.setAccessible(true);
                rect = m;
            }
            if (!DualScreenCoordinateConfig.shouldShowCoordinates()) {
                m.invoke(graphics, 0.0f, 98.0f, 640.0f, 62.0f, 0xFF373737);
            }
            if (!DualScreenMapConfig.shouldShowMap()) {
                m.invoke(graphics, 72.0f, 174.0f, 272.0f, 272.0f, 0xFFA9A7AA);
            }
        } catch (Throwable ignored) {
            // Drawing failures are ignored.
        }
    }

    private static Method findRect(Class<?> type) {
        // Walks from the runtime class up through its superclasses, so inherited and private
        // methods are found; the first method with signature (float, float, float, float, int)
        // returning void and named rect wins.
        for (Class<?> owner = type; owner != null; owner = owner.getSuperclass()) {
            for (Method method : owner.getDeclaredMethods()) {
                Class<?>[] p = method.getParameterTypes();
                if (p.length == 5
                        && p[0] == float.class
                        && p[1] == float.class
                        && p[2] == float.class
                        && p[3] == float.class
                        && p[4] == int.class
                        && method.getReturnType() == void.class
                        && "rect".equals(method.getName())) {
                    return method;
                }
            }
        }
        return null;
    }
}
