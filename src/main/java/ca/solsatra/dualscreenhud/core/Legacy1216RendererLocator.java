/*
 * Wraps a player's live renderer, as found by Pc121RenderCompat, into a Legacy1216GuiBridge
 * RenderHit tagged "live-renderer". Legacy1216GuiBridge's bestConcreteStateMethod picks which
 * state method of the renderer's class goes into the hit. That selector and the RenderHit
 * constructor are each looked up once and then reused from volatile statics. Any failure returns
 * null, and only the first failure is printed.
 */
package ca.solsatra.dualscreenhud.core;

import ca.solsatra.dualscreenhud.pc.Pc121RenderCompat;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Locates the live renderer for a player and wraps it, together with its best
 * concrete state method, into a Legacy1216GuiBridge RenderHit.
 */
final class Legacy1216RendererLocator {
    /**
     * Holds bestConcreteStateMethod once it has been resolved. Two threads that both see null each
     * resolve and store the same method.
     */
    private static volatile Method selector;
    private static volatile Constructor<?> hitCtor;
    /**
     * Makes sure only the first failure is logged. Later failures are silent.
     */
    private static volatile boolean loggedFailure;

    private Legacy1216RendererLocator() {}

    /**
     * Returns null when an argument is null, when no live renderer exists, or when the selector
     * returns no method. Otherwise it returns a RenderHit built from the renderer, the chosen
     * method and a fixed label.
     */
    static Object find(Object player, Class<?> liveRenderState) {
        if (player == null || liveRenderState == null) return null;
        try {
            Object renderer = Pc121RenderCompat.findLiveRenderer(player, liveRenderState);
            if (renderer == null) return null;
            Method sel = selector;
            if (sel == null) {
                sel = Legacy1216GuiBridge.class.getDeclaredMethod(
                    "bestConcreteStateMethod", Class.class, Class.class);
                sel.setAccessible(true);
                selector = sel;
            }
            Method hit;
            try {
                // The selector is a static method, so the target is null. It receives the
                // renderer's runtime class, not the declared type.
                hit = (Method) sel.invoke(null, renderer.getClass(), liveRenderState);
            } catch (InvocationTargetException e) {
                // Unchecked causes are rethrown bare, so the log names the real exception. A
                // checked cause stays wrapped.
                Throwable c = e.getCause();
                if (c instanceof RuntimeException) throw (RuntimeException) c;
                if (c instanceof Error) throw (Error) c;
                throw e;
            }
            if (hit == null) return null;
            // The chosen method may be non-public, so it is made accessible on every call.
            hit.setAccessible(true);
            Constructor<?> ctor = hitCtor;
            if (ctor == null) {
                // The class is loaded with this class's loader and is not initialized here.
                Class<?> hitClass = Class.forName(
                    "ca.solsatra.dualscreenhud.core.Legacy1216GuiBridge$RenderHit",
                    false,
                    Legacy1216RendererLocator.class.getClassLoader());
                ctor = hitClass.getDeclaredConstructor(Object.class, Method.class, String.class);
                ctor.setAccessible(true);
                hitCtor = ctor;
            }
            return ctor.newInstance(renderer, hit, "live-renderer");
        } catch (Throwable t) {
            if (!loggedFailure) {
                loggedFailure = true;
                System.out.println("[DualScreenHUD] live deferred renderer adapter failed safely: "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
            return null;
        }
    }
}
