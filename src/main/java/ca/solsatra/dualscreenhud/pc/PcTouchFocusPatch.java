/*
 * Admits one click per press through a latch kept per mod object. allowClick takes the latch and
 * records the time. maintain polls GLFW for the left button on the handle read from the mod's
 * companionWindow field and releases the latch once the button has stayed up long enough.
 * allowClick never releases the latch itself, so maintain has to keep being called or the latch
 * stays taken.
 */
package ca.solsatra.dualscreenhud.pc;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Companion touch click latching.
 *
 * Each physical press on the companion window is accepted at most once; the
 * latch is released after the left button has been up for a short quiet
 * period, or after a fail-safe timeout.
 */
public final class PcTouchFocusPatch {
    /**
     * Timings in nanoseconds: 60 ms of release, 180 ms between accepted clicks, and a 2.5 s
     * fail-safe.
     */
    private static final long RELEASE_QUIET_NS = 60L * 1_000_000L;
    private static final long MIN_CLICK_GAP_NS = 180L * 1_000_000L;
    private static final long FAILSAFE_NS = 2_500L * 1_000_000L;

    private static final int GLFW_PRESS = 1;
    /**
     * Evaluates to 0, the left-button value passed to glfwGetMouseButton.
     */
    private static final int GLFW_MOUSE_BUTTON_LEFT = GLFW_PRESS - 1;

    /**
     * Weak keys let a discarded mod's state be dropped; all access goes through state(), which
     * locks the map because WeakHashMap is unsynchronized.
     */
    private static final Map<Object, State> STATES = new WeakHashMap<Object, State>();

    private PcTouchFocusPatch() {
    }

    /**
     * Creates the State on first use, so a mod seen for the first time starts unlatched with no
     * accepted click.
     */
    private static State state(Object mod) {
        synchronized (STATES) {
            State s = STATES.get(mod);
            if (s == null) {
                s = new State();
                STATES.put(mod, s);
            }
            return s;
        }
    }

    /**
     * Accepts a click unless one is still latched or the previous accepted
     * click was too recent.
     */
    public static boolean allowClick(Object mod) {
        State state = state(mod);
        long now = System.nanoTime();
        synchronized (state) {
            if (state.latched) return false;
            // A zero lastAcceptedNs marks that no click was accepted yet, so the first click is
            // checked only against the latch; later clicks within 180 ms of the last accepted one
            // are refused.
            if (state.lastAcceptedNs != 0L && now - state.lastAcceptedNs < MIN_CLICK_GAP_NS) return false;
            state.latched = true;
            state.lastAcceptedNs = now;
            state.releaseSinceNs = 0L;
            return true;
        }
    }

    public static void arm(Object mod) {
        // Intentionally a no-op.
    }

    /**
     * Returns at once while unlatched. Otherwise it applies the 2.5 s fail-safe first, then probes
     * the button outside the lock so the reflective GLFW call does not block allowClick.
     */
    public static void maintain(Object mod) {
        State state = state(mod);
        long now = System.nanoTime();
        boolean latched;
        synchronized (state) {
            latched = state.latched;
            if (!latched) return;
            if (now - state.lastAcceptedNs >= FAILSAFE_NS) {
                state.latched = false;
                state.releaseSinceNs = 0L;
                return;
            }
        }

        // probed stays false when the window field is zero or the call fails or returns a
        // non-number, and those cases count as released below.
        boolean probed = false;
        boolean down = false;
        try {
            long companion = getLongField(mod, "companionWindow");
            if (companion != 0L) {
                Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW", false, mod.getClass().getClassLoader());
                Method mouse = glfw.getMethod("glfwGetMouseButton", long.class, int.class);
                Object result = mouse.invoke(null, companion, GLFW_MOUSE_BUTTON_LEFT);
                if (result instanceof Number) {
                    down = ((Number) result).intValue() == GLFW_PRESS;
                    probed = true;
                }
            }
        } catch (Throwable ignored) {
            // Without a probe the button is treated as released.
        }

        // The latch is checked again because it may have been released while the lock was not
        // held.
        synchronized (state) {
            if (!state.latched) return;
            if (probed && down) {
                state.releaseSinceNs = 0L;
                return;
            }
            // The first released poll only records the time. Example: accept at 0 ms, first
            // release seen at 50 ms; a poll at 120 ms has 70 ms quiet but only 120 ms since
            // accept, so the latch holds until a poll at or after 180 ms.
            if (state.releaseSinceNs == 0L) {
                state.releaseSinceNs = now;
                return;
            }
            if (now - state.releaseSinceNs >= RELEASE_QUIET_NS && now - state.lastAcceptedNs >= MIN_CLICK_GAP_NS) {
                state.latched = false;
                state.releaseSinceNs = 0L;
            }
        }
    }

    /**
     * Walks up the class hierarchy for the field; a missing field or a non-numeric value gives 0,
     * which maintain treats as no window.
     */
    private static long getLongField(Object target, String name) throws Exception {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                Object value = f.get(target);
                return value instanceof Number ? ((Number) value).longValue() : 0L;
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        return 0L;
    }

    /**
     * latched marks an accepted press not yet released, lastAcceptedNs its time, and
     * releaseSinceNs the first poll that saw the button up, with 0 meaning none.
     */
    private static final class State {
        boolean latched;
        long lastAcceptedNs;
        long releaseSinceNs;
    }
}
