/*
 * Builds the mod's options screen and its controls without naming game classes outside the two
 * screen subclasses. createScreen picks the named or legacy screen class by asking
 * RuntimeReflection about the parent. That screen calls back into initControls when it lays out
 * and into closeToParent when it closes. Eight boolean options are addressed by index 0 to 7, and
 * getValue, setValue and label must agree on what each index means. Each toggle button flips its
 * option, writes it back through the config classes and relabels itself.
 */
package ca.solsatra.dualscreenhud.core;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Creates the ModMenu/config screen through the correct Minecraft family.
 * Named classes are used by the modern screen; intermediary names are confined
 * to the legacy subclass.
 */
public final class DualScreenOptionsRuntime {
    /**
     * Lets the chosen family be logged on the first screen creation rather than on every one.
     */
    private static volatile boolean loggedFamily;

    private DualScreenOptionsRuntime() {
    }

    public static Object createScreen(Object parent) throws Exception {
        boolean legacy = RuntimeReflection.isLegacyScreen(parent);
        String className = legacy
                ? "ca.solsatra.dualscreenhud.core.DualScreenOptionsScreenLegacy"
                : "ca.solsatra.dualscreenhud.core.DualScreenOptionsScreen";
        if (!loggedFamily) {
            loggedFamily = true;
            System.out.println("[DualScreen] options family=" + (legacy ? "intermediary/legacy" : "named/modern"));
        }
        // Loads and initialises the chosen class, then calls its public constructor taking a
        // single Object; both screen classes declare one.
        return Class.forName(className, true,
                DualScreenOptionsRuntime.class.getClassLoader())
                .getConstructor(Object.class)
                .newInstance(parent);
    }

    public static Object makeTextNamed(String text) {
        return RuntimeReflection.makeText(text, false);
    }

    public static Object makeTextLegacy(String text) {
        return RuntimeReflection.makeText(text, true);
    }

    public static void initControls(Object screen) {
        try {
            // Falls back to 320 by 240 when neither size field can be read.
            int width = RuntimeReflection.readIntField(screen, 320, "width", "field_22789");
            int height = RuntimeReflection.readIntField(screen, 240, "height", "field_22790");
            // Clamps the button width to 180..310, leaving a 20 px margin per side, and centres it
            // no closer than 10 px to the left edge. Example: width 320 gives buttonWidth 280 and
            // x 20; width 150 gives 180 and x 10.
            int x = Math.max(10, (width - Math.max(180, Math.min(310, width - 40))) / 2);
            int buttonWidth = Math.max(180, Math.min(310, width - 40));
            // Tall screens get one column of eight toggles in index order, starting at y 40 in 24
            // px steps, with Done at y 238.
            if (height >= 260) {
                int y = 40;
                for (int option = 0; option < 8; option++) {
                    addToggle(screen, x, y, buttonWidth, option);
                    y += 24;
                }
                RuntimeReflection.addButton(screen, x, y + 6, buttonWidth, 20, "Done", new CloseAction(screen));
            } else {
                // Short screens get two columns of four half-width toggles. Example for width 320:
                // columnWidth 300, cell 147, leftX 10, rightX 163, rows at 48, 72, 96 and 120, and
                // Done at y 152.
                int gap = 6;
                int columnWidth = Math.max(180, Math.min(310, width - 20));
                int cell = (columnWidth - gap) / 2;
                int leftX = Math.max(5, (width - columnWidth) / 2);
                int rightX = leftX + cell + gap;
                int y = 48;
                int step = 24;
                // Reading down, the left column is Hide top HUD, Legacy HUD, Health and Hunger,
                // and the right is Armor, Air, map and coordinates; each index appears exactly
                // once.
                int[] leftColumn = {0, 3, 4, 5};
                int[] rightColumn = {6, 7, 1, 2};
                for (int row = 0; row < 4; row++) {
                    addToggle(screen, leftX, y + row * step, cell, leftColumn[row]);
                    addToggle(screen, rightX, y + row * step, cell, rightColumn[row]);
                }
                // Done reuses the single-column x and width computed above.
                RuntimeReflection.addButton(screen, x, y + 4 * step + 8, buttonWidth, 20, "Done", new CloseAction(screen));
            }
            System.out.println("[DualScreen] ModMenu controls added: Hide HUD / Legacy HUD / Health / Hunger / Armor / Air / Map / Coordinates / Done");
        } catch (Throwable throwable) {
            System.out.println("[DualScreen] ModMenu controls failed: " + throwable);
        }
    }

    private static void addToggle(Object screen, int x, int y, int width, int option) throws Exception {
        // The action needs the button in order to relabel it, but the button is created together
        // with the action, so this one-slot array is filled once addButton returns.
        Object[] holder = new Object[1];
        holder[0] = RuntimeReflection.addButton(screen, x, y, width, 20, label(option, getValue(option)),
                new ToggleAction(option, holder));
    }

    /**
     * Reads each option through the readStored methods; unknown indices read as false.
     */
    static boolean getValue(int option) {
        switch (option) {
            case 0: return DualScreenConfig.readStoredHideExternalHud();
            case 1: return DualScreenMapConfig.readStoredMapEnabled();
            case 2: return DualScreenCoordinateConfig.readStoredCoordinatesEnabled();
            case 3: return DualScreenConfig.readStoredLegacyHudEnabled();
            case 4: return DualScreenConfig.readStoredShowHealth();
            case 5: return DualScreenConfig.readStoredShowHunger();
            case 6: return DualScreenConfig.readStoredShowArmor();
            case 7: return DualScreenConfig.readStoredShowAir();
            default: return false;
        }
    }

    /**
     * Unknown indices are ignored.
     */
    static void setValue(int option, boolean value) {
        switch (option) {
            case 0: DualScreenConfig.setHideExternalHud(value); break;
            case 1: DualScreenMapConfig.setMapEnabled(value); break;
            case 2: DualScreenCoordinateConfig.setCoordinatesEnabled(value); break;
            case 3: DualScreenConfig.setLegacyHudEnabled(value); break;
            case 4: DualScreenConfig.setShowHealth(value); break;
            case 5: DualScreenConfig.setShowHunger(value); break;
            case 6: DualScreenConfig.setShowArmor(value); break;
            case 7: DualScreenConfig.setShowAir(value); break;
            default: break;
        }
    }

    /**
     * Example: label(2, true) gives "Bottom coordinates: ON".
     */
    static String label(int option, boolean value) {
        String text;
        switch (option) {
            case 0: text = "Hide top Minecraft HUD"; break;
            case 1: text = "Bottom exploration map"; break;
            case 2: text = "Bottom coordinates"; break;
            case 3: text = "Legacy HUD"; break;
            case 4: text = "Health"; break;
            case 5: text = "Hunger"; break;
            case 6: text = "Armor"; break;
            case 7: text = "Air"; break;
            default: text = "Option"; break;
        }
        return text + ": " + (value ? "ON" : "OFF");
    }

    /**
     * Reopens the screen stored in the dualScreenHud$parent field, which may be null. Finds the
     * client through a static no-argument factory, then calls the first public one-argument void
     * method named setScreen, or its listed alternate, that accepts the parent. Returns quietly
     * when no client is obtained; other failures are logged.
     */
    public static void closeToParent(Object screen) {
        try {
            Object parent = null;
            Field field = findField(screen.getClass(), "dualScreenHud$parent");
            if (field != null) parent = field.get(screen);
            ClassLoader loader = DualScreenOptionsRuntime.class.getClassLoader();
            Class<?> minecraftClass;
            try {
                // Named class first; the intermediary class is used only when the named one fails
                // to load.
                minecraftClass = Class.forName("net.minecraft.client.Minecraft", false, loader);
            } catch (Throwable namedMissing) {
                minecraftClass = Class.forName("net.minecraft.class_310", false, loader);
            }
            Object minecraft = null;
            for (Method method : minecraftClass.getMethods()) {
                if (Modifier.isStatic(method.getModifiers())
                        && method.getParameterCount() == 0
                        && minecraftClass.isAssignableFrom(method.getReturnType())) {
                    // A listed accessor name is invoked and ends the search, replacing any earlier
                    // result; until then the first other candidate returning non-null is kept.
                    if ("getInstance".equals(method.getName()) || "method_1551".equals(method.getName())) {
                        minecraft = method.invoke(null);
                        break;
                    }
                    if (minecraft == null) {
                        try {
                            minecraft = method.invoke(null);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
            if (minecraft == null) return;
            for (Method method : minecraftClass.getMethods()) {
                if (method.getParameterCount() != 1 || method.getReturnType() != void.class) continue;
                Class<?> parameterType = method.getParameterTypes()[0];
                // With a null parent any parameter type matches, so the screen setter is called
                // with null.
                if (parent == null || parameterType.isAssignableFrom(parent.getClass())) {
                    if ("setScreen".equals(method.getName()) || "method_1507".equals(method.getName())) {
                        method.invoke(minecraft, parent);
                        return;
                    }
                }
            }
        } catch (Throwable throwable) {
            System.out.println("[DualScreen] could not close config screen: " + throwable);
        }
    }

    /**
     * Flips one option by index: reads the current value, stores its negation and relabels the
     * button held in holder[0].
     */
    private static final class ToggleAction implements Runnable {
        private final int id;
        private final Object[] holder;

        ToggleAction(int id, Object[] holder) {
            this.id = id;
            this.holder = holder;
        }

        @Override
        public void run() {
            boolean updated = !getValue(id);
            setValue(id, updated);
            RuntimeReflection.setButtonMessage(holder[0], label(id, updated));
        }
    }

    /**
     * Action for the Done button; returns to the parent screen.
     */
    private static final class CloseAction implements Runnable {
        private final Object screen;

        CloseAction(Object screen) {
            this.screen = screen;
        }

        @Override
        public void run() {
            closeToParent(screen);
        }
    }

    private static final class CloseToParent implements Runnable {
        final Object screen;

        CloseToParent(Object screen) {
            this.screen = screen;
        }

        @Override
        public void run() {
            closeToParent(this.screen);
        }
    }

    private static final class LoggedToggleAction implements Runnable {
        final int which;
        final Object[] holder;
        final String label;

        LoggedToggleAction(int which, Object[] holder, String label) {
            this.which = which;
            this.holder = holder;
            this.label = label;
        }

        @Override
        public void run() {
            boolean updated = !getValue(this.which);
            setValue(this.which, updated);
            RuntimeReflection.setButtonMessage(this.holder[0], label(this.which, updated));
            System.out.println("[DualScreen] option changed: " + this.label + "=" + updated);
        }
    }

    private static final class ButtonActionHandler implements InvocationHandler {
        final Runnable action;

        ButtonActionHandler(Runnable action) {
            this.action = action;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class) {
                if ("toString".equals(name)) {
                    return "DualScreenHUDButtonAction";
                }
                if ("hashCode".equals(name)) {
                    return System.identityHashCode(proxy);
                }
                if ("equals".equals(name)) {
                    return proxy == (args == null ? null : args[0]);
                }
            }
            this.action.run();
            return RuntimeReflection.defaultValue(method.getReturnType());
        }
    }

    /**
     * Walks the superclass chain for a field declared under this exact name and makes it
     * accessible; returns null if none is found.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (Throwable ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

}
