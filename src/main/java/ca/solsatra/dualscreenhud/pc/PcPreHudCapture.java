/*
 * Fabric client entrypoint that hooks WorldRenderEvents.END by reflection, trying two package
 * locations in order and stopping at the first that registers. The callback is a dynamic proxy of
 * the event's callback interface, and each call passes its arguments to
 * PcHotbarMask.captureBackground. When an attempt fails, its unwrapped error is kept and the next
 * name is tried. If none succeeds, only the last error is logged and rendering goes on without the
 * hook.
 */
package ca.solsatra.dualscreenhud.pc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;

import net.fabricmc.api.ClientModInitializer;

/** Fabric entrypoint: capture the real main-framebuffer HUD mask before HUD drawing. */
public final class PcPreHudCapture implements ClientModInitializer {
    /**
     * Lets the first captured frame be logged once, not on every frame.
     */
    private static volatile boolean loggedFrame = false;

    @Override
    public void onInitializeClient() {
        Throwable last = null;
        String[] eventClasses = new String[]{
            "net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents",
            "net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents"
        };
        for (String eventClassName : eventClasses) {
            try {
                Class<?> eventsClass = Class.forName(eventClassName);
                Object event = eventsClass.getField("END").get(null);
                if (event == null) throw new IllegalStateException(eventClassName + ".END is null");
                Method register = null;
                // Takes the first public method named register with exactly one parameter, falling
                // back to the methods of the event's interfaces.
                for (Method m : event.getClass().getMethods()) {
                    if ("register".equals(m.getName()) && m.getParameterCount() == 1) { register = m; break; }
                }
                if (register == null) {
                    for (Class<?> iface : event.getClass().getInterfaces()) {
                        for (Method m : iface.getMethods()) {
                            if ("register".equals(m.getName()) && m.getParameterCount() == 1) { register = m; break; }
                        }
                        if (register != null) break;
                    }
                }
                if (register == null) throw new NoSuchMethodException("Event.register(callback)");
                // The callback type is taken from register's parameter, or from END's declared
                // Event<...> type when that parameter is the erased generic T (Object).
                // java.lang.reflect.Proxy can only implement interfaces.
                Class<?> callbackType = register.getParameterTypes()[0];
                // For example, when register takes an erased Object and END is declared as
                // Event<End>, the End interface becomes the callback type.
                if (callbackType == Object.class && eventsClass.getField("END").getGenericType() instanceof ParameterizedType type
                        && type.getActualTypeArguments()[0] instanceof Class<?> declared) callbackType = declared;
                if (!callbackType.isInterface()) throw new IllegalStateException("WorldRenderEvents.END callback is not an interface: " + callbackType.getName());
                InvocationHandler handler = (proxy, method, args) -> {
                    // Object methods are answered directly, so the proxy behaves sanely when it is
                    // stored, compared or printed by the event system.
                    if (method.getDeclaringClass() == Object.class) {
                        switch (method.getName()) {
                            case "toString": return "PcPreHudCapture";
                            case "hashCode": return System.identityHashCode(proxy);
                            case "equals": return args != null && args.length == 1 && proxy == args[0];
                            default: return null;
                        }
                    }
                    PcHotbarMask.captureBackground(args);
                    if (!loggedFrame) {
                        loggedFrame = true;
                        System.out.println("[DualScreenHUD] pre-HUD clean main-framebuffer capture ACTIVE via " + eventClassName);
                    }
                    // A proxy must return a value matching the interface's return type, and
                    // returning null for a primitive type would throw. So a zero or false default
                    // is returned.
                    return defaultValue(method.getReturnType());
                };
                Object callback = Proxy.newProxyInstance(callbackType.getClassLoader(), new Class<?>[]{callbackType}, handler);
                register.setAccessible(true);
                register.invoke(event, callback);
                System.out.println("[DualScreenHUD] pre-HUD framebuffer capture hook registered via " + eventClassName);
                return;
            } catch (Throwable t) {
                // Unwrapping makes the logged message show the exception the register call
                // actually threw rather than its reflection wrapper.
                last = unwrap(t);
            }
        }
        System.out.println("[DualScreenHUD] pre-HUD capture hook unavailable: " + (last == null ? "unknown" : last.getClass().getSimpleName() + ": " + last.getMessage()));
    }

    private static Throwable unwrap(Throwable t) {
        if (t instanceof InvocationTargetException && ((InvocationTargetException) t).getCause() != null) return ((InvocationTargetException) t).getCause();
        return t;
    }

    /**
     * Returns the zero value of a primitive return type, and null for void or any object type.
     */
    private static Object defaultValue(Class<?> returnType) {
        if (returnType == void.class || !returnType.isPrimitive()) return null;
        if (returnType == boolean.class) return false;
        if (returnType == byte.class) return (byte) 0;
        if (returnType == short.class) return (short) 0;
        if (returnType == int.class) return 0;
        if (returnType == long.class) return 0L;
        if (returnType == float.class) return 0F;
        if (returnType == double.class) return 0D;
        if (returnType == char.class) return (char) 0;
        return null;
    }
}
