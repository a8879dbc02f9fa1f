/*
 * Runs a settings overlay for the bottom companion window, reached entirely through reflection on
 * an opaque target object whose fields and methods are looked up by name. handleClick converts a
 * window click to logical coordinates with the target's own mapping, then hit-tests fixed
 * rectangles in a 640x480 logical space. It opens the overlay, toggles the target's
 * bottomFullscreen and bottomAspect43 fields, and saves them to a properties file. drawConfig
 * paints the overlay only after a click has set configOpen in the per-target State, so the two
 * calls share that flag.
 */
package ca.solsatra.dualscreenhud.pc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

/** Companion HUD settings page. */
public final class PcBottomSettingsPage {
    private PcBottomSettingsPage() {}

    private static final long FOCUS_HOLD_NS = 750_000_000L;
    private static final int GLFW_FOCUSED = 0x00020001;
    private static final int GLFW_CURSOR = 0x00033001;
    private static final int GLFW_CURSOR_DISABLED = 0x00034003;
    /**
     * Keys are held weakly, so a target's State is dropped once the target itself is no longer
     * reachable. The synchronized wrapper also makes computeIfAbsent in state() atomic across
     * threads.
     */
    private static final Map<Object, State> STATES =
            Collections.synchronizedMap(new WeakHashMap<Object, State>());

    private static State state(Object target) {
        return STATES.computeIfAbsent(target, ignored -> new State());
    }

    public static void afterBottomInteraction(Object target) {
        PcTouchFocusPatch.arm(target);
    }

    public static void maintainMainInput(Object target) {
        PcTouchFocusPatch.maintain(target);
    }

    /**
     * Returns true when the click was consumed. While the overlay is open, every click is
     * consumed, including misses, so nothing falls through to the page beneath. For example, (200,
     * 220) toggles fullscreen and (600, 50) does nothing but still returns true. Any reflection
     * failure is logged and returns false.
     */
    public static boolean handleClick(Object target, double windowX, double windowY) {
        try {
            int w = windowDim(target, true);
            int h = windowDim(target, false);
            double[] p = (double[]) invoke(target, "logicalPointFromWindow", new Class<?>[]{double.class, double.class, int.class, int.class}, windowX, windowY, w, h);
            // A null mapping means the point has no logical position, so the click is left
            // unhandled.
            if (p == null) return false;
            double x = p[0], y = p[1];
            State st = state(target);
            // While closed, only the settings button on the secondary page opens the overlay, at x
            // 392..583 and y 266..361.
            if (!st.configOpen) {
                if (getBoolean(target, "secondaryPage") && x >= 392 && x < 584 && y >= 266 && y < 362) {
                    st.configOpen = true;
                    log("Built-in HUD settings opened");
                    return true;
                }
                return false;
            }
            if (x >= 120 && x < 520 && y >= 100 && y < 168) {
                invoke(target, "synthesizeKey", new Class<?>[]{int.class}, 300); // GLFW_KEY_F11
                return true;
            }
            if (x >= 120 && x < 520 && y >= 190 && y < 258) {
                boolean next = !getBoolean(target, "bottomFullscreen");
                setBoolean(target, "bottomFullscreen", next);
                // Turning fullscreen on lets the target apply its display policy. Turning it off
                // gives the window its decorations back at 640x480.
                if (next) invoke(target, "applyBottomDisplayPolicy", new Class<?>[0]);
                else restoreWindowedBottom(target);
                // Saved after the display change, so the file records the new value even if the
                // policy call was skipped by an exception.
                persist(target);
                log("Bottom window fullscreen=" + next);
                return true;
            }
            if (x >= 120 && x < 520 && y >= 280 && y < 348) {
                boolean next = !getBoolean(target, "bottomAspect43");
                setBoolean(target, "bottomAspect43", next);
                persist(target);
                log("Bottom content aspect=" + (next ? "4:3" : "full"));
                return true;
            }
            if (x >= 120 && x < 520 && y >= 380 && y < 448) {
                st.configOpen = false;
                persist(target);
                log("Built-in HUD settings closed");
                return true;
            }
            return true;
        } catch (Throwable t) {
            log("settings click failed: " + rootMessage(t));
            return false;
        }
    }

    public static void drawConfig(Object target) {
        State st = state(target);
        if (!st.configOpen) return;
        try {
            // Packs the two flags into an index from 0 to 3, with fullscreen as bit 2 and 4:3 as
            // bit 1. For example, fullscreen on with aspect full gives 2, which loads
            // /dbpc_config_2.png.
            int variant = (getBoolean(target, "bottomFullscreen") ? 2 : 0) | (getBoolean(target, "bottomAspect43") ? 1 : 0);
            // Zero marks an unloaded slot, so each texture loads once. A load that returns 0 is
            // retried on every draw.
            if (st.configTex[variant] == 0) {
                st.configTex[variant] = ((Number) invoke(target, "loadTexture", new Class<?>[]{String.class}, "/dbpc_config_" + variant + ".png")).intValue();
            }
            // A dark fill over the whole logical area comes first, so transparent parts of the
            // texture don't show the page underneath.
            invoke(target, "rect", new Class<?>[]{float.class, float.class, float.class, float.class, int.class}, 0f, 0f, 640f, 480f, 0xFF101114);
            invoke(target, "tex", new Class<?>[]{int.class, float.class, float.class, float.class, float.class, int.class}, st.configTex[variant], 0f, 0f, 640f, 480f, 0xFFFFFFFF);
        } catch (Throwable t) {
            log("settings draw failed: " + rootMessage(t));
        }
    }

    /**
     * Calls the target class's static windowDim with a null receiver, so that method must be
     * static. Like the other helpers, getDeclaredMethod searches only the runtime class and not
     * its superclasses.
     */
    private static int windowDim(Object target, boolean width) throws Exception {
        long window = getLong(target, "companionWindow");
        Method m = target.getClass().getDeclaredMethod("windowDim", long.class, boolean.class);
        m.setAccessible(true);
        return ((Number) m.invoke(null, window, width)).intValue();
    }

    private static void restoreWindowedBottom(Object target) {
        try {
            long window = getLong(target, "companionWindow");
            // A zero handle means no companion window exists, so there is nothing to restore.
            if (window == 0L) return;
            // GLFW is loaded through the target's class loader without initializing it, so the
            // same GLFW the target uses is called.
            Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW", false, target.getClass().getClassLoader());
            Method attr = glfw.getMethod("glfwSetWindowAttrib", long.class, int.class, int.class);
            Method size = glfw.getMethod("glfwSetWindowSize", long.class, int.class, int.class);
            attr.invoke(null, window, 0x00020005, 1); // GLFW_DECORATED, which fullscreen cleared
            size.invoke(null, window, 640, 480);
            invoke(target, "applyWindowsDualWindowPolicy", new Class<?>[0]);
        } catch (Throwable t) {
            log("windowed restore failed: " + rootMessage(t));
        }
    }

    /**
     * Reads the existing file before writing, so keys this class never sets survive the rewrite.
     * bottomMonitor is set to auto only when it is absent. The config directory is relative to the
     * working directory. Failures are only logged.
     */
    private static void persist(Object target) {
        try {
            File dir = new File("config");
            if (!dir.exists()) dir.mkdirs();
            File file = new File(dir, "dual_screen_hud_pc.properties");
            Properties p = new Properties();
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) { p.load(in); }
            }
            p.setProperty("bottomFullscreen", Boolean.toString(getBoolean(target, "bottomFullscreen")));
            // Stored as "4:3" or "fit", not as the boolean the field holds.
            p.setProperty("bottomAspect", getBoolean(target, "bottomAspect43") ? "4:3" : "fit");
            if (!p.containsKey("bottomMonitor")) p.setProperty("bottomMonitor", "auto");
            try (OutputStream out = new FileOutputStream(file)) {
                p.store(out, "DualScreenHUD PC HUD settings. bottomAspect = fit or 4:3; bottomMonitor = auto or zero-based monitor index");
            }
        } catch (Throwable t) {
            log("config save failed: " + rootMessage(t));
        }
    }

    /**
     * Exceptions thrown by the called method arrive wrapped in InvocationTargetException, which
     * rootMessage unwraps for logging.
     */
    private static Object invoke(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = target.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    private static Object invokeStatic(Object classSource, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = classSource.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    private static Field field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static boolean getBoolean(Object target, String name) throws Exception {
        return field(target, name).getBoolean(target);
    }

    private static void setBoolean(Object target, String name, boolean value) throws Exception {
        field(target, name).setBoolean(target, value);
    }

    private static long getLong(Object target, String name) throws Exception {
        return field(target, name).getLong(target);
    }

    /**
     * Per-target state; configTex holds one texture id for each variant index 0..3 computed in
     * drawConfig.
     */
    private static final class State {
        boolean configOpen;
        long focusHoldUntilNs;
        long lastFocusLogNs;
        long lastGrabLogNs;
        int[] configTex = new int[4];
    }

    /**
     * Follows the cause chain to its deepest throwable, stopping if a cause points to itself. For
     * example, an InvocationTargetException wrapping IllegalStateException("x") yields
     * "IllegalStateException: x".
     */
    private static String rootMessage(Throwable t) {
        Throwable c = t;
        while (c.getCause() != null && c.getCause() != c) c = c.getCause();
        String msg = c.getMessage();
        return c.getClass().getSimpleName() + (msg == null ? "" : ": " + msg);
    }
    private static void log(String message) { System.out.println("[DualScreenHUD] " + message); }
}
