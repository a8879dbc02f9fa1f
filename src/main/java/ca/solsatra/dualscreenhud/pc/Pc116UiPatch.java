/*
 * Handles clicks on a companion panel and draws its settings screen, working entirely by
 * reflection on the panel object passed in. handleClick converts a window position to the panel's
 * logical coordinates and hit-tests fixed rectangles. A hit either injects a key press into the
 * game's keyboard handler, toggles the panel's bottomFullscreen or bottomAspect43 fields, or opens
 * or closes the settings screen. drawConfig paints that screen while it is open, and persist saves
 * both settings after each toggle. Per-panel state lives in STATES.
 */
package ca.solsatra.dualscreenhud.pc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

final class Pc116UiPatch {
    /**
     * Weak keys let a panel's State be dropped once the panel is unreachable. The wrapper
     * synchronizes each single map call.
     */
    private static final Map<Object, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private Pc116UiPatch() {
    }

    /**
     * Creates the State on first use, so configOpen starts false and every cached texture id
     * starts at 0.
     */
    private static State state(Object panel) {
        State state = STATES.get(panel);
        if (state == null) {
            state = new State();
            STATES.put(panel, state);
        }

        return state;
    }

    /**
     * Returns true when a control of this patch was hit, even if the resulting key injection
     * failed. Returns false when the point misses every control or cannot be converted. While
     * settings are open, every click is consumed.
     */
    static boolean handleClick(Object panel, double windowX, double windowY) {
        try {
            double[] point = logicalPoint(panel, windowX, windowY);
            if (point == null) {
                return false;
            } else {
                double x = point[0];
                double y = point[1];
                State ui = state(panel);
                if (!ui.configOpen) {
                    boolean secondPage = getBoolean(panel, "secondaryPage");
                    // Main page buttons fill the column x 392 to 584. For example, a click at
                    // (400, 300) falls in y 266 to 362 and gives slot 1, which injects key 69 just
                    // as slot 0 does; only slot 2 injects 256. Gaps such as y 258 to 266 hit
                    // nothing.
                    if (!secondPage && x >= 392.0D && x < 584.0D) {
                        int slot = -1;
                        if (y >= 162.0D && y < 258.0D) {
                            slot = 0;
                        } else if (y >= 266.0D && y < 362.0D) {
                            slot = 1;
                        } else if (y >= 370.0D && y < 466.0D) {
                            slot = 2;
                        }

                        if (slot >= 0) {
                            boolean ok = injectMinecraftKey(panel, slot < 2 ? 69 : 256);
                            log(ok ? (slot < 2 ? "1.16.5 craft/inventory button injected E" : "1.16.5 pause/play button injected ESC") : (slot < 2 ? "1.16.5 craft/inventory button injection failed safely" : "1.16.5 pause/play button injection failed safely"));
                            return true;
                        }

                        return false;
                    } else if (!secondPage) {
                        return false;
                    } else if (x >= 392.0D && x < 584.0D && y >= 266.0D && y < 362.0D) {
                        ui.configOpen = true;
                        log("Built-in HUD settings opened");
                        return true;
                    } else if (x >= 392.0D && x < 584.0D && y >= 370.0D && y < 466.0D) {
                        boolean ok = injectMinecraftKey(panel, 292);
                        log(ok ? "1.16.5 FPS/F3 button injected through class_309" : "1.16.5 FPS/F3 button injection failed safely");
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // All settings rows span x 120 to 520. The top row injects key 300 and ignores
                    // whether the injection worked.
                    if (x >= 120.0D && x < 520.0D && y >= 100.0D && y < 168.0D) {
                        injectMinecraftKey(panel, 300);
                        return true;
                    } else if (x >= 120.0D && x < 520.0D && y >= 190.0D && y < 258.0D) {
                        // Turning fullscreen on defers to the panel's applyBottomDisplayPolicy,
                        // and turning it off calls restoreWindowedBottom; either way the new value
                        // is saved.
                        boolean value = !getBoolean(panel, "bottomFullscreen");
                        setBoolean(panel, "bottomFullscreen", value);
                        if (value) {
                            invoke(panel, "applyBottomDisplayPolicy", new Class[0]);
                        } else {
                            restoreWindowedBottom(panel);
                        }

                        persist(panel);
                        log("Bottom window fullscreen=" + value);
                        return true;
                    } else if (x >= 120.0D && x < 520.0D && y >= 280.0D && y < 348.0D) {
                        boolean value = !getBoolean(panel, "bottomAspect43");
                        setBoolean(panel, "bottomAspect43", value);
                        persist(panel);
                        log("Bottom content aspect=" + (value ? "4:3" : "full"));
                        return true;
                    } else {
                        // Only this row closes the screen; other clicks on it are still consumed
                        // by the return below.
                        if (x >= 120.0D && x < 520.0D && y >= 380.0D && y < 448.0D) {
                            ui.configOpen = false;
                            persist(panel);
                            log("Built-in HUD settings closed");
                        }

                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            log("1.16.5 companion UI click patch failed safely: " + rootMessage(e));
            return false;
        }
    }

    /**
     * The image index is (full ? 2 : 0) | (aspect ? 1 : 0), so fullscreen with 4:3 gives 3 and
     * loads /dbpc_config_3.png. Each texture is loaded once and its id cached, with 0 meaning not
     * loaded yet.
     */
    static void drawConfig(Object panel) {
        State ui = state(panel);
        if (ui.configOpen) {
            try {
                boolean full = getBoolean(panel, "bottomFullscreen");
                boolean aspect = getBoolean(panel, "bottomAspect43");
                int index = (full ? 2 : 0) | (aspect ? 1 : 0);
                if (ui.configTex[index] == 0) {
                    Object textureId = invoke(panel, "loadTexture", new Class[]{String.class}, new Object[]{"/dbpc_config_" + index + ".png"});
                    ui.configTex[index] = ((Number)textureId).intValue();
                }

                // A solid rectangle covering 0 to 640 by 0 to 480 is painted first, then the
                // texture over the same area.
                invoke(panel, "rect", new Class[]{Float.TYPE, Float.TYPE, Float.TYPE, Float.TYPE, Integer.TYPE}, new Object[]{0.0F, 0.0F, 640.0F, 480.0F, -15724268});
                invoke(panel, "tex", new Class[]{Integer.TYPE, Float.TYPE, Float.TYPE, Float.TYPE, Float.TYPE, Integer.TYPE}, new Object[]{ui.configTex[index], 0.0F, 0.0F, 640.0F, 480.0F, -1});
            } catch (Throwable e) {
                log("1.16.5 built-in HUD settings draw failed safely: " + rootMessage(e));
            }

        }
    }

    /**
     * The companion window's current size is passed along, so the panel can scale the position. A
     * null result makes handleClick ignore the click.
     */
    private static double[] logicalPoint(Object panel, double windowX, double windowY) throws Exception {
        long window = getLong(panel, "companionWindow");
        int width = windowDim(panel, window, true);
        int height = windowDim(panel, window, false);
        return (double[])invoke(panel, "logicalPointFromWindow", new Class[]{Double.TYPE, Double.TYPE, Integer.TYPE, Integer.TYPE}, new Object[]{windowX, windowY, width, height});
    }

    private static int windowDim(Object panel, long window, boolean width) throws Exception {
        // Invoked with no instance, so the panel class must declare windowDim as static with a
        // (long, boolean) signature.
        Method dim = method(panel.getClass(), "windowDim", new Class[]{Long.TYPE, Boolean.TYPE});
        return ((Number)dim.invoke((Object)null, new Object[]{window, width})).intValue();
    }

    /**
     * Returns false if the client, keyboard object, main window handle or five-argument key method
     * cannot be found, or if any step throws.
     */
    private static boolean injectMinecraftKey(Object panel, int key) {
        try {
            Object minecraft = invokeStatic(panel.getClass(), "getMinecraft", new Class[0]);
            if (minecraft == null) {
                return false;
            } else {
                Object keyboard = findKeyboard116(minecraft);
                if (keyboard == null) {
                    return false;
                } else {
                    long window = getLong(panel, "mainWindow");
                    // A zero handle means it is not known yet, so the panel's static
                    // findMainWindow is asked. A non-numeric answer leaves it at zero, and the
                    // injection is abandoned.
                    if (window == 0L) {
                        Object value = invokeStatic(panel.getClass(), "findMainWindow", new Class[]{Object.class}, new Object[]{minecraft});
                        if (value instanceof Number) {
                            window = ((Number)value).longValue();
                        }
                    }

                    if (window == 0L) {
                        return false;
                    } else {
                        Method keyEvent = findFiveArgKeyMethod(keyboard.getClass());
                        if (keyEvent == null) {
                            return false;
                        } else {
                            keyEvent.setAccessible(true);
                            // Simulated press followed by release: (window, key, scancode, action, modifiers)
                            keyEvent.invoke(keyboard, new Object[]{window, key, 0, 1, 0});
                            keyEvent.invoke(keyboard, new Object[]{window, key, 0, 0, 0});
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            log("1.16.5 key injection failed: " + rootMessage(e));
            return false;
        }
    }

    /**
     * When net.minecraft.class_309 loads, the first pass takes the first non-null instance field
     * whose type is assignable to it. Otherwise the first pass takes a field whose type name
     * contains keyboard. Returns null if neither pass finds a value.
     */
    private static Object findKeyboard116(Object minecraft) throws Exception {
        ClassLoader loader = minecraft.getClass().getClassLoader();
        Class<?> keyboardClass = null;

        try {
            keyboardClass = Class.forName("net.minecraft.class_309", false, loader);
        } catch (Throwable e) {
        }

        Class type;
        Field[] fields;
        int length;
        int index;
        Field field;
        for(type = minecraft.getClass(); type != null; type = type.getSuperclass()) {
            fields = type.getDeclaredFields();
            length = fields.length;

            for(index = 0; index < length; ++index) {
                field = fields[index];
                // An access failure in this pass is not caught here; injectMinecraftKey reports it
                // and returns false.
                if (!Modifier.isStatic(field.getModifiers()) && (keyboardClass == null || keyboardClass.isAssignableFrom(field.getType())) && (keyboardClass != null || field.getType().getName().toLowerCase().indexOf("keyboard") >= 0 || "net.minecraft.class_309".equals(field.getType().getName()))) {
                    field.setAccessible(true);
                    Object value = field.get(minecraft);
                    if (value != null) {
                        return value;
                    }
                }
            }
        }

        // Fallback: any instance field whose type has a (long, int, int, int, int) key handler
        for(type = minecraft.getClass(); type != null; type = type.getSuperclass()) {
            fields = type.getDeclaredFields();
            length = fields.length;

            for(index = 0; index < length; ++index) {
                field = fields[index];
                if (!Modifier.isStatic(field.getModifiers())) {
                    try {
                        field.setAccessible(true);
                        Object value = field.get(minecraft);
                        if (value != null && findFiveArgKeyMethod(value.getClass()) != null) {
                            return value;
                        }
                    } catch (Throwable e) {
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the first (long, int, int, int, int) method found walking up from type. Declared
     * methods come in no guaranteed order, so if several match, any of them may be chosen.
     */
    private static Method findFiveArgKeyMethod(Class<?> type) {
        for(Class current = type; current != null; current = current.getSuperclass()) {
            Method[] methods = current.getDeclaredMethods();
            int length = methods.length;

            for(int index = 0; index < length; ++index) {
                Method method = methods[index];
                Class[] params = method.getParameterTypes();
                if (params.length == 5 && params[0] == Long.TYPE && params[1] == Integer.TYPE && params[2] == Integer.TYPE && params[3] == Integer.TYPE && params[4] == Integer.TYPE) {
                    return method;
                }
            }
        }

        return null;
    }

    /**
     * Does nothing when the companion handle is 0. Otherwise it sets a GLFW window attribute,
     * resizes the window to 640 by 480 and reapplies the panel's applyWindowsDualWindowPolicy.
     * GLFW is loaded through the panel's class loader.
     */
    private static void restoreWindowedBottom(Object panel) {
        try {
            long window = getLong(panel, "companionWindow");
            if (window == 0L) {
                return;
            }

            Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW", false, panel.getClass().getClassLoader());
            Method attrib = glfw.getMethod("glfwSetWindowAttrib", new Class[]{Long.TYPE, Integer.TYPE, Integer.TYPE});
            Method size = glfw.getMethod("glfwSetWindowSize", new Class[]{Long.TYPE, Integer.TYPE, Integer.TYPE});
            attrib.invoke((Object)null, new Object[]{window, 131077, 1});
            size.invoke((Object)null, new Object[]{window, 640, 480});
            invoke(panel, "applyWindowsDualWindowPolicy", new Class[0]);
        } catch (Throwable e) {
            log("Bottom window restore failed safely: " + rootMessage(e));
        }
    }

    /**
     * The file path is relative to the working directory. Existing keys are loaded and kept, the
     * two panel settings are overwritten, and bottomMonitor becomes auto only when absent. Errors
     * are logged, not thrown.
     */
    private static void persist(Object panel) {
        try {
            File dir = new File("config");
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(dir, "dual_screen_hud_pc.properties");
            Properties props = new Properties();
            InputStream in;
            if (file.isFile()) {
                in = new FileInputStream(file);

                try {
                    props.load(in);
                } finally {
                    in.close();
                }
            }

            props.setProperty("bottomFullscreen", Boolean.toString(getBoolean(panel, "bottomFullscreen")));
            // Stored as fit or 4:3 rather than as a boolean.
            props.setProperty("bottomAspect", getBoolean(panel, "bottomAspect43") ? "4:3" : "fit");
            if (!props.containsKey("bottomMonitor")) {
                props.setProperty("bottomMonitor", "auto");
            }

            OutputStream out = new FileOutputStream(file);

            try {
                props.store(out, "DualScreenHUD PC HUD settings. bottomAspect = fit or 4:3; bottomMonitor = auto or zero-based monitor index");
            } finally {
                out.close();
            }

        } catch (Throwable e) {
            log("HUD settings save failed safely: " + rootMessage(e));
        }
    }

    private static Object invoke(Object target, String name, Class<?>[] sig, Object... args) throws Exception {
        return method(target.getClass(), name, sig).invoke(target, args);
    }

    private static Object invokeStatic(Class<?> owner, String name, Class<?>[] sig, Object... args) throws Exception {
        return method(owner, name, sig).invoke(null, args);
    }

    /**
     * Searches the exact signature from owner upward and makes the match accessible. Only
     * NoSuchMethodException continues the search; running out of superclasses throws one naming
     * the method.
     */
    private static Method method(Class<?> owner, String name, Class<?>[] sig) throws Exception {
        Class current = owner;

        while(current != null) {
            try {
                Method method = current.getDeclaredMethod(name, sig);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                current = current.getSuperclass();
            }
        }

        throw new NoSuchMethodException(name);
    }

    /**
     * Same upward search as method, applied to fields of the target's runtime class.
     */
    private static Field field(Object target, String name) throws Exception {
        Class current = target.getClass();

        while(current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                current = current.getSuperclass();
            }
        }

        throw new NoSuchFieldException(name);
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
     * Follows getCause to the deepest throwable, past the wrapper that reflective invoke adds.
     * Returns that throwable's message, or its simple class name when the message is null or
     * empty.
     */
    private static String rootMessage(Throwable throwable) {
        Throwable current;
        for(current = throwable; current.getCause() != null; current = current.getCause()) {
        }

        String message = current.getMessage();
        return message != null && message.length() != 0 ? message : current.getClass().getSimpleName();
    }

    private static void log(String message) {
        System.out.println("[DualScreenHUD] " + message);
    }

    /**
     * configTex holds one texture id for each settings image index, 0 to 3.
     */
    private static final class State {
        final int[] configTex = new int[4];
        boolean configOpen;

        private State() {
        }
    }
}
