/*
 * Stops a companion window on Windows from being activated when clicked, by swapping its window
 * procedure for a Java callback. A daemon thread started at client init polls another client
 * entrypoint of the mod for two long fields. When both are non-zero and the handle differs from
 * the one already hooked, install wraps a proxy in an LWJGL WindowProc stub and swaps it in with
 * SetWindowLongPtrW, keeping the previous procedure. The callback answers mouse and pointer
 * activation messages with no-activate codes and forwards every other message through
 * CallWindowProcW. Both Win32 calls use handles built at runtime with the foreign function API.
 * The volatile fields carry this state between the watcher thread and the thread that runs the
 * window procedure.
 */
package ca.solsatra.dualscreenhud.pc;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.Optional;

import net.fabricmc.api.ClientModInitializer;

/** Installs a direct Java 25 FFM Win32 WindowProc wrapper for the PC companion HWND. */
public final class PcWinNoActivateGuard implements ClientModInitializer
{
    /**
     * The Win32 index that selects the window procedure slot in SetWindowLongPtrW.
     */
    private static final int GWLP_WNDPROC = -4;
    private static final int WM_MOUSEACTIVATE = 0x0021;
    private static final int WM_POINTERACTIVATE = 0x024B;
    /**
     * Returned for the two activation messages, so Windows neither activates the window nor
     * discards the click.
     */
    private static final long MA_NOACTIVATE = 3L;
    private static final long PA_NOACTIVATE = 3L;
    /**
     * The handle currently wrapped, where zero means none; zero also makes the watcher poll
     * faster.
     */
    private static volatile long hookedHwnd;
    /**
     * The procedure replaced by install, which the callback forwards to; while it is zero the
     * callback answers 0.
     */
    private static volatile long oldWndProc;
    /**
     * The installed WindowProc stub, set by install and cleared when the companion handle drops to
     * zero.
     */
    private static volatile Object callbackObject;
    /**
     * The CallWindowProcW downcall, built once by initFfi, which sets ffiReady when it is done.
     */
    private static volatile MethodHandle callWindowProc;
    private static volatile boolean ffiReady;
    private static volatile boolean stopped;
    /**
     * The last line logOnce printed, so a retry that keeps failing the same way is printed only
     * once.
     */
    private static volatile String lastLog;

    /**
     * Starts the watcher only when os.name contains "win", ignoring case. It runs as a daemon
     * thread, so it never keeps the JVM alive.
     */
    @Override
    public void onInitializeClient()
    {
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win"))
            return;
        Thread thread = new Thread(PcWinNoActivateGuard::watch, "DualScreenHUD-PC-NoActivate-Guard");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Loops until stopped is set or the thread is interrupted. Each pass reads companionHwnd and
     * companionWindow from the entrypoint and installs when both are non-zero and the companion
     * differs from hookedHwnd, for example a new handle after the window is re-created. When a
     * companion seen earlier drops to zero, the stored hook state is cleared so the next non-zero
     * handle is hooked afresh.
     */
    private static void watch()
    {
        long lastCompanion = 0L;
        while (!stopped)
        {
            try
            {
                Object entrypoint = findDualScreenHudEntrypoint();
                if (entrypoint != null)
                {
                    long companion = longField(entrypoint, "companionHwnd");
                    long game = longField(entrypoint, "companionWindow");
                    if (companion != 0L && game != 0L)
                    {
                        lastCompanion = companion;
                        if (hookedHwnd != companion)
                            install(companion);
                    }
                    else if (lastCompanion != 0L && companion == 0L)
                    {
                        hookedHwnd = 0L;
                        oldWndProc = 0L;
                        callbackObject = null;
                        lastCompanion = 0L;
                    }
                }
                // Polls every 20 ms until a hook exists, then every 200 ms.
                Thread.sleep(hookedHwnd == 0L ? 20L : 200L);
            }
            catch (InterruptedException interrupted)
            {
                // Restores the interrupt flag and ends the thread.
                Thread.currentThread().interrupt();
                return;
            }
            catch (Throwable failure)
            {
                // Any other failure, such as install throwing, is logged once per distinct message
                // and retried after 500 ms.
                logOnce("native no-activate guard retry: " + message(failure));
                try
                {
                    Thread.sleep(500L);
                }
                catch (InterruptedException interrupted)
                {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Asks Fabric Loader, through reflection, for all "client" entrypoints and returns the one
     * whose class is exactly PcNativeMod. It returns null when that entrypoint is absent or
     * anything fails, and the loop treats that as not ready.
     */
    private static Object findDualScreenHudEntrypoint()
    {
        try
        {
            Class<?> loaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object loader = loaderClass.getMethod("getInstance").invoke(null);
            Class<?> entrypointClass = Class.forName("net.fabricmc.api.ClientModInitializer");
            Object containers = loaderClass.getMethod("getEntrypointContainers", String.class, Class.class)
                    .invoke(loader, "client", entrypointClass);
            if (!(containers instanceof Iterable<?>))
                return null;
            for (Object container : (Iterable<?>) containers)
            {
                Object entrypoint = container.getClass().getMethod("getEntrypoint").invoke(container);
                if (entrypoint != null && entrypoint.getClass().getName()
                        .equals("ca.solsatra.dualscreenhud.pc.PcNativeMod"))
                    return entrypoint;
            }
        }
        catch (Throwable ignored)
        {
            // Retried from the guard loop.
        }
        return null;
    }

    /**
     * Reads a field declared on the runtime class itself, not on its superclasses. Any Number is
     * widened to long, while a missing field, a null value or a non-numeric value gives 0, which
     * watch treats as absent.
     */
    private static long longField(Object owner, String name)
    {
        try
        {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(owner);
            return value instanceof Number number ? number.longValue() : 0L;
        }
        catch (Throwable ignored)
        {
            return 0L;
        }
    }

    /**
     * Synchronized, so concurrent installs are serialized, and the early return repeats the
     * watcher's check under the lock. oldWndProc, callbackObject and hookedHwnd are set only after
     * the swap succeeds.
     */
    private static synchronized void install(long companion) throws Throwable
    {
        if (companion == 0L || companion == hookedHwnd)
            return;
        initFfi();

        Class<?> procInterface = Class.forName("org.lwjgl.system.windows.WindowProcI");
        Class<?> procClass = Class.forName("org.lwjgl.system.windows.WindowProc");
        Object proc = Proxy.newProxyInstance(procInterface.getClassLoader(), new Class<?>[]{procInterface},
                (proxy, method, args) ->
                {
                    // Default methods (address(), the native callback entry) run as the interface defines them.
                    if (method.isDefault())
                        return InvocationHandler.invokeDefault(proxy, method, args);
                    String name = method.getName();
                    // Arguments arrive as hwnd, message, wParam and lParam. Widening through
                    // Number works whether each value is boxed as an int or a long.
                    if ("invoke".equals(name) && args != null && args.length >= 4)
                    {
                        long hwnd = ((Number) args[0]).longValue();
                        int message = ((Number) args[1]).intValue();
                        long wParam = ((Number) args[2]).longValue();
                        long lParam = ((Number) args[3]).longValue();
                        if (message == WM_MOUSEACTIVATE)
                            return MA_NOACTIVATE;
                        if (message == WM_POINTERACTIVATE)
                            return PA_NOACTIVATE;
                        // Both values are read into locals once, so a concurrent reset by watch
                        // cannot change them between the check and the call.
                        long previous = oldWndProc;
                        MethodHandle callNext = callWindowProc;
                        // With nothing to forward to, every message other than the two activation
                        // messages gets 0.
                        if (previous == 0L || callNext == null)
                            return 0L;
                        // invokeWithArguments adapts the boxed values to the long, long, int,
                        // long, long signature that initFfi declared.
                        Object result = callNext.invokeWithArguments(
                                previous, hwnd, message, wParam, lParam);
                        return result instanceof Number number ? number.longValue() : 0L;
                    }
                    if ("toString".equals(name))
                        return "PcWinNoActivateWndProc";
                    if ("hashCode".equals(name))
                        return System.identityHashCode(proxy);
                    if ("equals".equals(name))
                        return proxy == (args != null && args.length != 0 ? args[0] : null);
                    // Any other abstract method gets a zero of its return type.
                    return primitiveDefault(method.getReturnType());
                });

        // Prefers a static create whose parameter type is a supertype of the proxy's interface,
        // then falls back to any static one-argument create.
        Method create = null;
        for (Method method : procClass.getMethods())
        {
            if (Modifier.isStatic(method.getModifiers()) && method.getName().equals("create")
                    && method.getParameterCount() == 1 && method.getParameterTypes()[0].isAssignableFrom(procInterface))
            {
                create = method;
                break;
            }
        }
        if (create == null)
            for (Method method : procClass.getMethods())
                if (Modifier.isStatic(method.getModifiers()) && method.getName().equals("create")
                        && method.getParameterCount() == 1)
                {
                    create = method;
                    break;
                }
        if (create == null)
            throw new NoSuchMethodException("WindowProc.create");
        Object winProc = create.invoke(null, proc);
        // The window will call the stub's native address.
        long callback = ((Number) winProc.getClass().getMethod("address").invoke(winProc)).longValue();
        if (callback == 0L)
            throw new IllegalStateException("WindowProc callback address is 0");

        // SetWindowLongPtrW returns the procedure it replaced, which is kept for forwarding and
        // must be non-zero.
        MethodHandle setWindowLongPtr = downcall("SetWindowLongPtrW", "long", "long", "int", "long");
        Object result = setWindowLongPtr.invokeWithArguments(companion,
                GWLP_WNDPROC, callback);
        long previous = result instanceof Number number ? number.longValue() : 0L;
        if (previous == 0L)
        {
            // The window never got this callback, so its native stub is freed before the retry.
            winProc.getClass().getMethod("free").invoke(winProc);
            throw new IllegalStateException("SetWindowLongPtrW(GWLP_WNDPROC) returned 0");
        }

        oldWndProc = previous;
        callbackObject = winProc;
        hookedHwnd = companion;
        System.out.println("[DualScreenHUD] Java 25 native WndProc no-activate guard installed for companion HWND 0x"
                + Long.toHexString(companion));
    }

    /**
     * Builds the CallWindowProcW handle once; after that, ffiReady turns later calls into no-ops.
     */
    private static synchronized void initFfi() throws Throwable
    {
        if (ffiReady)
            return;
        callWindowProc = downcall("CallWindowProcW", "long", "long", "long", "int", "long", "long");
        ffiReady = true;
    }

    /**
     * Every foreign-API type is reached by name. The method looks the symbol up in user32 using
     * the global arena and builds a FunctionDescriptor from JAVA_INT and JAVA_LONG layouts. It
     * then takes the first downcallHandle overload whose first two parameters fit a MemorySegment
     * and a FunctionDescriptor, filling any extra parameters with an empty array or a primitive
     * zero.
     */
    private static MethodHandle downcall(String symbolName, String returnType, String... argumentTypes)
            throws Throwable
    {
        // Loading Arena first means a runtime without the foreign API fails here with
        // ClassNotFoundException.
        Class.forName("java.lang.foreign.Arena");
        Class<?> lookupClass = Class.forName("java.lang.foreign.SymbolLookup");
        Class<?> linkerClass = Class.forName("java.lang.foreign.Linker");
        Class<?> descriptorClass = Class.forName("java.lang.foreign.FunctionDescriptor");
        Class<?> layoutClass = Class.forName("java.lang.foreign.MemoryLayout");
        Class<?> valueClass = Class.forName("java.lang.foreign.ValueLayout");
        Class<?> segmentClass = Class.forName("java.lang.foreign.MemorySegment");

        // The global arena is never closed, so user32 stays loaded for the JVM's lifetime.
        Object arena = ArenaHolder.ARENA;
        Object lookup = null;
        for (Method method : lookupClass.getMethods())
            if (Modifier.isStatic(method.getModifiers()) && method.getName().equals("libraryLookup")
                    && method.getParameterCount() == 2 && method.getParameterTypes()[0] == String.class)
            {
                lookup = method.invoke(null, "user32", arena);
                break;
            }
        if (lookup == null)
            throw new IllegalStateException("SymbolLookup.libraryLookup(user32) unavailable");
        Object symbolOptional = lookupClass.getMethod("find", String.class).invoke(lookup, symbolName);
        // An empty Optional, or a result that is not an Optional, becomes an UnsatisfiedLinkError
        // named after the symbol.
        Object symbol = symbolOptional instanceof Optional<?> optional && optional.isPresent() ? optional.get() : null;
        if (symbol == null)
            throw new UnsatisfiedLinkError(symbolName);

        Object returnLayout = layout(valueClass, returnType);
        // The argument layouts are passed as the MemoryLayout varargs array of
        // FunctionDescriptor.of, so the array's component type must be MemoryLayout.
        Object argLayouts = Array.newInstance(layoutClass, argumentTypes.length);
        for (int i = 0; i < argumentTypes.length; i++)
            Array.set(argLayouts, i, layout(valueClass, argumentTypes[i]));

        Method descriptorFactory = null;
        for (Method method : descriptorClass.getMethods())
            if (Modifier.isStatic(method.getModifiers()) && method.getName().equals("of")
                    && method.getParameterCount() == 2)
            {
                descriptorFactory = method;
                break;
            }
        if (descriptorFactory == null)
            throw new NoSuchMethodException("FunctionDescriptor.of");
        Object descriptor = descriptorFactory.invoke(null, returnLayout, argLayouts);
        Object linker = linkerClass.getMethod("nativeLinker").invoke(null);

        for (Method method : linkerClass.getMethods())
        {
            if (!method.getName().equals("downcallHandle") || method.getParameterCount() < 2)
                continue;
            Class<?>[] types = method.getParameterTypes();
            if (types[0].isAssignableFrom(segmentClass) || segmentClass.isAssignableFrom(types[0]))
                if (types[1].isAssignableFrom(descriptorClass) || descriptorClass.isAssignableFrom(types[1]))
                {
                    Object[] args = new Object[method.getParameterCount()];
                    args[0] = symbol;
                    args[1] = descriptor;
                    for (int i = 2; i < args.length; i++)
                        args[i] = types[i].isArray() ? Array.newInstance(types[i].getComponentType(), 0) : primitiveDefault(types[i]);
                    Object handle = method.invoke(linker, args);
                    if (handle instanceof MethodHandle mh)
                        return mh;
                }
        }
        throw new NoSuchMethodException("Linker.downcallHandle");
    }

    /**
     * Maps "int" to JAVA_INT and every other name to JAVA_LONG. For CallWindowProcW, the message
     * argument becomes JAVA_INT and the other four arguments and the return value become
     * JAVA_LONG.
     */
    private static Object layout(Class<?> valueClass, String type) throws Exception
    {
        String fieldName = "int".equals(type) ? "JAVA_INT" : "JAVA_LONG";
        return valueClass.getField(fieldName).get(null);
    }

    /**
     * Supplies the same zeros both as proxy returns and as padding for extra downcallHandle
     * arguments; it returns null for reference types.
     */
    private static Object primitiveDefault(Class<?> type)
    {
        if (!type.isPrimitive()) return null;
        if (type == Boolean.TYPE) return false;
        if (type == Byte.TYPE) return (byte) 0;
        if (type == Short.TYPE) return (short) 0;
        if (type == Integer.TYPE) return 0;
        if (type == Long.TYPE) return 0L;
        if (type == Float.TYPE) return 0F;
        if (type == Double.TYPE) return 0D;
        if (type == Character.TYPE) return '\0';
        return null;
    }

    /**
     * Follows getCause to the deepest cause, stopping at a self-cause, so reflective wrappers such
     * as InvocationTargetException show the real failure, for example "UnsatisfiedLinkError:
     * SetWindowLongPtrW".
     */
    private static String message(Throwable throwable)
    {
        Throwable root = throwable;
        while (root.getCause() != null && root.getCause() != root)
            root = root.getCause();
        String message = root.getMessage();
        return root.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }

    /**
     * Suppresses only consecutive repeats, so two messages that alternate are printed every time.
     */
    private static void logOnce(String message)
    {
        if (message.equals(lastLog)) return;
        lastLog = message;
        System.out.println("[DualScreenHUD] " + message);
    }

    /**
     * The global arena is fetched only when downcall first reads ARENA. A failure there surfaces
     * as ExceptionInInitializerError, and later reads get NoClassDefFoundError.
     */
    private static final class ArenaHolder
    {
        static final Object ARENA = create();

        private static Object create()
        {
            try
            {
                return Class.forName("java.lang.foreign.Arena").getMethod("global").invoke(null);
            }
            catch (Throwable throwable)
            {
                throw new ExceptionInInitializerError(throwable);
            }
        }
    }
}
