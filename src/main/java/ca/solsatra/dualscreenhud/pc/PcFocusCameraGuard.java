/*
 * Keeps the main window's cursor from drifting while another window holds focus. While the main
 * window is focused, tick records its cursor position through GLFW. Once it loses focus, the mod's
 * pending flag is set and its deadline has passed, tick quarantines touch mouse input in the raw
 * input bridge and moves the cursor back to the recorded spot. needsRestore reports whether the
 * companion window currently holds focus. Every GLFW and mod access goes through reflection, and
 * looked-up methods are cached in static volatile fields.
 */
package ca.solsatra.dualscreenhud.pc;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;

public final class PcFocusCameraGuard {
    private static final int GLFW_FOCUSED = 0x00020001;
    /**
     * lastX and lastY mean something only once haveCursor is true. haveCursor is never cleared, so
     * a restore uses the most recent capture from any earlier focus period.
     */
    private static volatile double lastX;
    private static volatile double lastY;
    private static volatile boolean haveCursor;
    private static volatile Method getAttrib;
    private static volatile Method getCursorPosBuffer;
    private static volatile Method getCursorPosArray;
    private static volatile Method setCursorPos;
    private static volatile Method quarantine;

    private PcFocusCameraGuard() {}

    /**
     * Returns true only when both window handles are non-zero and GLFW reports the companion
     * window as focused.
     */
    public static boolean needsRestore(Object mod) {
        try {
            long main = longField(mod, "mainWindow");
            long sub = longField(mod, "companionWindow");
            // longField maps a missing or non-numeric value to 0, so both of those cases also land
            // here and return false.
            if (main == 0L || sub == 0L) return false;
            return windowAttrib(sub, GLFW_FOCUSED) == 1;
        } catch (Throwable t) {
            // Without the GLFW focus query, a restore is needed whenever
            // the no-activate hook has not been applied.
            try { return !booleanField(mod, "nativeNoActivateApplied"); } catch (Throwable ignored) { return false; }
        }
    }

    /**
     * Focus is checked first, so a capture can only happen while the main window is focused, and a
     * restore only while it is not.
     */
    public static void tick(Object mod) {
        try {
            long main = longField(mod, "mainWindow");
            if (main == 0L) return;
            // Each focused tick refreshes the capture and returns early, so the restore steps
            // below never run in the same tick.
            if (windowAttrib(main, GLFW_FOCUSED) == 1) {
                captureCursor(main);
                return;
            }
            if (!booleanField(mod, "focusRestorePending")) return;
            long after = longField(mod, "focusRestoreAfterNs");
            // The deadline must come from System.nanoTime too. For example, with after = capture
            // time + 50 ms, ticks inside those 50 ms leave the cursor alone.
            if (System.nanoTime() < after) return;
            // focusRestorePending is not cleared here, so the quarantine and restore repeat on
            // every tick while the flag stays set past its deadline.
            quarantineRawMouse();
            if (haveCursor) restoreCursor(main);
        } catch (Throwable ignored) {}
    }

    /**
     * Concurrent first calls may each look the method up, and both store the same method.
     */
    private static int windowAttrib(long window, int attrib) throws Exception {
        Method m = getAttrib;
        if (m == null) {
            m = Class.forName("org.lwjgl.glfw.GLFW").getMethod("glfwGetWindowAttrib", long.class, int.class);
            getAttrib = m;
        }
        return ((Number) m.invoke(null, window, attrib)).intValue();
    }

    private static void captureCursor(long window) throws Exception {
        Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW");
        Method buffers = getCursorPosBuffer;
        Method arrays = getCursorPosArray;
        // The lookup is cached only once a match is found, so if GLFW has neither overload the
        // search repeats on every call and haveCursor keeps its old value.
        if (buffers == null && arrays == null) {
            for (Method m : glfw.getMethods()) {
                if (!"glfwGetCursorPos".equals(m.getName()) || !Modifier.isStatic(m.getModifiers())) continue;
                Class<?>[] p = m.getParameterTypes();
                if (p.length != 3 || p[0] != long.class) continue;
                // The DoubleBuffer overload wins: the loop stops on it, while an array match only
                // records itself and keeps searching.
                if (DoubleBuffer.class.isAssignableFrom(p[1]) && DoubleBuffer.class.isAssignableFrom(p[2])) {
                    buffers = m; getCursorPosBuffer = m; break;
                }
                if (p[1] == double[].class && p[2] == double[].class) {
                    arrays = m; getCursorPosArray = m;
                }
            }
        }
        if (buffers != null) {
            // Each buffer is an 8-byte direct buffer in native byte order, holding exactly one
            // double for the native call to write.
            DoubleBuffer ox = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder()).asDoubleBuffer();
            DoubleBuffer oy = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder()).asDoubleBuffer();
            buffers.invoke(null, window, ox, oy);
            lastX = ox.get(0); lastY = oy.get(0); haveCursor = true; return;
        }
        if (arrays != null) {
            double[] x = new double[1], y = new double[1];
            arrays.invoke(null, window, x, y);
            lastX = x[0]; lastY = y[0]; haveCursor = true;
        }
    }

    private static void restoreCursor(long window) throws Exception {
        Method m = setCursorPos;
        if (m == null) {
            m = Class.forName("org.lwjgl.glfw.GLFW").getMethod("glfwSetCursorPos", long.class, double.class, double.class);
            setCursorPos = m;
        }
        m.invoke(null, window, lastX, lastY);
    }

    private static void quarantineRawMouse() {
        try {
            Method m = quarantine;
            if (m == null) {
                Class<?> c = Class.forName("ca.solsatra.dualscreenhud.pc.PcRawInputBridge");
                m = c.getDeclaredMethod("quarantineTouchMouse");
                m.setAccessible(true);
                quarantine = m;
            }
            m.invoke(null);
        } catch (Throwable ignored) {}
    }

    private static long longField(Object o, String name) throws Exception {
        Object v = field(o.getClass(), name).get(o);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    /**
     * f.get boxes a primitive boolean, so getBoolean is reached only for a null or non-Boolean
     * value, and it then throws IllegalArgumentException.
     */
    private static boolean booleanField(Object o, String name) throws Exception {
        Field f = field(o.getClass(), name);
        Object v = f.get(o);
        return v instanceof Boolean ? (Boolean) v : f.getBoolean(o);
    }

    /**
     * Walks up from the given class, so the nearest declaration wins. It throws once the
     * superclass chain runs out.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Class<?> c = type;
        while (c != null) {
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f; }
            catch (NoSuchFieldException ignored) { c = c.getSuperclass(); }
        }
        throw new NoSuchFieldException(name);
    }
}
