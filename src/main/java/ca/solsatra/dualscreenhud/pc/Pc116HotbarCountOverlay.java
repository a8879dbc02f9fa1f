/*
 * Draws the item count of each hotbar stack onto a BufferedImage by reading the player's inventory
 * through reflection. apply gets the client from minecraft and walks the player and inventory
 * fields with fieldAny, falling back to firstList. It asks each stack for isEmpty and its count
 * through call. Each lookup tries several names in turn, and any failure leaves the image undrawn.
 */
package ca.solsatra.dualscreenhud.pc;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public final class Pc116HotbarCountOverlay {
    /**
     * Set after the first successful draw, so the activation line is not printed on every frame.
     */
    private static volatile boolean logged;

    private Pc116HotbarCountOverlay() {
    }

    public static void apply(BufferedImage image) {
        if (image != null) {
            try {
                Object mc = minecraft();
                Object player = fieldAny(mc, "field_1724", "player");
                Object inventory = fieldAny(player, "field_7514", "inventory");
                Object stacks = fieldAny(inventory, "field_7547", "main", "items");
                if (!(stacks instanceof List)) {
                    // Fallback: the first List field of the inventory with at least nine entries,
                    // which is the number of slots drawn below.
                    stacks = firstList(inventory, 9);
                }

                if (stacks instanceof List) {
                    List<?> stackList = (List<?>) stacks;
                    Graphics2D graphics = image.createGraphics();

                    try {
                        graphics.setComposite(AlphaComposite.SrcOver);
                        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                        // Coordinates below are in units scaled by 7. For example, slot 2 is drawn
                        // at x = 3 + 2 * 20 = 43, which lands at pixel 301.
                        graphics.scale(7.0D, 7.0D);
                        int count = Math.min(9, stackList.size());

                        for (int slot = 0; slot < count; ++slot) {
                            Object stack = stackList.get(slot);
                            if (stack != null && !isEmpty(stack)) {
                                // An unreadable count falls back to 1, and counts of 1 or less are
                                // not drawn, so such stacks show nothing.
                                int total = intCall(stack, 1, "method_7947", "getCount");
                                if (total > 1) {
                                    PcMinecraftAsciiFont.drawItemCount(graphics, total, 3 + slot * 20, 3);
                                }
                            }
                        }
                    } finally {
                        // Disposed in finally, so the graphics context is released even when a
                        // stack lookup throws.
                        graphics.dispose();
                    }

                    if (!logged) {
                        logged = true;
                        System.out.println("[DualScreenHUD] Minecraft 1.16.5 stack-count overlay ACTIVE (PC getCount + Minecraft ascii font)");
                    }
                }
            } catch (Throwable e) {
            }

        }
    }

    /**
     * A missing or non-Boolean result counts as not empty.
     */
    private static boolean isEmpty(Object stack) {
        Object value = call(stack, "method_7960", "isEmpty");
        return value instanceof Boolean && (Boolean) value;
    }

    private static int intCall(Object target, int fallback, String... names) {
        Object value = call(target, names);
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    /**
     * Tries each static getter of net.minecraft.class_310 in order and returns the first non-null
     * result. Returns null if the class cannot load or every getter fails.
     */
    private static Object minecraft() {
        try {
            Class<?> minecraftClass = Class.forName("net.minecraft.class_310");
            String[] getterNames = new String[]{"method_1551", "getInstance", "getMinecraft"};
            int length = getterNames.length;

            for (int index = 0; index < length; ++index) {
                String name = getterNames[index];

                try {
                    Method method = minecraftClass.getDeclaredMethod(name);
                    method.setAccessible(true);
                    Object value = method.invoke(null);
                    if (value != null) {
                        return value;
                    }
                } catch (Throwable e) {
                }
            }

            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * For each name in order, walks from the object's class up through its superclasses. An absent
     * field or a null value keeps the search going, so the result is the first non-null value
     * found.
     */
    private static Object fieldAny(Object target, String... names) {
        if (target == null) {
            return null;
        } else {
            String[] nameArray = names;
            int length = names.length;

            for (int index = 0; index < length; ++index) {
                String name = nameArray[index];
                Class<?> owner = target.getClass();

                while (owner != null) {
                    try {
                        Field field = owner.getDeclaredField(name);
                        field.setAccessible(true);
                        Object value = field.get(target);
                        if (value != null) {
                            return value;
                        }
                    } catch (Throwable e) {
                    }

                    owner = owner.getSuperclass();
                }
            }

            return null;
        }
    }

    /**
     * Returns the first field value, walking up the hierarchy, that is a List with at least
     * minimum entries.
     */
    private static Object firstList(Object target, int minimum) {
        if (target == null) {
            return null;
        } else {
            Class<?> owner = target.getClass();

            while (owner != null) {
                Field[] fields = owner.getDeclaredFields();
                int length = fields.length;

                for (int index = 0; index < length; ++index) {
                    Field field = fields[index];

                    try {
                        field.setAccessible(true);
                        Object value = field.get(target);
                        if (value instanceof List && ((List<?>) value).size() >= minimum) {
                            return value;
                        }
                    } catch (Throwable e) {
                    }
                }

                owner = owner.getSuperclass();
            }

            return null;
        }
    }

    /**
     * A lookup or invocation failure moves the search to the superclass and then to the next name.
     * A method that returns null ends the search with null.
     */
    private static Object call(Object target, String... names) {
        if (target == null) {
            return null;
        } else {
            String[] nameArray = names;
            int length = names.length;

            for (int index = 0; index < length; ++index) {
                String name = nameArray[index];
                Class<?> owner = target.getClass();

                while (owner != null) {
                    try {
                        Method method = owner.getDeclaredMethod(name);
                        method.setAccessible(true);
                        return method.invoke(target);
                    } catch (Throwable e) {
                        owner = owner.getSuperclass();
                    }
                }
            }

            return null;
        }
    }
}
