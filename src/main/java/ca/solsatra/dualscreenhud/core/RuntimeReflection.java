package ca.solsatra.dualscreenhud.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reflection helpers for the core options screens, the core twin of PcUiReflection. The named
 * family uses Mojang names; the legacy family uses intermediary names (class_437 screens,
 * class_2561 text, class_4185 buttons).
 */
final class RuntimeReflection {
    private static final String NAMED_SCREEN = "net.minecraft.client.gui.screens.Screen";
    private static final String LEGACY_SCREEN = "net.minecraft.class_437";
    private static final String NAMED_TEXT = "net.minecraft.network.chat.Component";
    private static final String LEGACY_TEXT = "net.minecraft.class_2561";
    private static final String NAMED_BUTTON = "net.minecraft.client.gui.components.Button";
    private static final String LEGACY_BUTTON = "net.minecraft.class_4185";

    private RuntimeReflection() {
    }

    /**
     * True when parent is an intermediary screen (class_437 in its superclass chain). A null
     * parent, or one outside both families, is legacy only when the named Screen class is absent
     * and class_437 loads.
     */
    static boolean isLegacyScreen(Object parent) {
        if (parent != null) {
            for (Class<?> type = parent.getClass(); type != null; type = type.getSuperclass()) {
                if (LEGACY_SCREEN.equals(type.getName())) return true;
                if (NAMED_SCREEN.equals(type.getName())) return false;
            }
        }
        return load(NAMED_SCREEN) == null && load(LEGACY_SCREEN) != null;
    }

    /**
     * Builds a text object from a plain string: Component for the named family, class_2561 for
     * the legacy one. A static one-argument String factory named literal or of (method_43470 or
     * method_30163 in intermediary) is preferred, then any static String factory. Failures are
     * rethrown unchecked, because callers run this inside super(...).
     */
    static Object makeText(String value, boolean legacyIntermediary) {
        String className = legacyIntermediary ? LEGACY_TEXT : NAMED_TEXT;
        try {
            Class<?> text = Class.forName(className, true, RuntimeReflection.class.getClassLoader());
            Method fallback = null;
            for (Method method : text.getMethods()) {
                if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1
                        || method.getParameterTypes()[0] != String.class
                        || !text.isAssignableFrom(method.getReturnType())) continue;
                String name = method.getName();
                if ("literal".equals(name) || "of".equals(name)
                        || "method_43470".equals(name) || "method_30163".equals(name)) {
                    return method.invoke(null, value);
                }
                // getMethods order is unspecified, so with several other factories the choice is
                // not fixed.
                if (fallback == null) fallback = method;
            }
            if (fallback != null) return fallback.invoke(null, value);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
        throw new IllegalStateException("Unable to create " + className);
    }

    /**
     * The names are tried in order; for each, the runtime class and then its superclasses are
     * searched. Returns fallback when no class declares a readable int field of any of the names.
     */
    static int readIntField(Object target, int fallback, String... names) {
        if (target == null) return fallback;
        for (String name : names) {
            for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.getInt(target);
                } catch (Throwable ignored) {
                    // Try the superclass, then the next name.
                }
            }
        }
        return fallback;
    }

    /**
     * Builds a button of the screen's family and adds it to screen. A static (message, callback)
     * factory whose builder takes (x, y, width, height) is tried first, then a public
     * (int, int, int, int, message, callback) constructor, as older versions have. Throws
     * NoSuchMethodException when neither yields a button.
     */
    static Object addButton(Object screen, int x, int y, int width, int height, String label, Runnable onPress)
            throws Exception {
        boolean legacy = isLegacyScreen(screen);
        Class<?> buttonClass = Class.forName(legacy ? LEGACY_BUTTON : NAMED_BUTTON, true,
                RuntimeReflection.class.getClassLoader());
        Object message = makeText(label, legacy);
        Object button = null;

        for (Method factory : buttonClass.getMethods()) {
            if (!Modifier.isStatic(factory.getModifiers()) || factory.getParameterCount() != 2) continue;
            Class<?>[] params = factory.getParameterTypes();
            if (!params[0].isInstance(message) || !params[1].isInterface()) continue;
            try {
                Object builder = factory.invoke(null, message, pressAction(params[1], onPress));
                if (builder == null) continue;
                // Builders are matched by signature, so named and intermediary builders both work.
                invokeInts(builder, x, y, width, height);
                for (Method build : builder.getClass().getMethods()) {
                    if (build.getParameterCount() == 0 && buttonClass.isAssignableFrom(build.getReturnType())) {
                        button = build.invoke(builder);
                        break;
                    }
                }
                if (button != null) break;
            } catch (Throwable ignored) {
                // Try the next factory overload.
            }
        }

        if (button == null) {
            for (Constructor<?> constructor : buttonClass.getConstructors()) {
                Class<?>[] p = constructor.getParameterTypes();
                if (p.length != 6 || p[0] != Integer.TYPE || p[1] != Integer.TYPE || p[2] != Integer.TYPE
                        || p[3] != Integer.TYPE || !p[4].isInstance(message) || !p[5].isInterface()) continue;
                try {
                    button = constructor.newInstance(x, y, width, height, message, pressAction(p[5], onPress));
                    break;
                } catch (Throwable ignored) {
                    // Try the next constructor.
                }
            }
        }

        if (button == null) throw new NoSuchMethodException(buttonClass.getName() + " factory");
        addWidget(screen, button);
        return button;
    }

    /**
     * Sets the shown text through a one-argument setMessage or setText (method_25355 in
     * intermediary) whose parameter is Component or class_2561; the text is built for that
     * parameter's family. Nothing happens when no setter succeeds.
     */
    static void setButtonMessage(Object button, String text) {
        if (button == null) return;
        for (Method method : button.getClass().getMethods()) {
            if (method.getParameterCount() != 1) continue;
            String name = method.getName();
            if (!"setMessage".equals(name) && !"setText".equals(name) && !"method_25355".equals(name)) continue;
            String type = method.getParameterTypes()[0].getName();
            if (!NAMED_TEXT.equals(type) && !LEGACY_TEXT.equals(type)) continue;
            try {
                method.invoke(button, makeText(text, LEGACY_TEXT.equals(type)));
                return;
            } catch (Throwable ignored) {
                // Try any other setter variant.
            }
        }
    }

    /**
     * Zero or false for primitive return types, null for void and reference types; a proxy that
     * returns null for a primitive fails when unboxed.
     */
    static Object defaultValue(Class<?> type) {
        if (type == void.class || !type.isPrimitive()) return null;
        if (type == boolean.class) return false;
        if (type == byte.class) return (byte) 0;
        if (type == short.class) return (short) 0;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == char.class) return '\0';
        return null;
    }

    /**
     * A proxy of whatever callback interface the button expects, so the name of its abstract
     * method doesn't matter. Object methods are answered here, so logging or hashing it never runs
     * the action.
     */
    private static Object pressAction(Class<?> callbackType, Runnable action) {
        return Proxy.newProxyInstance(callbackType.getClassLoader(), new Class<?>[]{callbackType},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        if ("toString".equals(method.getName())) return "DualScreenButtonPress";
                        if ("hashCode".equals(method.getName())) return System.identityHashCode(proxy);
                        if ("equals".equals(method.getName())) return args != null && args.length > 0 && proxy == args[0];
                        return null;
                    }
                    action.run();
                    return defaultValue(method.getReturnType());
                });
    }

    /**
     * Invokes the first public method taking exactly four primitive ints (bounds / dimensions).
     * No match, or every match failing, is silently ignored.
     */
    private static void invokeInts(Object target, int x, int y, int width, int height) {
        for (Method method : target.getClass().getMethods()) {
            Class<?>[] p = method.getParameterTypes();
            if (p.length != 4 || p[0] != Integer.TYPE || p[1] != Integer.TYPE
                    || p[2] != Integer.TYPE || p[3] != Integer.TYPE) continue;
            try {
                method.invoke(target, x, y, width, height);
                return;
            } catch (Throwable ignored) {
                // Try the next matching method.
            }
        }
    }

    /**
     * Searches declared methods of the screen's class and all superclasses, subclass first, so
     * non-public adders are reachable. Preferred: addRenderableWidget / addDrawableChild
     * (method_37063) or the older addButton (method_25411); otherwise the first one-argument
     * method accepting the widget whose return type can hold it, and last any one-argument method
     * accepting it.
     */
    private static void addWidget(Object screen, Object widget) throws Exception {
        List<Method> methods = new ArrayList<>();
        for (Class<?> owner = screen.getClass(); owner != null; owner = owner.getSuperclass()) {
            methods.addAll(Arrays.asList(owner.getDeclaredMethods()));
        }

        Method chosen = null;
        for (Method method : methods) {
            if (method.getParameterCount() != 1 || !method.getParameterTypes()[0].isInstance(widget)) continue;
            String name = method.getName();
            if ("addRenderableWidget".equals(name) || "addDrawableChild".equals(name)
                    || "method_37063".equals(name) || "addButton".equals(name) || "method_25411".equals(name)) {
                chosen = method;
                break;
            }
            if (chosen == null && method.getReturnType().isAssignableFrom(widget.getClass())) chosen = method;
        }
        if (chosen == null) {
            for (Method method : methods) {
                if (method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(widget)) {
                    chosen = method;
                    break;
                }
            }
        }
        if (chosen == null) throw new NoSuchMethodException("Screen add widget");
        chosen.setAccessible(true);
        chosen.invoke(screen, widget);
    }

    /**
     * Loads without initializing; any failure yields null.
     */
    private static Class<?> load(String name) {
        try {
            return Class.forName(name, false, RuntimeReflection.class.getClassLoader());
        } catch (Throwable ignored) {
            return null;
        }
    }
}
