/*
 * Gathers wheel movement from raw mouse input and later replays it as scroll events. onRawMouse
 * adds each wheel delta to atomic vertical and horizontal totals when the mouse is focused and
 * outside the quiet period. flush drains both totals, turns them into notches and builds a
 * Runnable, which it either hands to a given static setter or runs at once. The Runnable calls a
 * scroll method picked by scoring the mouse handler's methods, or, when none is found, steps the
 * selected hotbar slot by reflection. Each kind of log line is printed once.
 */
package ca.solsatra.dualscreenhud.pc;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public final class PcRawWheelBridge {
    /**
     * These bits are tested in the raw input button flags. When both are set, the same wheel value
     * is added to both totals.
     */
    private static final int RI_MOUSE_WHEEL = 0x0400;
    private static final int RI_MOUSE_HWHEEL = 0x0800;
    private static final double WHEEL_DELTA = 120.0;
    private static final AtomicInteger VERTICAL = new AtomicInteger();
    private static final AtomicInteger HORIZONTAL = new AtomicInteger();
    private static volatile Method scrollMethod;
    private static volatile Class<?> scrollOwner;
    private static volatile boolean loggedScroll;
    private static volatile boolean loggedFallback;
    private static volatile boolean loggedFailure;

    private PcRawWheelBridge() {}

    /**
     * Events before the later of enabledAtNs and touchUntilNs are dropped. For example, with
     * enabledAtNs = 100 and touchUntilNs = 250, an event at 200 is ignored.
     */
    public static void onRawMouse(int flags, short wheel, boolean mouseFocused, long enabledAtNs, long touchUntilNs) {
        if (!mouseFocused) return;
        long now = System.nanoTime();
        if (now < Math.max(enabledAtNs, touchUntilNs)) return;
        // Widening the short keeps its sign, so a wheel value of -120 adds -120.
        int amount = wheel;
        if ((flags & RI_MOUSE_WHEEL) != 0) VERTICAL.addAndGet(amount);
        if ((flags & RI_MOUSE_HWHEEL) != 0) HORIZONTAL.addAndGet(amount);
    }

    public static void flush(Object mc, Object mouseHandler, long window, Method setter) {
        // getAndSet drains each total atomically, so events that arrive during a flush count
        // toward the next one.
        int vertical = VERTICAL.getAndSet(0);
        int horizontal = HORIZONTAL.getAndSet(0);
        if (vertical == 0 && horizontal == 0) return;
        // One notch is 120 units. For example, 240 gives 2.0, -120 gives -1.0 and 60 gives 0.5.
        // A tilt to the right is positive in raw input and negative in window input, so the
        // horizontal sign is flipped to match.
        final double y = vertical / WHEEL_DELTA;
        final double x = -horizontal / WHEEL_DELTA;
        // The Runnable captures the converted x and y, so a later run replays this batch only.
        Runnable run = new Runnable() {
            @Override public void run() {
                try {
                    Method scroll = resolveScroll(mouseHandler);
                    if (scroll != null) {
                        scroll.invoke(mouseHandler, window, x, y);
                        if (!loggedScroll) {
                            loggedScroll = true;
                            System.out.println("[DualScreenHUD] Raw Input mouse wheel forwarded through Minecraft MouseHandler: " + scroll.toString());
                        }
                        return;
                    }
                    // Only vertical movement reaches the fallback. Horizontal movement is dropped
                    // when no scroll method is found.
                    if (y != 0.0 && fallbackSelect(mc, y) && !loggedFallback) {
                        loggedFallback = true;
                        System.out.println("[DualScreenHUD] Raw Input mouse wheel fallback ACTIVE: direct selected-hotbar-slot update");
                    }
                } catch (Throwable t) {
                    if (!loggedFailure) {
                        loggedFailure = true;
                        System.out.println("[DualScreenHUD] mouse wheel forwarding failed safely: " + t.getClass().getSimpleName() + ": " + String.valueOf(t.getMessage()));
                    }
                }
            }
        };
        // The setter is invoked as a static method with the Runnable as its only argument. If the
        // setter is null, or invoking it throws, the Runnable runs directly on this thread.
        try {
            if (setter != null) {
                setter.setAccessible(true);
                setter.invoke(null, run);
            } else {
                run.run();
            }
        } catch (Throwable ignored) {
            try { run.run(); } catch (Throwable ignoredAgain) {}
        }
    }

    /**
     * The cache is keyed on the handler's class, so a handler of another class triggers a new
     * search. A search that finds nothing is not cached and runs again on the next flush.
     */
    private static Method resolveScroll(Object mouseHandler) {
        if (mouseHandler == null) return null;
        Class<?> owner = mouseHandler.getClass();
        Method cached = scrollMethod;
        if (cached != null && scrollOwner == owner) return cached;
        Method best = null;
        int bestScore = Integer.MIN_VALUE;
        for (Class<?> c = owner; c != null && c != Object.class; c = c.getSuperclass()) {
            Method[] methods;
            try { methods = c.getDeclaredMethods(); } catch (Throwable t) { continue; }
            for (Method m : methods) {
                try {
                    Class<?>[] p = m.getParameterTypes();
                    // Only void methods taking (long, double, double) are candidates, matching the
                    // (window, x, y) arguments passed to invoke.
                    if (p.length != 3 || p[0] != long.class || p[1] != double.class || p[2] != double.class || m.getReturnType() != void.class) continue;
                    String n = m.getName();
                    String lower = n.toLowerCase(Locale.ROOT);
                    // Every candidate starts at 10, so with no name bonus the first candidate
                    // still wins. A name containing "scroll" scores 1010, and "method_1606" alone
                    // scores 910. Ties keep the earlier method, and subclass methods are seen
                    // before superclass ones.
                    int score = 10;
                    if (lower.contains("scroll")) score += 1000;
                    if ("method_1606".equals(n)) score += 900;
                    if (lower.contains("mouse")) score += 100;
                    if (score > bestScore) { best = m; bestScore = score; }
                } catch (Throwable ignored) {}
            }
        }
        if (best != null) {
            // If setAccessible fails, the later invoke throws and the failure is logged once by
            // the Runnable.
            try { best.setAccessible(true); } catch (Throwable ignored) {}
            scrollMethod = best;
            scrollOwner = owner;
        }
        return best;
    }

    /**
     * Magnitude is ignored: y = 2.0 moves one slot, the same as 1.0.
     */
    private static boolean fallbackSelect(Object mc, double y) throws Exception {
        if (mc == null || y == 0.0) return false;
        Object player = fieldValue(mc, new String[] {"field_1724", "player"});
        if (player == null) return false;
        Object inventory = invokeNoArg(player, new String[] {"method_31548", "getInventory"});
        // If the accessor is missing, returns null or throws, the inventory is read from a field
        // instead.
        if (inventory == null) inventory = fieldValue(player, new String[] {"field_7514", "inventory"});
        if (inventory == null) return false;
        Field selected = findIntField(inventory.getClass(), new String[] {"field_7545", "selectedSlot", "selected"});
        if (selected == null) return false;
        selected.setAccessible(true);
        int current = selected.getInt(inventory);
        int step = (int) Math.signum(y);
        if (step == 0) return false;
        // Positive y moves to a lower slot, wrapping within 0..8. For example, current 0 with step
        // 1 gives -1, which wraps to 8. The loops also bring an out-of-range start back into
        // range: 20 with step -1 gives 21, then 12, then 3.
        int next = current - step;
        while (next < 0) next += 9;
        while (next >= 9) next -= 9;
        selected.setInt(inventory, next);
        return true;
    }

    /**
     * Names are tried in order, and each is searched up the class chain. Any exception, including
     * one thrown by the invoked method, moves on to the next class and then the next name.
     */
    private static Object invokeNoArg(Object target, String[] names) {
        if (target == null) return null;
        for (String name : names) {
            for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                try {
                    Method m = c.getDeclaredMethod(name);
                    if (m.getParameterTypes().length != 0) continue;
                    m.setAccessible(true);
                    return m.invoke(target);
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * Static fields and null values are skipped, so the result is the first non-null instance
     * value among the names, in order.
     */
    private static Object fieldValue(Object target, String[] names) {
        if (target == null) return null;
        for (String name : names) {
            for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    f.setAccessible(true);
                    Object v = f.get(target);
                    if (v != null) return v;
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * Only a non-static int field counts. A same-named field of another type is passed over in
     * favour of later names.
     */
    private static Field findIntField(Class<?> type, String[] names) {
        for (String name : names) {
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    if (!Modifier.isStatic(f.getModifiers()) && f.getType() == int.class) return f;
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }
}
