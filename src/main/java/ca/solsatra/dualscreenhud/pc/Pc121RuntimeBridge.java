/*
 * Finds the player, the level and numeric player values on a client object by reflection, trying
 * lists of field or method names and then falling back to matching field types by name. Lookups
 * walk class hierarchies, skip null values, swallow reflection errors and return null when nothing
 * matches. useActiveHudProjection only prints a one-time notice.
 */
package ca.solsatra.dualscreenhud.pc;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * PC 1.21.x runtime support for reflective client, player and level lookups.
 */
public final class Pc121RuntimeBridge {
    private static volatile boolean projectionLogged;

    private Pc121RuntimeBridge() {}

    /**
     * The volatile flag with a locked recheck prints the notice at most once even across threads.
     */
    public static void useActiveHudProjection() {
        if (projectionLogged) return;
        synchronized (Pc121RuntimeBridge.class) {
            if (projectionLogged) return;
            projectionLogged = true;
            System.out.println("[DualScreenHUD] 1.21.x hotbar capture using Minecraft active HUD projection");
        }
    }

    public static Object findPlayer(Object client) {
        if (client == null) return null;
        // Names are tried in order at each class level, and the first non-null value wins.
        Object v = field(client, "field_1724", "player");
        if (v != null) return v;
        // Type names match by substring, so a field type containing ClientPlayer also matches.
        return fieldByType(client, "net.minecraft.class_746", "LocalPlayer", "ClientPlayer");
    }

    public static Object findLevel(Object client) {
        if (client == null) return null;
        Object v = field(client, "field_1687", "level", "world");
        if (v != null) return v;
        // When the client has no level field, the player is asked by method and then by field
        // before the client's field types are scanned.
        Object player = findPlayer(client);
        if (player != null) {
            v = call0(player, "method_37908", "getWorld", "level");
            if (v != null) return v;
            v = field(player, "field_1788", "level", "world");
            if (v != null) return v;
        }
        return fieldByType(client, "net.minecraft.class_638", "ClientLevel", "ClientWorld");
    }

    /**
     * Tries the given names first; if none yields a Number, block coordinates come from flooring
     * the position. Example: getX returning -3.2 floors to -4, rounding down rather than toward
     * zero.
     */
    public static Number numberMethod(Object player, String[] names) {
        if (player == null) return null;
        Number n = callNumber(player, names);
        if (n != null) return n;
        if (contains(names, "getBlockX")) return floorNumber(callNumber(player, new String[]{"method_23317", "getX"}));
        if (contains(names, "getBlockY")) return floorNumber(callNumber(player, new String[]{"method_23318", "getY"}));
        if (contains(names, "getBlockZ")) return floorNumber(callNumber(player, new String[]{"method_23321", "getZ"}));
        // Yaw falls back to a single numbered method name.
        if (contains(names, "getYRot") || contains(names, "getYaw")) return callNumber(player, new String[]{"method_36454"});
        return n;
    }

    /**
     * Returns a boxed Integer, or null when no position was found.
     */
    private static Number floorNumber(Number n) { return n == null ? null : (int)Math.floor(n.doubleValue()); }

    private static Number callNumber(Object player, String[] names) {
        if (names == null) return null;
        Class<?> cls = player.getClass();
        for (String name : names) {
            if (name == null) continue;
            // The public lookup covers inherited methods; the declared lookup only searches the
            // runtime class but reaches private ones. A non-Number result moves on to the next
            // name.
            try { Object v = cls.getMethod(name).invoke(player); if (v instanceof Number) return (Number)v; } catch (Throwable ignored) {}
            try { Method m = cls.getDeclaredMethod(name); m.setAccessible(true); Object v = m.invoke(player); if (v instanceof Number) return (Number)v; } catch (Throwable ignored) {}
        }
        return null;
    }

    private static Object call0(Object target, String... names) {
        Class<?> cls = target.getClass();
        for (String name : names) {
            try { Object v = cls.getMethod(name).invoke(target); if (v != null) return v; } catch (Throwable ignored) {}
            try { Method m = cls.getDeclaredMethod(name); m.setAccessible(true); Object v = m.invoke(target); if (v != null) return v; } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * All names are tried at one class level before moving to the superclass, so a subclass field
     * of any listed name wins over a superclass field.
     */
    private static Object field(Object target, String... names) {
        Class<?> cls = target.getClass();
        while (cls != null) {
            for (String name : names) {
                try { Field f = cls.getDeclaredField(name); f.setAccessible(true); Object v = f.get(target); if (v != null) return v; } catch (Throwable ignored) {}
            }
            cls = cls.getSuperclass();
        }
        return null;
    }

    /**
     * Returns the first non-null field, in declaration order, whose type name matches, searching
     * subclasses before superclasses.
     */
    private static Object fieldByType(Object target, String... typeNames) {
        Class<?> cls = target.getClass();
        while (cls != null) {
            for (Field f : cls.getDeclaredFields()) {
                String typeName = f.getType().getName();
                if (matches(typeName, typeNames)) {
                    try { f.setAccessible(true); Object v = f.get(target); if (v != null) return v; } catch (Throwable ignored) {}
                }
            }
            cls = cls.getSuperclass();
        }
        return null;
    }

    private static boolean matches(String typeName, String[] names) {
        if (typeName == null) return false;
        for (String name : names) if (name != null && (typeName.equals(name) || typeName.contains(name))) return true;
        return false;
    }

    private static boolean contains(String[] values, String value) {
        if (values == null) return false;
        // value is called on, so it must not be null, while null entries in values simply fail to
        // match.
        for (String v : values) if (value.equals(v)) return true;
        return false;
    }
}
