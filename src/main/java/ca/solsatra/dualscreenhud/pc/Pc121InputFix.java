/*
 * Sends a key press and release to the client's keyboard handler. The handler is found at runtime
 * as an object in a client field whose class has a void method taking (long, int, int, int, int).
 * The handler and that method are cached after the first full resolution, but the client itself is
 * looked up again on every call. Failures return false, and only the first one is logged.
 */
package ca.solsatra.dualscreenhud.pc;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * PC 1.21.x keyboard input path that resolves the client's keyboard handler and
 * its onKey method structurally at runtime.
 */
public final class Pc121InputFix {
    /**
     * Cached handler and its key method, written together after the first successful resolution.
     * If either is null, the next call resolves both again.
     */
    private static volatile Object keyboard;
    private static volatile Method onKey;
    /**
     * One-shot log flags: one for the first success, one for the first failure.
     */
    private static volatile boolean loggedResolved;
    private static volatile boolean loggedFailure;

    private Pc121InputFix() {}

    /** Presses and releases a key through the keyboard handler's onKey(windowId, key, scanCode=0, action, mods=0). */
    public static boolean pressKey(long windowId, int glfwKey) {
        try {
            Object client = getMinecraft();
            if (client == null) return fail("Minecraft client not resolved");
            Object handler = keyboard;
            Method fire = onKey;
            if (handler == null || fire == null) {
                handler = findKeyboard(client);
                if (handler == null) return fail("Keyboard handler not resolved structurally");
                fire = findOnKey(handler.getClass());
                if (fire == null) {
                    return fail("Keyboard onKey(long,int,int,int,int) not resolved on "
                        + handler.getClass().getName());
                }
                fire.setAccessible(true);
                keyboard = handler;
                onKey = fire;
                if (!loggedResolved) {
                    loggedResolved = true;
                    System.out.println("[DualScreenHUD] intermediary keyboard input ACTIVE: "
                        + handler.getClass().getName() + "." + fire.getName());
                }
            }
            // Sends action 1 and then action 0, which GLFW uses for press and release. Scan code
            // and modifiers are both passed as 0.
            fire.invoke(handler, windowId, glfwKey, 0, 1, 0);
            fire.invoke(handler, windowId, glfwKey, 0, 0, 0);
            return true;
        } catch (Throwable t) {
            // Reflective calls wrap the thrown exception, so the cause is reported when there is
            // one.
            Throwable cause = t.getCause() != null ? t.getCause() : t;
            return fail(cause.getClass().getSimpleName() + ": " + cause.getMessage());
        }
    }

    /**
     * Unlike the hotbar path, Class.forName here initializes the class. If the named accessor
     * fails, every static no-argument method returning that class or a subclass is tried in turn.
     */
    private static Object getMinecraft() throws Exception {
        Class<?> mc = Class.forName("net.minecraft.class_310");
        try {
            Method fast = mc.getDeclaredMethod("method_1551");
            fast.setAccessible(true);
            Object value = fast.invoke(null);
            if (value != null) return value;
        } catch (Throwable ignored) {}
        for (Method method : mc.getDeclaredMethods()) {
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0) continue;
            if (!mc.isAssignableFrom(method.getReturnType())) continue;
            try {
                method.setAccessible(true);
                Object value = method.invoke(null);
                if (value != null) return value;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Checks the two named fields first. Then it tries every non-static, non-primitive instance
     * field below Object, returning the first value whose class has a matching key method.
     */
    private static Object findKeyboard(Object client) {
        Object direct = readField(client, "field_1774");
        if (direct != null && findOnKey(direct.getClass()) != null) return direct;
        Object named = readField(client, "keyboard");
        if (named != null && findOnKey(named.getClass()) != null) return named;
        for (Class<?> cursor = client.getClass(); cursor != null && cursor != Object.class;
            cursor = cursor.getSuperclass()) {
            for (Field field : cursor.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) continue;
                try {
                    field.setAccessible(true);
                    Object value = field.get(client);
                    if (value == null) continue;
                    if (findOnKey(value.getClass()) != null) return value;
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * Returns the first field with this name found walking up from the runtime class. A static
     * field returns null instead of being read.
     */
    private static Object readField(Object source, String name) {
        for (Class<?> cursor = source.getClass(); cursor != null && cursor != Object.class;
            cursor = cursor.getSuperclass()) {
            try {
                Field field = cursor.getDeclaredField(name);
                if (Modifier.isStatic(field.getModifiers())) return null;
                field.setAccessible(true);
                return field.get(source);
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * A method with one of the two known names is returned at once. Otherwise the first signature
     * match wins, with the subclass searched first. A named match in a superclass still beats an
     * unnamed match found earlier in a subclass.
     */
    private static Method findOnKey(Class<?> type) {
        Method fallback = null;
        for (Class<?> cursor = type; cursor != null && cursor != Object.class; cursor = cursor.getSuperclass()) {
            for (Method method : cursor.getDeclaredMethods()) {
                Class<?>[] p = method.getParameterTypes();
                if (method.getReturnType() != Void.TYPE || p.length != 5) continue;
                if (p[0] != Long.TYPE || p[1] != Integer.TYPE || p[2] != Integer.TYPE
                    || p[3] != Integer.TYPE || p[4] != Integer.TYPE) continue;
                String name = method.getName();
                if ("method_1466".equals(name) || "onKey".equals(name)) return method;
                if (fallback == null) fallback = method;
            }
        }
        return fallback;
    }

    /**
     * Always returns false, so callers can return fail(...) directly.
     */
    private static boolean fail(String reason) {
        if (!loggedFailure) {
            loggedFailure = true;
            System.out.println("[DualScreenHUD] keyboard input unavailable: " + reason);
        }
        return false;
    }
}
