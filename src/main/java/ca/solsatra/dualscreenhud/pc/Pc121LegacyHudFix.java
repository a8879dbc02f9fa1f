/*
 * Fills PcLegacyHudOverlay's static blitSprite field with a sprite-drawing method picked by
 * signature from the class of a resolved object. It then clears blitDisabled. A non-null
 * blitSprite makes later calls return at once, so the first successful binding stays. The logged
 * flag is shared, so only the first outcome is printed, whether success or failure.
 */
package ca.solsatra.dualscreenhud.pc;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Function;

/**
 * Binds PcLegacyHudOverlay's blitSprite handle by discovering the sprite method
 * on the resolved object by its signature.
 */
public final class Pc121LegacyHudFix {
    private static volatile boolean logged;

    private Pc121LegacyHudFix() {}

    public static void afterResolve(Object result) {
        if (result == null) return;
        try {
            Class<?> hud = Class.forName(
                "ca.solsatra.dualscreenhud.pc.PcLegacyHudOverlay", false,
                Pc121LegacyHudFix.class.getClassLoader());
            Field field = hud.getDeclaredField("blitSprite");
            field.setAccessible(true);
            // Returns early when a method is already bound, so an earlier binding is never
            // replaced.
            if (field.get(null) != null) return;
            Method method = findSpriteMethod(result.getClass());
            if (method == null) return;
            method.setAccessible(true);
            field.set(null, method);
            try {
                // Clearing blitDisabled is optional. If that field is absent, the binding still
                // stands.
                Field disabled = hud.getDeclaredField("blitDisabled");
                disabled.setAccessible(true);
                disabled.setBoolean(null, false);
            } catch (Throwable ignored) {}
            if (!logged) {
                logged = true;
                System.out.println("[DualScreenHUD] 1.21.x intermediary HUD sprite renderer resolved: " + method);
            }
        } catch (Throwable t) {
            if (!logged) {
                logged = true;
                System.out.println("[DualScreenHUD] 1.21.x HUD sprite resolver failed safely: " + root(t));
            }
        }
    }

    /**
     * Scans public methods (inherited ones included), then methods declared on the class (private
     * ones included). The candidate with the fewest parameters wins, and on a tie the first one
     * found is kept.
     */
    private static Method findSpriteMethod(Class<?> type) {
        Method best = null;
        for (Method method : type.getMethods()) {
            if (isCandidate(method)) best = prefer(best, method);
        }
        for (Method method : type.getDeclaredMethods()) {
            if (isCandidate(method)) best = prefer(best, method);
        }
        return best;
    }

    private static Method prefer(Method existing, Method candidate) {
        if (existing == null) return candidate;
        // Choose the overload with the fewest parameters.
        return candidate.getParameterCount() < existing.getParameterCount() ? candidate : existing;
    }

    /**
     * Needs a void method with 5 to 8 parameters: exactly one identifier and exactly four ints,
     * with any others drawn from the allowed types. For example, (RenderPipeline, Identifier, int,
     * int, int, int) qualifies. Adding one more int makes five ints and is rejected.
     */
    private static boolean isCandidate(Method method) {
        if (method.getReturnType() != Void.TYPE) return false;
        Class<?>[] p = method.getParameterTypes();
        if (p.length < 5 || p.length > 8) return false;
        int ids = 0;
        int ints = 0;
        for (Class<?> type : p) {
            String name = type.getName();
            if (isIdentifier(type)) ids++;
            else if (type == Integer.TYPE) ints++;
            else if (type == Float.TYPE || type == Double.TYPE || type == Boolean.TYPE || type.isEnum()
                || Function.class.isAssignableFrom(type) || name.endsWith("RenderPipeline")
                || name.contains("pipeline.RenderPipeline")) {
                // Allowed extra parameter types.
            } else {
                return false;
            }
        }
        return ids == 1 && ints == 4;
    }

    /**
     * Matches on the type name alone, so the type's class never has to be loaded here.
     */
    private static boolean isIdentifier(Class<?> type) {
        String name = type.getName();
        return name.equals("net.minecraft.class_2960") || name.endsWith(".ResourceLocation") ||
            name.endsWith(".Identifier");
    }

    private static Throwable root(Throwable t) {
        Throwable cursor = t;
        while (cursor.getCause() != null && cursor.getCause() != cursor) cursor = cursor.getCause();
        return cursor;
    }
}
