package ca.solsatra.dualscreenhud.core;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Object methods are answered by identity, so the proxy can be hashed or printed without firing
 * the action.
 */
class DualScreenOptionsRuntime$3 implements InvocationHandler {
    final Runnable val$action;

    DualScreenOptionsRuntime$3(Runnable action) {
        this.val$action = action;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if (method.getDeclaringClass() == Object.class) {
            if ("toString".equals(name)) {
                return "DualScreenHUDButtonAction";
            }
            if ("hashCode".equals(name)) {
                return System.identityHashCode(proxy);
            }
            if ("equals".equals(name)) {
                // A null args array compares as null, so the result is false.
                return proxy == (args == null ? null : args[0]);
            }
        }
        // Every other interface method runs the action and returns the default for its return
        // type.
        this.val$action.run();
        return RuntimeReflection.defaultValue(method.getReturnType());
    }
}
