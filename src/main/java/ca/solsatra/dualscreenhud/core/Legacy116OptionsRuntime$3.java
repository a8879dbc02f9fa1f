package ca.solsatra.dualscreenhud.core;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Handler for a proxy button callback. Any interface method other than the Object methods below
 * runs the action once.
 */
class Legacy116OptionsRuntime$3 implements InvocationHandler {
    final Runnable action;

    Legacy116OptionsRuntime$3(Runnable action) {
        this.action = action;
    }

    public Object invoke(Object proxy, Method method, Object[] args) {
        // Object methods are answered locally, so hashing, comparing or printing the proxy never
        // fires the action. Equality is identity.
        if (method.getDeclaringClass() == Object.class) {
            if ("toString".equals(method.getName())) {
                return "Legacy116ButtonPress";
            }
            if ("hashCode".equals(method.getName())) {
                return Integer.valueOf(System.identityHashCode(proxy));
            }
            if ("equals".equals(method.getName())) {
                return Boolean.valueOf(proxy == (args == null ? null : args[0]));
            }
        }
        action.run();
        // The return must match the interface method's type. Returning null for a primitive return
        // type would make the proxy call fail.
        return defaultValue(method.getReturnType());
    }

    // Zero/false for primitive return types, null otherwise.
    private static Object defaultValue(Class<?> type) {
        if (type == null || !type.isPrimitive() || type == Void.TYPE) {
            return null;
        }
        if (type == Boolean.TYPE) {
            return Boolean.FALSE;
        }
        if (type == Character.TYPE) {
            return Character.valueOf('\0');
        }
        if (type == Byte.TYPE) {
            return Byte.valueOf((byte) 0);
        }
        if (type == Short.TYPE) {
            return Short.valueOf((short) 0);
        }
        if (type == Long.TYPE) {
            return Long.valueOf(0L);
        }
        if (type == Float.TYPE) {
            return Float.valueOf(0f);
        }
        if (type == Double.TYPE) {
            return Double.valueOf(0d);
        }
        // int is the only primitive left at this point.
        return Integer.valueOf(0);
    }
}
