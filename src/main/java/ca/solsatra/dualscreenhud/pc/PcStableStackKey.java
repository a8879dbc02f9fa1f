/*
 * Builds a text key for an item stack that does not depend on how many items it holds. visualState
 * tries three forms in turn, each reached by reflection: a one-item copy from copyWithCount, then
 * a copy() whose count is set to 1, and finally the stack's own string. The two finder methods
 * search the class hierarchy for those methods, and normalizeLeadingCount strips a leading count
 * from the later two forms.
 */
package ca.solsatra.dualscreenhud.pc;

import java.lang.reflect.Method;

/**
 * Produces a count-independent text key describing how an item stack looks.
 *
 * The supplied stack is never retained.
 */
public final class PcStableStackKey {
    private PcStableStackKey() {
    }

    /**
     * A null stack gives an empty key; if every form fails, the class name is the last resort.
     */
    public static String visualState(Object stack) {
        if (stack == null) {
            return "";
        }

        // Prefer a one-item copy made through copyWithCount(int).
        try {
            // Either name matches only a method taking a single int.
            Method copy = findOneIntMethod(stack.getClass(), "copyWithCount", "copyWithCountAndLimit");
            if (copy != null) {
                copy.setAccessible(true);
                // The string of this copy is returned as it is, without normalizeLeadingCount.
                Object clone = copy.invoke(stack, 1);
                if (clone != null) {
                    return String.valueOf(clone);
                }
            }
        } catch (Throwable ignored) {
            // Fall through to the next representation.
        }

        try {
            Method zeroCopy = findZeroArgMethod(stack.getClass(), "copy");
            if (zeroCopy != null) {
                zeroCopy.setAccessible(true);
                // The copy gets setCount(1) when it has that method, and its string is stripped
                // anyway, so a copy that kept its count still loses a leading number.
                Object clone = zeroCopy.invoke(stack);
                if (clone != null) {
                    Method setCount = findOneIntMethod(clone.getClass(), "setCount");
                    if (setCount != null) {
                        setCount.setAccessible(true);
                        setCount.invoke(clone, 1);
                    }
                    return normalizeLeadingCount(String.valueOf(clone));
                }
            }
        } catch (Throwable ignored) {
            // Fall through to the plain string form.
        }

        try {
            // Strip a leading stack count from the plain string form.
            return normalizeLeadingCount(String.valueOf(stack));
        } catch (Throwable ignored) {
            // Reached only if the stack's own toString throws.
            return stack.getClass().getName();
        }
    }

    /**
     * Walks from the given class up through its superclasses and returns the first declared method
     * with a wanted name and the required parameters. Within one class the winner follows
     * getDeclaredMethods order, not the order of the names list.
     */
    private static Method findZeroArgMethod(Class<?> type, String... names) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method candidate : current.getDeclaredMethods()) {
                if (candidate.getParameterCount() != 0) {
                    continue;
                }
                for (String expected : names) {
                    if (candidate.getName().equals(expected)) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only a single primitive int parameter matches; an Integer parameter does not.
     */
    private static Method findOneIntMethod(Class<?> type, String... names) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method candidate : current.getDeclaredMethods()) {
                Class<?>[] parameters = candidate.getParameterTypes();
                if (parameters.length != 1 || parameters[0] != int.class) {
                    continue;
                }
                for (String expected : names) {
                    if (candidate.getName().equals(expected)) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Removes a leading run of digits, and the whitespace around it, only when the digits are
     * followed by whitespace. For example, "16 stone" becomes "stone", while "stone", "16" and
     * "16x stone" come back unchanged, leading spaces included.
     */
    private static String normalizeLeadingCount(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        int start = 0;
        while (start < value.length() && Character.isWhitespace(value.charAt(start))) {
            start++;
        }
        int end = start;
        while (end < value.length() && Character.isDigit(value.charAt(end))) {
            end++;
        }
        if (end == start || end >= value.length() || !Character.isWhitespace(value.charAt(end))) {
            return value;
        }
        int remainderStart = end;
        while (remainderStart < value.length() && Character.isWhitespace(value.charAt(remainderStart))) {
            remainderStart++;
        }
        return value.substring(remainderStart);
    }
}
