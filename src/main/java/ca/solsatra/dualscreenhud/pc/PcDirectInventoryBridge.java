/*
 * Opens or closes the player inventory screen by reaching the game client entirely through
 * reflection, trying two candidate names for each class, field and method. toggle finds the client
 * singleton, then its player, then the screen and inventory-screen classes, and reads the current
 * screen. An open inventory screen is closed by setting a null screen; otherwise a new inventory
 * screen is built from the player and set. Any failure along the way makes toggle return false
 * rather than throw.
 */
package ca.solsatra.dualscreenhud.pc;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PcDirectInventoryBridge {
    /**
     * Set on the first successful toggle, so the activation line prints once per run.
     */
    private static final AtomicBoolean LOGGED = new AtomicBoolean();

    private PcDirectInventoryBridge() {}

    /**
     * Returns true once a screen change was made, and false when the client, player, either class,
     * a fitting constructor or a setScreen method is not found or any step throws.
     */
    public static boolean toggle() {
        try {
            Object minecraft = minecraft();
            if (minecraft == null) return false;
            Object player = player(minecraft);
            if (player == null) return false;
            ClassLoader loader = PcDirectInventoryBridge.class.getClassLoader();
            Class<?> screenClass = loadAny(loader,
                "net.minecraft.class_437",
                "net.minecraft.client.gui.screens.Screen");
            Class<?> inventoryClass = loadAny(loader,
                "net.minecraft.class_490",
                "net.minecraft.client.gui.screens.inventory.InventoryScreen");
            if (screenClass == null || inventoryClass == null) return false;

            // Only an inventory screen counts as open; any other screen, or none, leads to opening
            // a fresh inventory.
            Object current = currentScreen(minecraft, screenClass);
            if (current != null && inventoryClass.isInstance(current)) {
                setScreen(minecraft, screenClass, null);
            } else {
                Object opened = null;
                // Takes the first single-argument constructor whose parameter accepts the player;
                // getDeclaredConstructors has no fixed order, so with several such constructors
                // the choice is not fixed.
                for (Constructor<?> constructor : inventoryClass.getDeclaredConstructors()) {
                    Class<?>[] parameters = constructor.getParameterTypes();
                    if (parameters.length == 1 && parameters[0].isAssignableFrom(player.getClass())) {
                        constructor.setAccessible(true);
                        opened = constructor.newInstance(player);
                        break;
                    }
                    if (parameters.length == 1 && parameters[0].isInstance(player)) {
                        constructor.setAccessible(true);
                        opened = constructor.newInstance(player);
                        break;
                    }
                }
                if (opened == null) return false;
                setScreen(minecraft, screenClass, opened);
            }

            if (LOGGED.compareAndSet(false, true)) {
                System.out.println("[DualScreenHUD] direct inventory/craft screen ACTIVE: " + inventoryClass.getName());
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Tries each owner class and, on each, both static accessor names, returning the first
     * non-null result or null if none resolves.
     */
    private static Object minecraft() {
        ClassLoader loader = PcDirectInventoryBridge.class.getClassLoader();
        for (String owner : new String[] {"net.minecraft.class_310", "net.minecraft.client.Minecraft"}) {
            try {
                Class<?> type = Class.forName(owner, false, loader);
                for (String name : new String[] {"method_1551", "getInstance"}) {
                    try {
                        Method method = type.getDeclaredMethod(name);
                        method.setAccessible(true);
                        Object value = method.invoke(null);
                        if (value != null) return value;
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Tries the two known field names up the class hierarchy first, returning the first non-null
     * value; only then scans every declared field whose type name matches one of three patterns.
     */
    private static Object player(Object minecraft) {
        for (String name : new String[] {"field_1724", "player"}) {
            for (Class<?> c = minecraft.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    Object value = f.get(minecraft);
                    if (value != null) return value;
                } catch (Throwable ignored) {}
            }
        }
        for (Class<?> c = minecraft.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                try {
                    String type = f.getType().getName();
                    if (!type.equals("net.minecraft.class_746")
                        && !type.endsWith(".LocalPlayer")
                        && !type.contains("ClientPlayer")) continue;
                    f.setAccessible(true);
                    Object value = f.get(minecraft);
                    if (value != null) return value;
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * A field found by one of the known names ends the search even when it holds null, so no open
     * screen yields null; the type-based scan runs only when neither name exists anywhere in the
     * hierarchy.
     */
    private static Object currentScreen(Object minecraft, Class<?> screenClass) {
        for (String name : new String[] {"field_1755", "screen"}) {
            for (Class<?> c = minecraft.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(minecraft);
                } catch (Throwable ignored) {}
            }
        }
        for (Class<?> c = minecraft.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                try {
                    if (!screenClass.isAssignableFrom(f.getType())) continue;
                    f.setAccessible(true);
                    return f.get(minecraft);
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * Invokes the first method with a known name and one parameter whose type is the screen class
     * or a supertype; otherwise throws NoSuchMethodException, which toggle turns into false.
     */
    private static void setScreen(Object minecraft, Class<?> screenClass, Object screen) throws Exception {
        for (String name : new String[] {"method_1507", "setScreen"}) {
            for (Class<?> c = minecraft.getClass(); c != null; c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    if (!method.getName().equals(name)) continue;
                    if (method.getParameterCount() != 1) continue;
                    if (!screenClass.isAssignableFrom(method.getParameterTypes()[0])) continue;
                    method.setAccessible(true);
                    method.invoke(minecraft, screen);
                    return;
                }
            }
        }
        throw new NoSuchMethodException("Minecraft setScreen");
    }

    /**
     * Loads each name without initializing it and returns the first that resolves, or null.
     */
    private static Class<?> loadAny(ClassLoader loader, String... names) {
        for (String name : names) {
            try { return Class.forName(name, false, loader); } catch (Throwable ignored) {}
        }
        return null;
    }
}
