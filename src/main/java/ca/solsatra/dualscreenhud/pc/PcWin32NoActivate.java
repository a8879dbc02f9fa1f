/*
 * On Windows, replaces the companion window's window procedure through JNA, so that clicks and
 * touches do not activate it and touch presses reach the mod instead. Proc answers activation
 * messages with MA_NOACTIVATE, turns WM_POINTERDOWN into a client-space press for the mod's
 * queueNativePointerPress, and swallows pointer updates and releases. It also blocks mouse
 * messages promoted from touch, and button messages that arrive during the quarantine period.
 * Everything else goes to the previous procedure through CallWindowProcW. install fills the static
 * fields that Proc relies on, and isInstalled checks that the hooked window is still the companion
 * window.
 */
package ca.solsatra.dualscreenhud.pc;

import com.sun.jna.Callback;
import com.sun.jna.CallbackReference;
import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

public final class PcWin32NoActivate {
    private static final int WM_MOUSEACTIVATE = 0x0021;
    private static final int WM_MOUSEMOVE = 0x0200;
    private static final int WM_LBUTTONDOWN = 0x0201;
    private static final int WM_LBUTTONUP = 0x0202;
    private static final int WM_POINTERUPDATE = 0x0245;
    private static final int WM_POINTERDOWN = 0x0246;
    private static final int WM_POINTERUP = 0x0247;
    private static final int WM_POINTERACTIVATE = 0x024B;
    private static final long MA_NOACTIVATE = 3L;
    private static final int GWLP_WNDPROC = -4;
    /**
     * 140 ms. Each touch-related message pushes the quarantine deadline out to at least now plus
     * this.
     */
    private static final long TOUCH_MOUSE_QUARANTINE_NS = 140_000_000L;

    private static volatile long installedHwnd;
    private static volatile Pointer oldProc;
    /**
     * Holding a strong reference keeps the JNA callback and its native stub alive while the window
     * can still call it.
     */
    private static volatile WndProc callback;
    private static volatile Function callWindowProc;
    private static volatile Function screenToClient;
    private static volatile Function getMessageExtraInfo;
    private static volatile Object nativeMod;
    private static volatile Method queueNativePointerPress;
    private static volatile long touchMouseQuarantineUntilNs;
    private static volatile boolean loggedSuccess;
    private static volatile boolean loggedFailure;

    private PcWin32NoActivate() {}

    /** JNA callback signature for LRESULT CALLBACK WndProc(HWND, UINT, WPARAM, LPARAM). */
    public interface WndProc extends Callback {
        Pointer callback(Pointer hwnd, int msg, Pointer wParam, Pointer lParam);
    }

    private static final class Proc implements WndProc {
        @Override
        public Pointer callback(Pointer hwnd, int msg, Pointer wParam, Pointer lParam) {
            // The order matters: activation is answered first, pointer messages are handled before
            // mouse ones, and any exception falls through to the previous procedure.
            try {
                if (msg == WM_MOUSEACTIVATE || msg == WM_POINTERACTIVATE) {
                    return new Pointer(MA_NOACTIVATE);
                }
                if (msg == WM_POINTERDOWN) {
                    quarantineTouchMouse();
                    queueTouchPoint(Pointer.nativeValue(hwnd), Pointer.nativeValue(lParam));
                    // Returning zero without calling the previous procedure keeps it from seeing
                    // the press.
                    return Pointer.NULL;
                }
                if (msg == WM_POINTERUPDATE || msg == WM_POINTERUP) {
                    // Pointer movement and release are swallowed; only presses are queued.
                    quarantineTouchMouse();
                    return Pointer.NULL;
                }
                if ((msg == WM_MOUSEMOVE || msg == WM_LBUTTONDOWN || msg == WM_LBUTTONUP)
                        && isPromotedTouchMouse()) {
                    quarantineTouchMouse();
                    return Pointer.NULL;
                }
                // During quarantine, left-button messages are blocked even when they are not
                // flagged as promoted, but mouse moves still pass through.
                if ((msg == WM_LBUTTONDOWN || msg == WM_LBUTTONUP)
                        && System.nanoTime() < touchMouseQuarantineUntilNs) {
                    return Pointer.NULL;
                }
            } catch (Throwable ignored) {}
            return callOriginal(hwnd, msg, wParam, lParam);
        }
    }

    /**
     * Returns true when the hook is in place, either newly swapped in or already present on this
     * window. It returns false off Windows, when no window handle is found, or when any step
     * fails.
     */
    public static boolean install(Object mod) {
        try {
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (!os.contains("win")) return false;
            long hwnd = readLong(mod, "companionHwnd");
            if (hwnd == 0L) hwnd = resolveHwnd(mod);
            if (hwnd == 0L) return false;
            // Swapping again on the same window would return this class's own callback as the
            // previous procedure, so forwarding would loop back into it. Only the mod reference
            // and the queue method are refreshed.
            if (installedHwnd == hwnd && callback != null) {
                nativeMod = mod;
                ensureQueueMethod(mod);
                return true;
            }

            NativeLibrary user32 = NativeLibrary.getInstance("user32");
            Function setLong;
            // A 32-bit user32 exports only SetWindowLongW, so it is used when SetWindowLongPtrW is
            // absent.
            try { setLong = user32.getFunction("SetWindowLongPtrW"); }
            catch (Throwable ignored) { setLong = user32.getFunction("SetWindowLongW"); }
            Function call = user32.getFunction("CallWindowProcW");
            Function client = user32.getFunction("ScreenToClient");
            Function extraInfo = user32.getFunction("GetMessageExtraInfo");

            Proc next = new Proc();
            Pointer nextPointer = CallbackReference.getFunctionPointer(next);
            if (nextPointer == null || Pointer.nativeValue(nextPointer) == 0L) return false;
            Pointer hwndPointer = new Pointer(hwnd);
            Pointer previous = setLong.invokePointer(new Object[] { hwndPointer, GWLP_WNDPROC, nextPointer });
            // A zero previous value is treated as a failed swap, and none of the state below is
            // stored.
            if (previous == null || Pointer.nativeValue(previous) == 0L) return false;

            nativeMod = mod;
            ensureQueueMethod(mod);
            callWindowProc = call;
            screenToClient = client;
            getMessageExtraInfo = extraInfo;
            oldProc = previous;
            callback = next;
            installedHwnd = hwnd;
            // PcFocusCameraGuard.needsRestore reads this flag when its GLFW focus query fails.
            writeBoolean(mod, "nativeNoActivateApplied", true);
            if (!loggedSuccess) {
                loggedSuccess = true;
                System.out.println("[DualScreenHUD] 1.16.5 26.2-parity touch quarantine ACTIVE; WM_POINTER is bottom-only and promoted touch mouse is blocked");
            }
            return true;
        } catch (Throwable t) {
            if (!loggedFailure) {
                loggedFailure = true;
                System.out.println("[DualScreenHUD] 1.16.5 touch quarantine unavailable; guarded fallback remains active: " + rootMessage(t));
            }
            return false;
        }
    }

    public static boolean isInstalled(Object mod) {
        try {
            long hwnd = readLong(mod, "companionHwnd");
            if (hwnd == 0L) hwnd = resolveHwnd(mod);
            return hwnd != 0L && hwnd == installedHwnd && callback != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Before any install succeeds, messages get a zero result instead of being forwarded.
     */
    private static Pointer callOriginal(Pointer hwnd, int msg, Pointer wParam, Pointer lParam) {
        try {
            Function call = callWindowProc;
            Pointer previous = oldProc;
            if (call != null && previous != null && Pointer.nativeValue(previous) != 0L) {
                return call.invokePointer(new Object[]{previous, hwnd, msg, wParam, lParam});
            }
        } catch (Throwable ignored) {}
        return Pointer.NULL;
    }

    /**
     * The deadline only moves later. For example, with now = 1000 ms it becomes 1140 ms unless it
     * was already past that.
     */
    private static void quarantineTouchMouse() {
        long until = System.nanoTime() + TOUCH_MOUSE_QUARANTINE_NS;
        if (until > touchMouseQuarantineUntilNs) touchMouseQuarantineUntilNs = until;
    }

    /**
     * Masks off the low 8 bits of the message extra info and compares the rest with a fixed
     * signature, so pen and touch (bit 0x80) messages both match. Without GetMessageExtraInfo, or if the call fails, the answer is whether the
     * quarantine window is still open.
     */
    private static boolean isPromotedTouchMouse() {
        try {
            Function info = getMessageExtraInfo;
            if (info == null) return System.nanoTime() < touchMouseQuarantineUntilNs;
            // Only the low 32 bits of the pointer-sized result are compared.
            long extra = info.invokeLong(new Object[0]) & 0xFFFFFFFFL;
            return (extra & 0xFFFFFF00L) == 0xFF515700L;
        } catch (Throwable ignored) {
            return System.nanoTime() < touchMouseQuarantineUntilNs;
        }
    }

    private static void queueTouchPoint(long hwnd, long lParam) throws Exception {
        Object mod = nativeMod;
        Method queue = queueNativePointerPress;
        // Presses arriving before install has stored the mod and its queue method are dropped.
        if (mod == null || queue == null) return;
        int raw = (int) (lParam & 0xFFFFL);
        int rawY = (int) ((lParam >>> 16) & 0xFFFFL);
        // The lParam of WM_POINTERDOWN packs screen x and y as signed 16-bit values, so the short
        // casts keep negative coordinates on monitors left of or above the primary one. For
        // example, a raw 0xFFF6 becomes -10.
        int x = (short) raw;
        int y = (short) rawY;
        Function toClient = screenToClient;
        if (toClient != null) {
            // The 8-byte block is a POINT of two 32-bit ints that ScreenToClient converts in
            // place. If the call returns zero, the screen coordinates are passed on unchanged.
            Memory point = new Memory(8L);
            point.setInt(0L, x);
            point.setInt(4L, y);
            int ok = toClient.invokeInt(new Object[] { new Pointer(hwnd), point });
            if (ok != 0) { x = point.getInt(0L); y = point.getInt(4L); }
        }
        queue.invoke(mod, x, y);
    }

    /**
     * The method is resolved only once, so a later mod of another class keeps the first lookup.
     */
    private static void ensureQueueMethod(Object mod) throws Exception {
        if (queueNativePointerPress != null) return;
        Method m = method(mod.getClass(), "queueNativePointerPress", new Class<?>[] { int.class, int.class });
        m.setAccessible(true);
        queueNativePointerPress = m;
    }

    private static long resolveHwnd(Object mod) throws Exception {
        long companion = readLong(mod, "companionWindow");
        if (companion == 0L) return 0L;
        Object hwnd = Class.forName("org.lwjgl.glfw.GLFWNativeWin32")
                .getMethod("glfwGetWin32Window", long.class)
                .invoke(null, companion);
        return hwnd instanceof Number ? ((Number) hwnd).longValue() : 0L;
    }

    private static long readLong(Object mod, String name) throws Exception {
        Object value = field(mod.getClass(), name).get(mod);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    /**
     * Failures are ignored, so a mod without this field still gets the hook.
     */
    private static void writeBoolean(Object mod, String name, boolean value) {
        try { field(mod.getClass(), name).setBoolean(mod, value); } catch (Throwable ignored) {}
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Class<?> c = type;
        while (c != null) {
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f; }
            catch (NoSuchFieldException ignored) { c = c.getSuperclass(); }
        }
        throw new NoSuchFieldException(name);
    }

    private static Method method(Class<?> type, String name, Class<?>[] params) throws Exception {
        Class<?> c = type;
        while (c != null) {
            try { Method m = c.getDeclaredMethod(name, params); m.setAccessible(true); return m; }
            catch (NoSuchMethodException ignored) { c = c.getSuperclass(); }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Follows the cause chain to its end, stopping at a self-cause. For example, an
     * InvocationTargetException wrapping an UnsatisfiedLinkError reports the inner error.
     */
    private static String rootMessage(Throwable t) {
        Throwable c = t;
        while (c.getCause() != null && c.getCause() != c) c = c.getCause();
        String m = c.getMessage();
        return c.getClass().getSimpleName() + (m == null ? "" : ": " + m);
    }
}
