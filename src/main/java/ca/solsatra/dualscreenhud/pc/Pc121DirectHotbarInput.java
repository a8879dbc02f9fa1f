/*
 * Selects a hotbar slot on the client side by writing it into the player's inventory and then
 * asking the client's interaction object to sync the selection. Every lookup tries a fixed list of
 * names in order; the inventory lookup falls back to scanning for methods by return type. Nothing
 * is cached, so each call repeats all the reflection. Any missing link returns false, and the
 * success message is printed once.
 */
package ca.solsatra.dualscreenhud.pc;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/** Direct client-side hotbar slot selection. */
public final class Pc121DirectHotbarInput {
    /**
     * Set on the first success so the "ACTIVE" line prints only once across threads.
     */
    private static final AtomicBoolean LOGGED = new AtomicBoolean();

    private Pc121DirectHotbarInput() {}

    /**
     * Clamps the slot to 0..8, so -3 becomes 0 and 12 becomes 8. It returns true once the slot is
     * written, even if the later sync finds nothing.
     */
    public static boolean selectSlot(int zeroBasedSlot) {
        int slot = Math.max(0, Math.min(8, zeroBasedSlot));
        try {
            Object client = minecraft();
            if (client == null) return false;
            Object player = Pc121RuntimeBridge.findPlayer(client);
            if (player == null) return false;
            Object inventory = inventory(player);
            if (inventory == null) return false;
            if (!setSlot(inventory, slot)) return false;
            // Runs only after a successful write. Its own failures are swallowed, so they never
            // turn the result false.
            sync(client);
            if (LOGGED.compareAndSet(false, true)) {
                System.out.println("[DualScreenHUD] direct intermediary hotbar selection ACTIVE: " +
                    inventory.getClass().getName());
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The class is loaded without initializing it. The first no-argument static method in the name
     * list that returns non-null supplies the client. Only methods declared on that class itself
     * are seen.
     */
    private static Object minecraft() throws Exception {
        Class<?> cls = Class.forName("net.minecraft.class_310", false,
            Pc121DirectHotbarInput.class.getClassLoader());
        for (String name : new String[] {"method_1551", "getInstance"}) {
            try {
                Method method = cls.getDeclaredMethod(name);
                method.setAccessible(true);
                Object value = method.invoke(null);
                if (value != null) return value;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * For each name, a public method (inherited ones included) is tried first, then a method
     * declared directly on the player's runtime class.
     */
    private static Object inventory(Object player) {
        for (String name : new String[] {"method_31548", "getInventory"}) {
            try {
                Method method = player.getClass().getMethod(name);
                method.setAccessible(true);
                Object value = method.invoke(player);
                if (value != null) return value;
            } catch (Throwable ignored) {}
            try {
                Method method = player.getClass().getDeclaredMethod(name);
                method.setAccessible(true);
                Object value = method.invoke(player);
                if (value != null) return value;
            } catch (Throwable ignored) {}
        }
        // Last resort: walks up the hierarchy and invokes any no-argument method whose return type
        // name matches one of three patterns. The first non-null result wins.
        for (Class<?> cursor = player.getClass(); cursor != null; cursor = cursor.getSuperclass()) {
            for (Method method : cursor.getDeclaredMethods()) {
                try {
                    if (method.getParameterCount() != 0) continue;
                    String returnType = method.getReturnType().getName();
                    if (!returnType.equals("net.minecraft.class_1661") &&
                        !returnType.endsWith(".Inventory") &&
                        !returnType.contains("PlayerInventory")) continue;
                    method.setAccessible(true);
                    Object value = method.invoke(player);
                    if (value != null) return value;
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * Direct field writes are tried before any setter, so a matching int field always takes
     * priority.
     */
    private static boolean setSlot(Object inventory, int slot) {
        for (String name : new String[] {"field_7545", "selectedSlot", "selected"}) {
            for (Class<?> cursor = inventory.getClass(); cursor != null; cursor = cursor.getSuperclass()) {
                try {
                    Field field = cursor.getDeclaredField(name);
                    // A field with that name but a non-int type is skipped, and the search moves
                    // on to the superclass.
                    if (field.getType() != Integer.TYPE) continue;
                    field.setAccessible(true);
                    field.setInt(inventory, slot);
                    return true;
                } catch (Throwable ignored) {}
            }
        }
        for (String name : new String[] {"method_67532", "setSelectedSlot", "setSelected"}) {
            for (Class<?> cursor = inventory.getClass(); cursor != null; cursor = cursor.getSuperclass()) {
                try {
                    // Only one-argument int setters are considered, searched from the runtime
                    // class upward.
                    Method method = cursor.getDeclaredMethod(name, Integer.TYPE);
                    method.setAccessible(true);
                    method.invoke(inventory, slot);
                    return true;
                } catch (Throwable ignored) {}
            }
        }
        return false;
    }

    /**
     * Finds the first non-null value among the listed client fields and calls one of its
     * no-argument sync methods. It returns quietly if any step fails.
     */
    private static void sync(Object client) {
        try {
            Object interactionManager = null;
            for (String name : new String[] {"field_1761", "interactionManager", "gameMode"}) {
                // The inner loop also stops once a value is found, so superclasses are not
                // searched needlessly.
                for (Class<?> cursor = client.getClass(); cursor != null && interactionManager == null;
                    cursor = cursor.getSuperclass()) {
                    try {
                        Field field = cursor.getDeclaredField(name);
                        field.setAccessible(true);
                        interactionManager = field.get(client);
                    } catch (Throwable ignored) {}
                }
                if (interactionManager != null) break;
            }
            if (interactionManager == null) return;
            for (String name : new String[] {"method_2912", "syncSelectedSlot"}) {
                try {
                    // Only methods declared on the object's own runtime class are seen here, not
                    // inherited ones.
                    Method method = interactionManager.getClass().getDeclaredMethod(name);
                    method.setAccessible(true);
                    method.invoke(interactionManager);
                    return;
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }
}
