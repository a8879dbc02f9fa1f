/*
 * Builds game UI pieces through reflection alone, with no compile-time link to the game's GUI
 * classes. text turns a String into a chat Component, which addButton and setButtonLabel both use.
 * addButton proxies the button's press interface to a Runnable, tries two-argument static
 * factories until one yields a builder that builds a button, sizes it through whatever int setters
 * the builder exposes, and registers it on the screen through addWidget. No state is kept, so
 * every call scans the methods again.
 */
package ca.solsatra.dualscreenhud.pc;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class PcUiReflection
{
    private PcUiReflection() {}

    /**
     * Prefers a static one-String factory named literal or of whose return type is a Component. If
     * there is none, the second pass takes the first static one-String factory with a compatible
     * return type, whatever its name. Any reflection failure is rethrown wrapped in
     * RuntimeException, and finding no candidate throws IllegalStateException.
     */
    static Object text(String value)
    {
        try
        {
            Class<?> component = Class.forName("net.minecraft.network.chat.Component");
            for (Method method : component.getMethods())
            {
                if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1
                        || method.getParameterTypes()[0] != String.class
                        || !component.isAssignableFrom(method.getReturnType()))
                    continue;
                String name = method.getName();
                if ("literal".equals(name) || "of".equals(name))
                    return method.invoke(null, value);
            }
            // This fallback ignores names, so which method it picks depends on getMethods order,
            // which Java leaves unspecified.
            for (Method method : component.getMethods())
            {
                if (Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0] == String.class
                        && component.isAssignableFrom(method.getReturnType()))
                    return method.invoke(null, value);
            }
        }
        catch (Throwable e)
        {
            throw new RuntimeException(e);
        }
        throw new IllegalStateException("Unable to create Component");
    }

    /**
     * Walks from the runtime class up through each superclass, so the first class that declares
     * the name wins and shadows any parent field of the same name. A missing field, a type that
     * getInt rejects, or an access refusal moves the search to the superclass. The fallback is
     * returned once the chain runs out.
     */
    static int intField(Object owner, String name, int fallback)
    {
        Class<?> type = owner.getClass();
        while (type != null)
        {
            try
            {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.getInt(owner);
            }
            catch (Throwable ignored)
            {
                type = type.getSuperclass();
            }
        }
        return fallback;
    }

    /**
     * Each failing factory candidate is skipped, and NoSuchMethodException is thrown only after
     * every overload has failed. The widget is added to the screen only once build returns
     * non-null, and it is returned so callers can relabel it later.
     */
    static Object addButton(Object screen, int x, int y, int w, int h, String label, Runnable action)
            throws Exception
    {
        Class<?> buttonClass = Class.forName("net.minecraft.client.gui.components.Button");
        Object message = text(label);
        Object button = null;

        for (Method factory : buttonClass.getMethods())
        {
            if (!Modifier.isStatic(factory.getModifiers()) || factory.getParameterCount() != 2)
                continue;

            Class<?>[] params = factory.getParameterTypes();
            // The second parameter must be an interface, because Proxy can only implement
            // interfaces.
            if (!params[0].isInstance(message) || !params[1].isInterface())
                continue;

            // A fresh proxy is made for each candidate, since its interface comes from that
            // candidate's second parameter.
            Object pressAction = Proxy.newProxyInstance(
                    params[1].getClassLoader(), new Class<?>[]{params[1]},
                    (proxy, proxyMethod, args) ->
                    {
                        // Object methods are answered locally, so the game can store, print or
                        // compare the handler without running the action.
                        if (proxyMethod.getDeclaringClass() == Object.class)
                        {
                            if ("toString".equals(proxyMethod.getName()))
                                return "PcButtonPress";
                            if ("hashCode".equals(proxyMethod.getName()))
                                return System.identityHashCode(proxy);
                            if ("equals".equals(proxyMethod.getName()))
                                return args != null && args.length > 0 && proxy == args[0];
                            return null;
                        }
                        // Every other interface method runs the action, whatever its name or
                        // arguments. It then returns a zero or null that fits the return type,
                        // because a proxy returning null for a primitive return type throws.
                        action.run();
                        return defaultValue(proxyMethod.getReturnType());
                    });

            try
            {
                Object builder = factory.invoke(null, message, pressAction);
                if (builder == null)
                    continue;

                // Position and size are applied to the builder before build, so the button is
                // created with them.
                applyBuilder(builder, x, y, w, h);
                Method build = findNoArg(builder.getClass(), "build");
                if (build == null)
                    continue;

                button = build.invoke(builder);
                if (button != null)
                    break;
            }
            catch (Throwable ignored)
            {
                // Try the next Button factory overload.
            }
        }

        if (button == null)
            throw new NoSuchMethodException("Minecraft Button.builder");

        addWidget(screen, button);
        return button;
    }

    /**
     * Tries public one-argument setMessage or setText methods that accept a Component and stops at
     * the first that succeeds. If none exists or all of them throw, the label stays unchanged and
     * nothing is reported.
     */
    static void setButtonLabel(Object button, String label)
    {
        Object message = text(label);
        for (Method method : button.getClass().getMethods())
        {
            if (method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(message)
                    && ("setMessage".equals(method.getName()) || "setText".equals(method.getName())))
            {
                try
                {
                    method.invoke(button, message);
                    return;
                }
                catch (Throwable ignored)
                {
                    // Try any other setter variant.
                }
            }
        }
    }

    /**
     * Tries all four sizing methods in turn, and invokeInts skips any that are absent. A builder
     * with only bounds gets its values from the third call, while one with pos and size gets them
     * from the first two.
     */
    private static void applyBuilder(Object builder, int x, int y, int w, int h)
    {
        invokeInts(builder, "pos", x, y);
        invokeInts(builder, "size", w, h);
        invokeInts(builder, "bounds", x, y, w, h);
        invokeInts(builder, "dimensions", x, y, w, h);
    }

    /**
     * Only methods with the given name whose parameters are all primitive int, and as many as
     * values, qualify. The first one that invokes without throwing ends the search, and its return
     * value is ignored.
     */
    private static void invokeInts(Object target, String name, int... values)
    {
        for (Method method : target.getClass().getMethods())
        {
            if (!name.equals(method.getName()) || method.getParameterCount() != values.length)
                continue;

            boolean allPrimitiveInt = true;
            for (Class<?> parameter : method.getParameterTypes())
            {
                if (parameter != Integer.TYPE)
                {
                    allPrimitiveInt = false;
                    break;
                }
            }
            if (!allPrimitiveInt)
                continue;

            // Each int is boxed into the Object array, and reflection unboxes it back for the int
            // parameters.
            Object[] args = new Object[values.length];
            for (int i = 0; i < values.length; i++)
                args[i] = values[i];
            try
            {
                method.invoke(target, args);
                return;
            }
            catch (Throwable ignored)
            {
                // Try the next matching method.
            }
        }
    }

    /**
     * Returns the first public zero-argument method with this name, or null; addButton treats null
     * as a failed candidate.
     */
    private static Method findNoArg(Class<?> owner, String name)
    {
        for (Method method : owner.getMethods())
            if (name.equals(method.getName()) && method.getParameterCount() == 0)
                return method;
        return null;
    }

    /**
     * Collects the declared methods of every class from the screen's runtime class upward, so
     * protected and private methods of parent screens are reachable. A one-argument method named
     * addRenderableWidget or addDrawableChild that accepts the widget is called at once. Otherwise
     * the first one-argument method whose return type can hold the widget is used.
     */
    private static void addWidget(Object screen, Object widget) throws Exception
    {
        List<Method> methods = new ArrayList<>();
        Class<?> owner = screen.getClass();
        while (owner != null)
        {
            methods.addAll(Arrays.asList(owner.getDeclaredMethods()));
            owner = owner.getSuperclass();
        }

        Method returnCompatible = null;
        for (Method method : methods)
        {
            if (method.getParameterCount() != 1 || !method.getParameterTypes()[0].isInstance(widget))
                continue;

            String name = method.getName();
            if ("addRenderableWidget".equals(name) || "addDrawableChild".equals(name))
            {
                method.setAccessible(true);
                method.invoke(screen, widget);
                return;
            }
            // Records a fallback without stopping the loop, so a later name match still takes
            // precedence.
            if (returnCompatible == null && method.getReturnType().isAssignableFrom(widget.getClass()))
                returnCompatible = method;
        }

        // This last fallback ignores name and return type, so it calls the first one-argument
        // method whose parameter accepts the widget's class.
        if (returnCompatible == null)
        {
            for (Method method : methods)
            {
                if (method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isAssignableFrom(widget.getClass()))
                {
                    returnCompatible = method;
                    break;
                }
            }
        }
        if (returnCompatible == null)
            throw new NoSuchMethodException("Screen add widget");
        // setAccessible is needed because the chosen method may be protected or private.
        returnCompatible.setAccessible(true);
        returnCompatible.invoke(screen, widget);
    }

    /**
     * Looks up a public onClose with getMethod. Any failure, including the method being absent, is
     * printed to stdout instead of thrown.
     */
    static void close(Object screen)
    {
        try
        {
            screen.getClass().getMethod("onClose").invoke(screen);
        }
        catch (Throwable failure)
        {
            System.out.println("[DualScreenHUD] ModMenu close failed: " + failure);
        }
    }

    /**
     * Returns null for void and reference types and the zero of each primitive type, so the press
     * proxy never returns null where a primitive is expected.
     */
    private static Object defaultValue(Class<?> returnType)
    {
        if (returnType == Void.TYPE || !returnType.isPrimitive())
            return null;
        if (returnType == Boolean.TYPE) return false;
        if (returnType == Byte.TYPE) return (byte) 0;
        if (returnType == Short.TYPE) return (short) 0;
        if (returnType == Integer.TYPE) return 0;
        if (returnType == Long.TYPE) return 0L;
        if (returnType == Float.TYPE) return 0F;
        if (returnType == Double.TYPE) return 0D;
        if (returnType == Character.TYPE) return '\0';
        return null;
    }
}
