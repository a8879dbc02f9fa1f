/*
 * Builds and runs the options screen's controls through RuntimeReflection. initControls lays out
 * eight on/off buttons and a Done button, and each toggle maps an integer id to a stored setting
 * through getValue, setValue and label, which must agree for ids 0 to 7. Pressing a toggle flips
 * the stored value and rewrites that button's text. Done calls closeToParent, which reopens the
 * screen held in the dualScreenHud$parent field through the game client's screen setter, found by
 * reflection. Errors are printed rather than thrown, and the map options injector is installed
 * after every initControls call.
 */
package ca.solsatra.dualscreenhud.core;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class Legacy116OptionsRuntime {
    private Legacy116OptionsRuntime() {
    }

    /**
     * Builds the title text object via RuntimeReflection; the options screen casts the result to
     * its text type.
     */
    public static Object makeText(String text) {
        return RuntimeReflection.makeText(text, true);
    }

    /**
     * Chooses one of two layouts by screen height. Layout failures are caught and printed so the
     * screen still opens, and the map options injector runs afterwards either way.
     */
    public static void initControls(final Object screen) {
        try {
            int width = RuntimeReflection.readIntField(screen, 320, "field_22789", "width");
            int height = RuntimeReflection.readIntField(screen, 240, "field_22790", "height");
            // Button width is the screen width minus 40, clamped to 180..310 and centered with a
            // margin of at least 10. For width 320, w = 280 and startX = 20. Done reuses these
            // values in both layouts.
            int w = Math.max(180, Math.min(310, width - 40));
            int startX = Math.max(10, (width - w) / 2);
            // Tall screens get one column of eight toggles 24 apart from y 40, with ids 0 to 7 in
            // order, and Done at 40 + 192 + 6 = 238.
            if (height >= 260) {
                int startY = 40;
                for (int i = 0; i < 8; i++) {
                    int y = startY + i * 24;
                    addToggle(screen, startX, y, w, i);
                }
                RuntimeReflection.addButton(screen, startX, startY + 8 * 24 + 6, w, 20, "Done", new CloseAction(screen));
            } else {
                // Short screens get two columns of four rows. For width 320, columnW = 300, halfW
                // = 147, leftX = 10 and rightX = 163. The rows sit at y 48, 72, 96 and 120, and
                // Done sits at 48 + 96 + 8 = 152, spanning the full w.
                int gap = 6;
                int columnW = Math.max(180, Math.min(310, width - 20));
                int halfW = (columnW - gap) / 2;
                int leftX = Math.max(5, (width - columnW) / 2);
                int rightX = leftX + halfW + gap;
                int startY = 48;
                int rowStep = 24;
                // The left column holds ids 0, 3, 4, 5 and the right column 6, 7, 1, 2, so each id
                // from 0 to 7 appears exactly once.
                int[] left = new int[]{0, 3, 4, 5};
                int[] right = new int[]{6, 7, 1, 2};
                for (int row = 0; row < 4; row++) {
                    addToggle(screen, leftX, startY + row * rowStep, halfW, left[row]);
                    addToggle(screen, rightX, startY + row * rowStep, halfW, right[row]);
                }
                RuntimeReflection.addButton(screen, startX, startY + 4 * rowStep + 8, w, 20, "Done", new CloseAction(screen));
            }
            System.out.println("[DualScreen] legacy ModMenu controls added: Hide HUD / Legacy HUD / Health / Hunger / Armor / Air / Map / Coordinates / Done");
        } catch (Throwable t) {
            System.out.println("[DualScreen] legacy options failed: " + t);
        }
        // Outside the try, so it runs even when adding the buttons failed.
        Legacy116MapOptionsInjector.install(screen);
    }

    private static void addToggle(final Object screen, int x, int y, int w, final int id) throws Exception {
        // The button does not exist until addButton returns, yet its action must be built first.
        // The action therefore gets this one-slot array and reads holder[0] only when pressed.
        final Object[] holder = new Object[1];
        holder[0] = RuntimeReflection.addButton(screen, x, y, w, 20, label(id, getValue(id)), new ToggleAction(id, holder));
    }

    /**
     * Reads the stored value for a toggle id; any id outside 0 to 7 reads as false. The cases must
     * match setValue and label.
     */
    static boolean getValue(int id) {
        switch (id) {
            case 0:
                return DualScreenConfig.readStoredHideExternalHud();
            case 1:
                return DualScreenMapConfig.readStoredMapEnabled();
            case 2:
                return DualScreenCoordinateConfig.readStoredCoordinatesEnabled();
            case 3:
                return DualScreenConfig.readStoredLegacyHudEnabled();
            case 4:
                return DualScreenConfig.readStoredShowHealth();
            case 5:
                return DualScreenConfig.readStoredShowHunger();
            case 6:
                return DualScreenConfig.readStoredShowArmor();
            case 7:
                return DualScreenConfig.readStoredShowAir();
            default:
                return false;
        }
    }

    /**
     * Writes a toggle's value to its config holder. Unknown ids are ignored, so toggling one only
     * rewrites its label.
     */
    static void setValue(int id, boolean value) {
        switch (id) {
            case 0:
                DualScreenConfig.setHideExternalHud(value);
                break;
            case 1:
                DualScreenMapConfig.setMapEnabled(value);
                break;
            case 2:
                DualScreenCoordinateConfig.setCoordinatesEnabled(value);
                break;
            case 3:
                DualScreenConfig.setLegacyHudEnabled(value);
                break;
            case 4:
                DualScreenConfig.setShowHealth(value);
                break;
            case 5:
                DualScreenConfig.setShowHunger(value);
                break;
            case 6:
                DualScreenConfig.setShowArmor(value);
                break;
            case 7:
                DualScreenConfig.setShowAir(value);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the button text, e.g. label(4, true) gives "Health: ON". Unknown ids show as
     * "Option".
     */
    static String label(int id, boolean value) {
        String name;
        switch (id) {
            case 0:
                name = "Hide top Minecraft HUD";
                break;
            case 1:
                name = "Bottom exploration map";
                break;
            case 2:
                name = "Bottom coordinates";
                break;
            case 3:
                name = "Legacy HUD";
                break;
            case 4:
                name = "Health";
                break;
            case 5:
                name = "Hunger";
                break;
            case 6:
                name = "Armor";
                break;
            case 7:
                name = "Air";
                break;
            default:
                name = "Option";
                break;
        }
        return name + ": " + (value ? "ON" : "OFF");
    }

    /**
     * Sets the client's screen to the parent, or to null when the field cannot be read. Every step
     * is reflective, and any failure is printed instead of propagating.
     */
    public static void closeToParent(Object screen) {
        try {
            Object parent = null;
            try {
                // getField finds only public fields, such as the public field on
                // Legacy116OptionsScreen. Failure leaves parent null.
                parent = screen.getClass().getField("dualScreenHud$parent").get(screen);
            } catch (Throwable ignored) {
            }
            Class<?> clientClass = Class.forName("net.minecraft.class_310", true, Legacy116OptionsRuntime.class.getClassLoader());
            Method getInstance = null;
            try {
                getInstance = clientClass.getDeclaredMethod("method_1551");
            } catch (Throwable ignored) {
            }
            // If the named instance method is absent, the first static no-argument method
            // returning the client type is used instead. With none, the method quietly returns.
            if (getInstance == null) {
                Method[] methods = clientClass.getDeclaredMethods();
                for (int i = 0; i < methods.length; i++) {
                    if (Modifier.isStatic(methods[i].getModifiers()) && methods[i].getParameterTypes().length == 0 && clientClass.isAssignableFrom(methods[i].getReturnType())) {
                        getInstance = methods[i];
                        break;
                    }
                }
            }
            if (getInstance == null) {
                return;
            }
            getInstance.setAccessible(true);
            Object client = getInstance.invoke(null);
            Method setScreen = null;
            Method[] clientMethods = clientClass.getDeclaredMethods();
            for (int i = 0; i < clientMethods.length; i++) {
                // Picks the first declared method that has one parameter and one of the three
                // accepted names. If none matches, nothing happens.
                if (clientMethods[i].getParameterTypes().length == 1 && ("method_1507".equals(clientMethods[i].getName()) || "openScreen".equals(clientMethods[i].getName()) || "setScreen".equals(clientMethods[i].getName()))) {
                    setScreen = clientMethods[i];
                    break;
                }
            }
            if (setScreen != null) {
                setScreen.setAccessible(true);
                setScreen.invoke(client, parent);
            }
        } catch (Throwable t) {
            System.out.println("[DualScreen] 1.16.5 options close failed safely: " + t);
        }
    }

    /**
     * Done button action; holds the screen to close.
     */
    private static final class CloseAction implements Runnable {
        private final Object screen;

        CloseAction(Object screen) {
            this.screen = screen;
        }

        public void run() {
            closeToParent(screen);
        }
    }

    private static final class ToggleAction implements Runnable {
        private final int id;
        private final Object[] holder;

        ToggleAction(int id, Object[] holder) {
            this.id = id;
            this.holder = holder;
        }

        /**
         * Flips the value currently stored rather than a cached one, then relabels the button held
         * in holder[0].
         */
        public void run() {
            boolean next = !getValue(id);
            setValue(id, next);
            RuntimeReflection.setButtonMessage(holder[0], label(id, next));
        }
    }

    /**
     * Runs closeToParent for the held screen, as CloseAction does.
     */
    private static final class CloseToParent implements Runnable {
        final Object screen;

        CloseToParent(Object screen) {
            this.screen = screen;
        }

        public void run() {
            closeToParent(screen);
        }
    }

    private static final class QuietToggleAction implements Runnable {
        final int id;
        final Object[] holder;

        QuietToggleAction(int id, Object[] holder) {
            this.id = id;
            this.holder = holder;
        }

        /**
         * Like ToggleAction, but a failed relabel is swallowed so the setting change still stands.
         */
        public void run() {
            boolean next = !getValue(id);
            setValue(id, next);
            try {
                RuntimeReflection.setButtonMessage(holder[0], label(id, next));
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Invocation handler for a proxy. toString, hashCode and equals from Object are answered by
     * identity without running the action. Any other call runs the action and returns a zero-like
     * value for the method's return type.
     */
    private static final class ButtonActionHandler implements InvocationHandler {
        final Runnable action;

        ButtonActionHandler(Runnable action) {
            this.action = action;
        }

        public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getDeclaringClass() == Object.class) {
                if ("toString".equals(method.getName())) {
                    return "Legacy116ButtonPress";
                }
                if ("hashCode".equals(method.getName())) {
                    return System.identityHashCode(proxy);
                }
                if ("equals".equals(method.getName())) {
                    // equals is true only when the argument is this same proxy instance.
                    return proxy == (args == null ? null : args[0]);
                }
            }
            action.run();
            return defaultValue(method.getReturnType());
        }

        // Zero/false for primitive return types, null otherwise.
        private static Object defaultValue(Class<?> type) {
            if (type == null || !type.isPrimitive() || type == Void.TYPE) {
                return null;
            }
            if (type == Boolean.TYPE) {
                return Boolean.FALSE;
            }
            if (type == Character.TYPE) {
                return Character.valueOf('\0');
            }
            if (type == Byte.TYPE) {
                return Byte.valueOf((byte) 0);
            }
            if (type == Short.TYPE) {
                return Short.valueOf((short) 0);
            }
            if (type == Long.TYPE) {
                return Long.valueOf(0L);
            }
            if (type == Float.TYPE) {
                return Float.valueOf(0f);
            }
            if (type == Double.TYPE) {
                return Double.valueOf(0d);
            }
            // Only int reaches here, since void and every other primitive returned earlier.
            return Integer.valueOf(0);
        }
    }
}
