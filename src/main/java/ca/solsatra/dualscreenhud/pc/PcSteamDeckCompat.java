/*
 * Applies Linux-only window and input adjustments for a dual-screen bridge object, reading its
 * fields and calling its methods by reflection, with GLFW also reached by reflection.
 * afterBottomDisplayPolicy moves the companion window into fullscreen on the bottom monitor and
 * records its windowed position and size the first time. beforeRestoreWindowed takes that record
 * back to return the window to windowed mode. beforeFocusRestore releases a held left mouse button
 * in the game's mouse handler. Each public method returns at once off Linux or for a null bridge,
 * and swallows or logs failures instead of throwing.
 */
package ca.solsatra.dualscreenhud.pc;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Steam Deck / SteamOS Linux compatibility.
 */
public final class PcSteamDeckCompat {
    private static final long RELEASE_QUIET_NS = 90_000_000L;
    private static final long RETRY_DELAY_NS = 45_000_000L;
    /**
     * GLFW is called only by reflection, so the values passed to it are kept here as plain ints.
     */
    private static final int GLFW_RELEASE = 0;
    private static final int GLFW_PRESS = 1;
    private static final int GLFW_MOUSE_BUTTON_LEFT = 0;
    private static final int GLFW_FOCUSED = 0x00020001;
    private static final int GLFW_DONT_CARE = -1;

    private static final Map<Object, TouchState> TOUCH = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Windowed geometry per bridge, saved before the first fullscreen switch and removed on
     * restore; weak keys let a discarded bridge drop its entry. Compound steps lock the map
     * itself, the monitor synchronizedMap also uses.
     */
    private static final Map<Object, WindowState> WINDOWS =
        Collections.synchronizedMap(new WeakHashMap<>());

    private PcSteamDeckCompat() {}

    /** Linux only. If GLFW reports the left button held on the companion window,
     * sends Minecraft's mouse handler a left-button release. */
    public static void beforeFocusRestore(Object bridge) {
        if (!isLinux() || bridge == null) return;
        try {
            long window = getLong(bridge, "companionWindow");
            // A zero handle means there is no companion window to check.
            if (window == 0L) return;
            if (glfwGetMouseButton(window, GLFW_MOUSE_BUTTON_LEFT) == GLFW_PRESS) {
                forceMinecraftLeftRelease(bridge);
            }
        } catch (Throwable ignored) {}
    }

    /** Linux only. If the bottom display is set to fullscreen, binds the companion GLFW
     * window to the bottom monitor in fullscreen using that monitor's current video mode. */
    public static void afterBottomDisplayPolicy(Object bridge) {
        if (!isLinux() || bridge == null) return;
        try {
            if (!getBoolean(bridge, "bottomFullscreen")) return;
            long window = getLong(bridge, "companionWindow");
            if (window == 0L) return;

            // The method must be declared on the bridge class; a zero or non-numeric result means
            // no monitor, and the call returns.
            long monitor = invokeLongNoArgs(bridge, "chooseBottomMonitor");
            if (monitor == 0L) return;

            ClassLoader loader = bridge.getClass().getClassLoader();
            Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW", false, loader);
            // The monitor's current video mode supplies size and refresh rate, so no mode change
            // is requested; a null mode or non-positive size aborts.
            Object mode = glfw.getMethod("glfwGetVideoMode", long.class).invoke(null, monitor);
            if (mode == null) return;
            int width = ((Number) mode.getClass().getMethod("width").invoke(mode)).intValue();
            int height = ((Number) mode.getClass().getMethod("height").invoke(mode)).intValue();
            int refresh = ((Number) mode.getClass().getMethod("refreshRate").invoke(mode)).intValue();
            if (width <= 0 || height <= 0) return;

            // Only the first call per bridge records geometry, so later calls while fullscreen
            // never overwrite the windowed size with fullscreen values.
            synchronized (WINDOWS) {
                if (WINDOWS.get(bridge) == null) WINDOWS.put(bridge, captureWindowState(glfw, window));
            }
            long current = ((Number) glfw.getMethod("glfwGetWindowMonitor", long.class).invoke(null, window)).longValue();
            // Already fullscreen on this monitor: only focus goes back to the game window.
            if (current == monitor) {
                focusMinecraftWindow(bridge, glfw);
                return;
            }
            // GLFW ignores the 0,0 position when a monitor is given; width, height and refresh
            // come from the mode read above.
            glfw.getMethod("glfwSetWindowMonitor", long.class, long.class,
                int.class, int.class, int.class, int.class, int.class)
                .invoke(null, window, monitor, 0, 0, width, height, refresh);
            focusMinecraftWindow(bridge, glfw);
            System.out.println("[DualScreenHUD] Linux/SteamOS true fullscreen active: "
                + width + "x" + height + " @ " + refresh + "Hz");
        } catch (Throwable t) {
            System.out.println("[DualScreenHUD] Linux/SteamOS true fullscreen fallback failed: " + rootMessage(t));
        }
    }

    /**
     * Linux only. Returns a fullscreen companion window to windowed mode at the saved geometry, or
     * at 100,100 with 640x480 when none was saved. An already windowed window returns early and
     * keeps any saved record.
     */
    public static void beforeRestoreWindowed(Object bridge) {
        if (!isLinux() || bridge == null) return;
        try {
            long window = getLong(bridge, "companionWindow");
            if (window == 0L) return;
            Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW", false, bridge.getClass().getClassLoader());
            long current = ((Number) glfw.getMethod("glfwGetWindowMonitor", long.class).invoke(null, window)).longValue();
            if (current == 0L) return;
            WindowState state;
            // Removing the record makes the next fullscreen switch capture fresh geometry.
            synchronized (WINDOWS) { state = WINDOWS.remove(bridge); }
            int x = state != null ? state.x : 100;
            int y = state != null ? state.y : 100;
            // A non-positive saved size falls back to 640x480, while the saved position is used as
            // is.
            int w = state != null && state.width > 0 ? state.width : 640;
            int h = state != null && state.height > 0 ? state.height : 480;
            glfw.getMethod("glfwSetWindowMonitor", long.class, long.class,
                int.class, int.class, int.class, int.class, int.class)
                .invoke(null, window, 0L, x, y, w, h, -1);
        } catch (Throwable t) {
            System.out.println("[DualScreenHUD] Linux fullscreen detach failed: " + rootMessage(t));
        }
    }

    private static void focusMinecraftWindow(Object bridge, Class<?> glfw) {
        try {
            long main = getLong(bridge, "mainWindow");
            if (main != 0L) glfw.getMethod("glfwFocusWindow", long.class).invoke(null, main);
        } catch (Throwable ignored) {}
    }

    /**
     * Position and size are queried separately, so a failure in one leaves the other intact and
     * the failed pair at the WindowState defaults. Example: if only the size query throws, the
     * result is the real position with 640x480.
     */
    private static WindowState captureWindowState(Class<?> glfw, long window) {
        WindowState s = new WindowState();
        try {
            // LWJGL's buffer overloads take direct buffers in native byte order; each holds one
            // int.
            IntBuffer x = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
            IntBuffer y = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
            glfw.getMethod("glfwGetWindowPos", long.class, IntBuffer.class, IntBuffer.class)
                .invoke(null, window, x, y);
            s.x = x.get(0);
            s.y = y.get(0);
        } catch (Throwable ignored) {}
        try {
            IntBuffer width = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
            IntBuffer height = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
            glfw.getMethod("glfwGetWindowSize", long.class, IntBuffer.class, IntBuffer.class)
                .invoke(null, window, width, height);
            s.width = width.get(0);
            s.height = height.get(0);
        } catch (Throwable ignored) {}
        return s;
    }

    private static int glfwGetMouseButton(long window, int button) throws Exception {
        Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW", false, PcSteamDeckCompat.class.getClassLoader());
        return ((Number) glfw.getMethod("glfwGetMouseButton", long.class, int.class)
            .invoke(null, window, button)).intValue();
    }

    private static void postponeFocus(Object bridge, long untilNs) throws Exception {
        Field f = field(bridge.getClass(), "focusRestoreAfterNs");
        long current = f.getLong(bridge);
        if (untilNs > current) f.setLong(bridge, untilNs);
    }

    /**
     * Gets the game client from the bridge's static getMinecraft, then the first non-null field
     * whose type or name mentions a mouse handler, then a method taking (long, int, int, int).
     * That method is called as a left-button release on the main window with no modifiers. Any
     * step that finds nothing returns without effect.
     */
    private static void forceMinecraftLeftRelease(Object bridge) {
        try {
            Method getMinecraft = bridge.getClass().getDeclaredMethod("getMinecraft");
            getMinecraft.setAccessible(true);
            Object minecraft = getMinecraft.invoke(null);
            if (minecraft == null) return;
            long main = getLong(bridge, "mainWindow");
            if (main == 0L) return;

            Object mouseHandler = null;
            for (Class<?> c = minecraft.getClass(); c != null && mouseHandler == null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    String t = f.getType().getName().toLowerCase(Locale.ROOT);
                    String n = f.getName().toLowerCase(Locale.ROOT);
                    if (!t.contains("mousehandler") && !n.contains("mousehandler") && !n.equals("mouse")) continue;
                    try {
                        f.setAccessible(true);
                        Object v = f.get(minecraft);
                        if (v != null) { mouseHandler = v; break; }
                    } catch (Throwable ignored) {}
                }
            }
            if (mouseHandler == null) return;

            Method mouseButton = null;
            // Within the first class having any method of this shape, a name containing press or
            // button wins; otherwise the first such method seen is kept, and the outer loop stops
            // at that class.
            for (Class<?> c = mouseHandler.getClass(); c != null && mouseButton == null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    Class<?>[] p = m.getParameterTypes();
                    if (p.length != 4 || p[0] != long.class || p[1] != int.class
                        || p[2] != int.class || p[3] != int.class) continue;
                    String name = m.getName().toLowerCase(Locale.ROOT);
                    if (name.contains("press") || name.contains("button")) {
                        mouseButton = m;
                        break;
                    }
                    if (mouseButton == null) mouseButton = m;
                }
            }
            if (mouseButton == null) return;
            mouseButton.setAccessible(true);
            mouseButton.invoke(mouseHandler, main, GLFW_MOUSE_BUTTON_LEFT, GLFW_RELEASE, 0);
        } catch (Throwable ignored) {}
    }

    /**
     * Like getLong, reads the field anywhere in the bridge's hierarchy and throws when it is
     * absent or of an incompatible type.
     */
    private static boolean getBoolean(Object bridge, String name) throws Exception {
        return field(bridge.getClass(), name).getBoolean(bridge);
    }

    private static long getLong(Object bridge, String name) throws Exception {
        return field(bridge.getClass(), name).getLong(bridge);
    }

    private static long invokeLongNoArgs(Object bridge, String name) throws Exception {
        Method method = bridge.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        Object value = method.invoke(bridge);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    /**
     * Walks up from the class through its superclasses and returns the first declared field with
     * the name, made accessible; throws NoSuchFieldException when no class declares it.
     */
    private static Field field(Class<?> clazz, String name) throws Exception {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {}
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Matches os.name case-insensitively; a missing property reads as not Linux.
     */
    private static boolean isLinux() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux");
    }

    /**
     * Follows the cause chain to its deepest throwable, stopping if one is its own cause. Example:
     * an InvocationTargetException wrapping IllegalStateException("no window") gives
     * "IllegalStateException: no window".
     */
    private static String rootMessage(Throwable t) {
        Throwable c = t;
        while (c.getCause() != null && c.getCause() != c) c = c.getCause();
        String m = c.getMessage();
        return c.getClass().getSimpleName() + (m == null ? "" : ": " + m);
    }

    /**
     * Starts at the fallback geometry, so any failed query in captureWindowState keeps these
     * values.
     */
    private static final class WindowState {
        int x = 100, y = 100, width = 640, height = 480;
    }

    private static final class TouchState {
        boolean sawDown;
        long releaseSinceNs;
        boolean releaseSent;
    }
}
