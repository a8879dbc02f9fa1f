/*
 * Replaces vanilla HUD render elements with reflective proxies that drop their void draw calls
 * whenever DualScreenConfig.shouldHideExternalHud() is true. onInitializeClient tries the
 * HudElementRegistry route first. If that route throws or replaces nothing, it registers a
 * HudLayerRegistrationCallback proxy, whose register call later wraps layers on the drawer it
 * receives. Both routes hand a Function to the replace method, and that Function turns each
 * original element into a proxy built by wrapDynamicInterface, which also feeds render arguments
 * to PcNaturalHotbarCapture. No mutable state is kept here; the config is read on each proxied
 * call.
 */
package ca.solsatra.dualscreenhud.core;

import ca.solsatra.dualscreenhud.pc.PcNaturalHotbarCapture;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Function;

import net.fabricmc.api.ClientModInitializer;

/**
 * Hides vanilla HUD elements while the HUD is shown on the external screen.
 *
 * <p>Two Fabric routes are tried, both via reflection so one jar works with either API:
 *
 * <ul>
 *   <li>Fabric's {@code HudElementRegistry#replaceElement} with the
 *       {@code VanillaHudElements} fields.</li>
 *   <li>Fabric's older {@code HudLayerRegistrationCallback#EVENT} and
 *       {@code LayeredDrawerWrapper#replaceLayer} API.</li>
 * </ul>
 */
public final class HudElementSuppressor implements ClientModInitializer {
    private static final String PREFIX = "[DualScreen] ";

    /**
     * Static field names read from VanillaHudElements; a name that is not a field on the loaded
     * class is skipped without failing the route.
     */
    private static final String[] MODERN_ELEMENTS = {
            "HOTBAR", "HELD_ITEM_TOOLTIP", "INFO_BAR", "EXPERIENCE_LEVEL",
            "HEALTH_BAR", "ARMOR_BAR", "FOOD_BAR", "MOUNT_HEALTH", "AIR_BAR",
            "STATUS_EFFECTS", "BOSS_BAR", "DUALSCREENHUD_KEEP_CROSSHAIR", "SLEEP", "DEMO_TIMER",
            "DEBUG_HUD", "SCOREBOARD", "OVERLAY_MESSAGE", "TITLE_AND_SUBTITLE",
            "CHAT"
    };

    /**
     * Static field names read from IdentifiedLayer on the layer route, with the same
     * skip-if-absent rule.
     */
    private static final String[] LEGACY_1215_LAYERS = {
            "HOTBAR_AND_BARS", "EXPERIENCE_LEVEL", "STATUS_EFFECTS", "BOSS_BAR",
            "DUALSCREENHUD_KEEP_CROSSHAIR", "SLEEP", "DEMO_TIMER", "DEBUG", "SCOREBOARD",
            "OVERLAY_MESSAGE", "TITLE_AND_SUBTITLE", "CHAT",
            "PLAYER_LIST", "SUBTITLES"
    };

    @Override
    public void onInitializeClient() {
        // Each route has its own try, so a missing class or a reflective failure in the first
        // still lets the second be attempted; a route that returns true ends setup.
        try {
            if (installModernHudElementPath()) return;
        } catch (Throwable t) {
            System.out.println(PREFIX + "Modern HUD API unavailable: " + shortError(t));
        }

        try {
            if (installLegacy1215HudLayerPath()) return;
        } catch (Throwable t) {
            System.out.println(PREFIX + "1.21.5 HUD layer API unavailable: " + shortError(t));
        }

        // Reached when both routes returned false or threw.
        System.out.println(PREFIX + "No supported Fabric HUD registration API found; mixin suppression remains fallback");
    }

    /**
     * Looks up the three Fabric types by name, then calls the static replaceElement(key, replacer)
     * once per listed key. It returns true only if at least one element was replaced; false lets
     * onInitializeClient fall through to the layer route. Any exception other than
     * NoSuchFieldException, for example one raised inside invoke, aborts the loop and propagates.
     */
    private static boolean installModernHudElementPath() throws Exception {
        Class<?> hudElementRegistry = Class.forName("net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry");
        Class<?> vanillaHudElements = Class.forName("net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements");
        Class<?> hudElement = Class.forName("net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement");

        // Matched by name and arity only, because its parameter types are Fabric classes not
        // referenced at compile time.
        Method replaceElement = findMethod(hudElementRegistry, "replaceElement", 2);
        if (replaceElement == null) return false;

        int replaced = 0;
        for (String name : MODERN_ELEMENTS) {
            try {
                // Static field, hence the null receiver.
                Object key = vanillaHudElements.getField(name).get(null);
                // The function receives the element currently registered under the key and returns
                // the wrapping proxy in its place.
                Function<Object, Object> replacer = original -> wrapDynamicInterface(hudElement, original);
                replaceElement.invoke(null, key, replacer);
                replaced++;
            } catch (NoSuchFieldException ignored) {
                // Element not present in this Fabric version; skip it.
            }
        }

        System.out.println(PREFIX + "Fabric HudElementRegistry dynamic suppression registered; replaced=" + replaced);
        return replaced > 0;
    }

    /**
     * Registers a proxy implementing HudLayerRegistrationCallback on its EVENT. Layer replacement
     * happens later, when the event fires and the proxy's register method receives the drawer. A
     * true return means only that the listener was registered, not that any layer was wrapped.
     */
    private static boolean installLegacy1215HudLayerPath() throws Exception {
        Class<?> callbackClass = Class.forName("net.fabricmc.fabric.api.client.rendering.v1.HudLayerRegistrationCallback");
        Class<?> identifiedLayerClass = Class.forName("net.fabricmc.fabric.api.client.rendering.v1.IdentifiedLayer");
        Object eventObject = callbackClass.getField("EVENT").get(null);
        if (eventObject == null) return false;

        Object callbackInstance = Proxy.newProxyInstance(
                callbackClass.getClassLoader(),
                new Class<?>[] { callbackClass },
                (proxy, method, args) -> {
                    // Object methods are answered by identity and never treated as the callback.
                    if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, args);
                    // Any interface method named register with a non-null first argument is taken
                    // as the drawer callback.
                    if ("register".equals(method.getName()) && args != null && args.length >= 1 && args[0] != null) {
                        installLegacyLayersOnDrawer(args[0], identifiedLayerClass);
                    }
                    // Yields null for void, or a zero value for a primitive return, so the proxy
                    // does not fail on unboxing.
                    return defaultValue(method.getReturnType());
                });

        // Matched by assignability in either direction rather than exact type, so a register
        // declared with a supertype of the callback interface also qualifies.
        Method register = findCompatibleOneArgMethod(eventObject.getClass(), "register", callbackClass);
        if (register == null) throw new NoSuchMethodException("Event.register(HudLayerRegistrationCallback)");
        register.invoke(eventObject, callbackInstance);

        System.out.println(PREFIX + "Fabric 1.21.5 HudLayerRegistrationCallback compatibility registered");
        return true;
    }

    /**
     * Runs each time the event reaches the callback proxy. It wraps every listed layer found on
     * IdentifiedLayer via drawer.replaceLayer(id, replacer). Unlike the element route, a failure
     * on one layer is logged and the loop moves on to the next.
     */
    private static void installLegacyLayersOnDrawer(Object drawer, Class<?> identifiedLayerType) {
        Method replaceLayer = findMethod(drawer.getClass(), "replaceLayer", 2);
        if (replaceLayer == null) {
            System.out.println(PREFIX + "1.21.5 LayeredDrawerWrapper.replaceLayer not found");
            return;
        }

        int replaced = 0;
        for (String name : LEGACY_1215_LAYERS) {
            try {
                Object layerId = identifiedLayerType.getField(name).get(null);
                Function<Object, Object> replacer = original -> wrapDynamicInterface(identifiedLayerType, original);
                replaceLayer.invoke(drawer, layerId, replacer);
                replaced++;
            } catch (NoSuchFieldException ignored) {
                // Layer not present in this Fabric version; skip it.
            } catch (Throwable t) {
                System.out.println(PREFIX + "Unable to wrap 1.21.5 HUD layer " + name + ": " + shortError(t));
            }
        }

        System.out.println(PREFIX + "Fabric 1.21.5 dynamic HUD layer suppression active; replaced=" + replaced);
    }

    private static Object wrapDynamicInterface(Class<?> interfaceType, Object original) {
        // A null original stays null, so the replace function passes an absent element through
        // unchanged.
        if (original == null) return null;
        InvocationHandler handler = (proxy, method, args) -> {
            // Captured render arguments are fed to PcNaturalHotbarCapture before the call is
            // swallowed. Capture then still sees what vanilla would have drawn, and Object methods
            // never feed it.
            if (method.getDeclaringClass() != Object.class && DualScreenConfig.shouldHideExternalHud()) {
                PcNaturalHotbarCapture.feed(args);
            }
            if (method.getDeclaringClass() == Object.class) {
                return objectMethod(proxy, method, args);
            }
            // The config is read on every call, so switching the external HUD on or off takes
            // effect without registering the wrappers again. Only the void draw calls are
            // swallowed; accessors such as a layer's identifier still answer from the original.
            if (DualScreenConfig.shouldHideExternalHud() && method.getReturnType() == Void.TYPE) {
                return defaultValue(method.getReturnType());
            }
            try {
                method.setAccessible(true);
                return method.invoke(original, args);
            } catch (InvocationTargetException e) {
                // Rethrows what the original threw, so callers see it directly instead of as an
                // InvocationTargetException.
                throw e.getCause();
            }
        };

        // Defined in the interface's own class loader so the interface type resolves there.
        return Proxy.newProxyInstance(interfaceType.getClassLoader(), new Class<?>[] { interfaceType }, handler);
    }

    /**
     * Gives wrappers identity semantics: equal only to themselves, hashed by identity, with a
     * fixed toString. java.lang.reflect.Proxy dispatches only hashCode, equals and toString from
     * Object, so these three cases cover what reaches here.
     */
    private static Object objectMethod(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if ("toString".equals(name)) return "DualScreenHUDDynamicHudWrapper";
        if ("hashCode".equals(name)) return System.identityHashCode(proxy);
        if ("equals".equals(name)) return args != null && args.length > 0 && proxy == args[0];
        return null;
    }

    /**
     * Searches public methods first, including inherited ones, and then methods declared on owner
     * itself, including non-public ones. The first name-and-arity match wins, so among same-arity
     * overloads the pick follows reflection order, which is unspecified.
     */
    private static Method findMethod(Class<?> owner, String name, int parameterCount) {
        for (Method method : owner.getMethods()) {
            if (name.equals(method.getName()) && method.getParameterCount() == parameterCount) {
                method.setAccessible(true);
                return method;
            }
        }
        for (Method method : owner.getDeclaredMethods()) {
            if (name.equals(method.getName()) && method.getParameterCount() == parameterCount) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    /**
     * Only public methods are searched; the first name match with a compatible single parameter is
     * returned.
     */
    private static Method findCompatibleOneArgMethod(Class<?> owner, String name, Class<?> argumentType) {
        for (Method method : owner.getMethods()) {
            if (!name.equals(method.getName()) || method.getParameterCount() != 1) continue;
            Class<?> parameter = method.getParameterTypes()[0];
            if (parameter.isAssignableFrom(argumentType) || argumentType.isAssignableFrom(parameter)) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    /**
     * Proxies must not return null for a primitive return type, because that throws
     * NullPointerException. Primitives therefore get false or a boxed zero, while void and
     * reference types get null.
     */
    private static Object defaultValue(Class<?> type) {
        if (type == void.class || !type.isPrimitive()) return null;
        if (type == boolean.class) return false;
        if (type == byte.class) return (byte) 0;
        if (type == short.class) return (short) 0;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == char.class) return (char) 0;
        return null;
    }

    /**
     * Unwraps one InvocationTargetException layer and formats the simple class name plus any
     * message; for example, a missing class gives ClassNotFoundException followed by the class
     * name.
     */
    private static String shortError(Throwable t) {
        Throwable root = t;
        if (root instanceof InvocationTargetException && root.getCause() != null) root = root.getCause();
        String message = root.getMessage();
        return root.getClass().getSimpleName() + (message == null || message.isEmpty() ? "" : ": " + message);
    }
}
