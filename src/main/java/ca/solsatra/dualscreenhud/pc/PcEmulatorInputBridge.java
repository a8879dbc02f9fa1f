/*
 * Runs a daemon polling thread, started from the Fabric client entrypoint on Windows only. The
 * thread first gets native handles for GetAsyncKeyState and GetForegroundWindow from
 * PcWinNoActivateGuard, then keeps trying to locate the PcNativeMod entrypoint instance and
 * Minecraft's keyboard handler and screen field. Once both are found, each pass reads the two
 * window handles from that mod, checks GLFW focus, the foreground window and the open screen, and
 * either forwards changes in key state or releases keys it had pressed. Key events are queued
 * through the mod's runOnMinecraftThread, so the handler runs on Minecraft's thread rather than
 * the polling one.
 */
package ca.solsatra.dualscreenhud.pc;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;

/**
 * Background keyboard bridge for the Windows companion window.
 *
 * While the companion window is in the foreground, the main Minecraft window is
 * unfocused and no Minecraft screen is open, the physical state of
 * W/A/S/D/Space/Shift/Ctrl is polled and forwarded as key presses/releases to
 * Minecraft's KeyboardHandler. Only keyboard keys are forwarded.
 */
public final class PcEmulatorInputBridge implements ClientModInitializer {
    /**
     * GLFW's window attribute id for input focus, passed to glfwGetWindowAttrib.
     */
    private static final int GLFW_FOCUSED = 0x00020001;

    /**
     * Each entry pairs the Windows virtual-key code read by GetAsyncKeyState with the GLFW key
     * code sent to the handler, such as 0xA0 for left Shift mapped to GLFW 340.
     */
    private static final Key[] KEYS = new Key[] {
            new Key(0x57, 87, "W"),
            new Key(0x41, 65, "A"),
            new Key(0x53, 83, "S"),
            new Key(0x44, 68, "D"),
            new Key(0x20, 32, "SPACE"),
            new Key(0xA0, 340, "LSHIFT"),
            new Key(0xA2, 341, "LCTRL")
    };

    /**
     * Maps a GLFW key code to whether the bridge last sent it as pressed; an absent key counts as
     * released. Only the polling thread reads or writes it.
     */
    private static final Map<Integer, Boolean> injectedDown = new HashMap<>();

    /**
     * Set only when the polling thread is interrupted; it ends the loop.
     */
    private static volatile boolean stopped;
    private static volatile String lastState = "";

    private static MethodHandle getAsyncKeyState;
    private static MethodHandle getForegroundWindow;

    /**
     * Stays null until both the mod instance and Minecraft's input are resolved, which keeps the
     * loop retrying every 250 ms.
     */
    private static Object nativeMod;
    private static Field mainWindowField;
    private static Field companionHwndField;
    private static Method runOnMinecraftThread;

    private static Object minecraft;
    private static Object keyboardHandler;
    private static Method keyboardKeyPress;
    private static Field screenField;

    /**
     * logOnce suppresses only consecutive repeats, so a message prints again after a different one
     * appears in between.
     */
    private static String lastLog = "";

    @Override
    public void onInitializeClient() {
        // Other systems start no thread, since the native calls are Windows functions.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) return;
        Thread thread = new Thread(PcEmulatorInputBridge::loop, "DualScreenHUD-PC-EmulatorInput");
        // A daemon thread does not keep the JVM alive at exit.
        thread.setDaemon(true);
        thread.start();
    }

    private static void loop() {
        try {
            initNativeCalls();
            while (!stopped) {
                try {
                    if (nativeMod == null) resolveNativeMod();
                    if (nativeMod == null) {
                        Thread.sleep(250L);
                        continue;
                    }

                    long mainHwnd = readLong(mainWindowField, nativeMod);
                    long companionHwnd = readLong(companionHwndField, nativeMod);
                    if (mainHwnd == 0L || companionHwnd == 0L) {
                        // With a zero main handle releaseAll only clears the record; with a zero
                        // companion handle it still sends releases for pressed keys.
                        releaseAll(mainHwnd);
                        Thread.sleep(50L);
                        continue;
                    }

                    // glfwWindowAttrib returns 1 on any failure, so an unreadable focus state
                    // counts as focused and blocks injection.
                    int focused = glfwWindowAttrib(mainHwnd, GLFW_FOCUSED);
                    long foreground = number(getForegroundWindow.invokeWithArguments()).longValue();
                    boolean companionFocused = foreground == companionHwnd;
                    boolean screenOpen = currentScreenOpen();
                    boolean shouldInject = focused == 0 && companionFocused && !screenOpen;

                    String state = "mainFocused=" + focused
                            + " companionForeground=" + companionFocused
                            + " screenOpen=" + screenOpen;
                    if (!state.equals(lastState)) {
                        lastState = state;
                        System.out.println("[DualScreenHUD] Emulator input bridge: " + state);
                    }

                    if (shouldInject) forwardMovementKeys(mainHwnd);
                    else releaseAll(mainHwnd);
                    // Polls about every 8 ms.
                    Thread.sleep(8L);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    stopped = true;
                } catch (Throwable ex) {
                    // Other errors are logged and the loop retries after 100 ms; an interrupt
                    // during that sleep escapes to the outer catch and ends the thread.
                    logOnce("Emulator input bridge iteration failed: " + message(ex));
                    Thread.sleep(100L);
                }
            }
        } catch (Throwable ex) {
            // Reached when the native calls cannot be set up, or on an interrupt while recovering;
            // the thread then ends.
            logOnce("Emulator input bridge unavailable: " + message(ex));
        }
    }

    private static void initNativeCalls() throws Throwable {
        Class<?> noActivate = Class.forName("ca.solsatra.dualscreenhud.pc.PcWinNoActivateGuard");
        // downcall takes a function name, a return type name and parameter type names, and returns
        // a MethodHandle for that native function.
        Method downcall = noActivate.getDeclaredMethod("downcall",
                String.class, String.class, String[].class);
        downcall.setAccessible(true);
        getAsyncKeyState = (MethodHandle) downcall.invoke(null,
                "GetAsyncKeyState", "int", new String[] { "int" });
        getForegroundWindow = (MethodHandle) downcall.invoke(null,
                "GetForegroundWindow", "long", new String[0]);
        System.out.println("[DualScreenHUD] Emulator-style background keyboard bridge armed (WASD/Space/Shift/Ctrl); mouse/touch kept isolated");
    }

    private static void resolveNativeMod() throws Throwable {
        Object mod = findDualScreenHudEntrypoint();
        if (mod == null) return;
        Class<?> type = mod.getClass();
        // These lookups throw when the fields or method are absent; the loop logs it and retries
        // on a later pass.
        mainWindowField = type.getDeclaredField("mainWindow");
        companionHwndField = type.getDeclaredField("companionHwnd");
        mainWindowField.setAccessible(true);
        companionHwndField.setAccessible(true);

        runOnMinecraftThread = type.getDeclaredMethod("runOnMinecraftThread", Runnable.class);
        runOnMinecraftThread.setAccessible(true);
        resolveMinecraftInput();
        // The mod counts as found only once Minecraft's input resolved, so a failed or early
        // lookup is tried again on the next pass.
        if (minecraft != null) nativeMod = mod;
    }

    private static void resolveMinecraftInput() throws Throwable {
        Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
        minecraft = minecraftClass.getMethod("getInstance").invoke(null);
        if (minecraft == null) return;

        Class<?> type = minecraft.getClass();
        // First pass matches a field by its type name; the fallback matches by field name and
        // keeps the last non-null match in the first class that has one. Both searches run only
        // while keyboardHandler is null, so a found handler persists across retries.
        for (Class<?> c = type; c != null && keyboardHandler == null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                String typeName = field.getType().getName().toLowerCase(Locale.ROOT);
                if (typeName.contains("keyboardhandler")) {
                    field.setAccessible(true);
                    keyboardHandler = field.get(minecraft);
                    break;
                }
            }
        }
        if (keyboardHandler == null) {
            for (Class<?> c = type; c != null && keyboardHandler == null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    String name = field.getName().toLowerCase(Locale.ROOT);
                    if (name.contains("keyboard")) {
                        field.setAccessible(true);
                        Object value = field.get(minecraft);
                        if (value != null) {
                            keyboardHandler = value;
                        }
                    }
                }
            }
        }

        if (keyboardHandler != null) {
            // Matched by parameter types alone; the first (long, int, int, int, int) method found
            // is called as (window handle, GLFW key, 0, action, 0).
            for (Class<?> c = keyboardHandler.getClass(); c != null && keyboardKeyPress == null; c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    Class<?>[] p = method.getParameterTypes();
                    if (p.length == 5
                            && p[0] == long.class
                            && p[1] == int.class
                            && p[2] == int.class
                            && p[3] == int.class
                            && p[4] == int.class) {
                        method.setAccessible(true);
                        keyboardKeyPress = method;
                        break;
                    }
                }
            }
        }

        // Matched by exact type name; if none is found, currentScreenOpen always reports false.
        for (Class<?> c = type; c != null && screenField == null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getType().getName().equals("net.minecraft.client.gui.screens.Screen")) {
                    field.setAccessible(true);
                    screenField = field;
                    break;
                }
            }
        }

        // Throwing here leaves nativeMod null, so the whole resolution is tried again.
        if (keyboardHandler == null || keyboardKeyPress == null) {
            throw new IllegalStateException("Minecraft KeyboardHandler/keyPress method not found");
        }
        System.out.println("[DualScreenHUD] Emulator input bridge resolved Minecraft KeyboardHandler directly");
    }

    private static boolean currentScreenOpen() {
        try {
            if (minecraft == null || screenField == null) return false;
            return screenField.get(minecraft) != null;
        } catch (Throwable ex) {
            return false;
        }
    }

    private static void forwardMovementKeys(long mainHwnd) throws Throwable {
        for (Key key : KEYS) {
            int state = number(getAsyncKeyState.invokeWithArguments(key.vk)).intValue();
            // The high bit of GetAsyncKeyState's result is set while the key is physically down.
            boolean physicallyDown = (state & 0x8000) != 0;
            boolean currentlyInjected = injectedDown.getOrDefault(key.glfw, false);
            // Only changes are sent: W held over many polls sends one press, then one release when
            // let go.
            if (physicallyDown == currentlyInjected) continue;
            injectedDown.put(key.glfw, physicallyDown);
            injectKey(mainHwnd, key.glfw, physicallyDown ? 1 : 0);
        }
    }

    private static void releaseAll(long mainHwnd) {
        // Without a main window no release can be addressed, so the record is simply cleared.
        if (mainHwnd == 0L) {
            injectedDown.clear();
            return;
        }
        for (Key key : KEYS) {
            if (injectedDown.getOrDefault(key.glfw, false)) {
                injectedDown.put(key.glfw, false);
                try {
                    injectKey(mainHwnd, key.glfw, 0);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private static void injectKey(long mainHwnd, int glfwKey, int action) throws Throwable {
        if (keyboardHandler == null || keyboardKeyPress == null || runOnMinecraftThread == null) return;
        // The lambda captures the handle, key and action; it runs on Minecraft's thread, and its
        // failures are logged there.
        Runnable task = () -> {
            try {
                keyboardKeyPress.invoke(keyboardHandler, mainHwnd, glfwKey, 0, action, 0);
            } catch (Throwable ex) {
                logOnce("Background key injection failed: " + message(ex));
            }
        };
        // Invoked with a null receiver, so runOnMinecraftThread is expected to be static; an
        // instance method would throw here.
        runOnMinecraftThread.invoke(null, task);
    }

    private static int glfwWindowAttrib(long hwnd, int attrib) {
        try {
            // Looked up on every call through reflection.
            Class<?> glfwClass = Class.forName("org.lwjgl.glfw.GLFW");
            Method method = glfwClass.getMethod("glfwGetWindowAttrib", long.class, int.class);
            Object result = method.invoke(null, hwnd, attrib);
            return ((Number) result).intValue();
        } catch (Throwable ignored) {
            return 1;
        }
    }

    /**
     * Scans Fabric's client entrypoints for the one whose class is PcNativeMod; any failure, or no
     * match, yields null.
     */
    private static Object findDualScreenHudEntrypoint() {
        try {
            Class<?> loaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object loader = loaderClass.getMethod("getInstance").invoke(null);
            Class<?> initializerClass = Class.forName("net.fabricmc.api.ClientModInitializer");
            Object containers = loaderClass.getMethod("getEntrypointContainers", String.class, Class.class)
                    .invoke(loader, "client", initializerClass);
            if (!(containers instanceof Iterable)) return null;
            Iterator<?> iterator = ((Iterable<?>) containers).iterator();
            while (iterator.hasNext()) {
                Object container = iterator.next();
                Object entrypoint = container.getClass().getMethod("getEntrypoint").invoke(container);
                if (entrypoint != null
                        && entrypoint.getClass().getName().equals("ca.solsatra.dualscreenhud.pc.PcNativeMod")) {
                    return entrypoint;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static long readLong(Field field, Object owner) {
        try {
            // A null field or a non-numeric value reads as 0, which the loop treats as no window.
            return field == null ? 0L : ((Number) field.get(owner)).longValue();
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    private static Number number(Object value) {
        // Any non-numeric result, null included, becomes 0.
        return value instanceof Number ? (Number) value : Long.valueOf(0L);
    }

    private static void logOnce(String message) {
        if (!message.equals(lastLog)) {
            lastLog = message;
            System.out.println("[DualScreenHUD] " + message);
        }
    }

    private static String message(Throwable ex) {
        Throwable root = ex;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        String name = root.getClass().getSimpleName();
        return root.getMessage() == null ? name : name + ": " + root.getMessage();
    }

    private static final class Key {
        final int vk;
        final int glfw;
        final String name;

        Key(int vk, int glfw, String name) {
            this.vk = vk;
            this.glfw = glfw;
            this.name = name;
        }
    }
}
