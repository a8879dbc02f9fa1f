package ca.solsatra.dualscreenhud.pc;

import ca.solsatra.dualscreenhud.core.DualScreenConfig;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * PC Legacy HUD: draws the player's health, hunger, armor and air as rows of the game's 9x9 HUD
 * sprites above the hotbar, from the HOTBAR element's render call. The sprite blit is bound by
 * Pc121LegacyHudFix and the GUI texture pipeline comes from Pc121RenderCompat.
 */
final class PcLegacyHudOverlay {
    private static final String HEART_CONTAINER = "hud/heart/container";
    private static final String HEART_FULL = "hud/heart/full";
    private static final String HEART_HALF = "hud/heart/half";
    private static final String FOOD_EMPTY = "hud/food_empty";
    private static final String FOOD_FULL = "hud/food_full";
    private static final String FOOD_HALF = "hud/food_half";
    private static final String ARMOR_EMPTY = "hud/armor_empty";
    private static final String ARMOR_FULL = "hud/armor_full";
    private static final String ARMOR_HALF = "hud/armor_half";
    private static final String AIR = "hud/air";
    private static final String AIR_BURSTING = "hud/air_bursting";

    /**
     * Written reflectively by Pc121LegacyHudFix, so both stay non-final. blitSprite is null until
     * bound; blitDisabled latches after a failed blit, and then the vanilla bars stay.
     */
    private static volatile Method blitSprite;
    private static volatile boolean blitDisabled;
    private static volatile boolean customReady;
    private static volatile Method idFactory;
    private static final Map<String, Object> IDS = new ConcurrentHashMap<>();
    private static volatile boolean logged;

    private PcLegacyHudOverlay() {}

    /**
     * True once a full pass has drawn with a bound blit and no blit has failed since.
     */
    static boolean isCustomReady() {
        return customReady && !blitDisabled;
    }

    /**
     * args are the HOTBAR element's render arguments, GuiGraphics first. Rows follow the vanilla
     * layout: health (left) and hunger (right, drawn right to left) 39 px above the bottom, armor
     * and air one row above them. Config is read on every call.
     */
    static void draw(Object[] args) {
        if (args == null || args.length == 0 || args[0] == null || blitDisabled) return;
        if (!DualScreenConfig.shouldShowLegacyHud()) return;
        Object graphics = args[0];
        try {
            if (blitSprite == null) Pc121LegacyHudFix.afterResolve(graphics);
            Method blit = blitSprite;
            if (blit == null) return;
            Object player = PcHudElementSuppressor.currentPlayer();
            if (player == null) return;
            // Like vanilla, the bars are not drawn for players that cannot be hurt.
            if (isTrue(player, "isCreative", "method_7337") || isTrue(player, "isSpectator", "method_7325")) return;
            int width = intCall(graphics, 0, "guiWidth", "method_51421");
            int height = intCall(graphics, 0, "guiHeight", "method_51443");
            if (width <= 0 || height <= 0) return;
            // Example: 427x240 gives left 122, right 304 and top 201; armor and air sit at 191.
            int left = width / 2 - 91;
            int right = width / 2 + 91;
            int top = height - 39;

            if (DualScreenConfig.shouldShowHealth()) {
                int health = (int) Math.ceil(floatCall(player, 20f, "getHealth", "method_6032"));
                float maxHealth = floatCall(player, 20f, "getMaxHealth", "method_6063");
                int hearts = Math.max(1, Math.min(10, (int) Math.ceil(maxHealth / 2f)));
                for (int i = 0; i < hearts; i++) {
                    int x = left + i * 8;
                    blit(graphics, blit, HEART_CONTAINER, x, top);
                    if (i * 2 + 1 < health) blit(graphics, blit, HEART_FULL, x, top);
                    else if (i * 2 + 1 == health) blit(graphics, blit, HEART_HALF, x, top);
                }
            }
            if (DualScreenConfig.shouldShowArmor()) {
                int armor = intCall(player, 0, "getArmorValue", "method_6096");
                // The armor row is shown only while some armor is worn.
                for (int i = 0; armor > 0 && i < 10; i++) {
                    int x = left + i * 8;
                    if (i * 2 + 1 < armor) blit(graphics, blit, ARMOR_FULL, x, top - 10);
                    else if (i * 2 + 1 == armor) blit(graphics, blit, ARMOR_HALF, x, top - 10);
                    else blit(graphics, blit, ARMOR_EMPTY, x, top - 10);
                }
            }
            if (DualScreenConfig.shouldShowHunger()) {
                Object food = call(player, "getFoodData", "method_7344");
                int level = intCall(food, 20, "getFoodLevel", "method_7586");
                for (int i = 0; i < 10; i++) {
                    int x = right - i * 8 - 9;
                    blit(graphics, blit, FOOD_EMPTY, x, top);
                    if (i * 2 + 1 < level) blit(graphics, blit, FOOD_FULL, x, top);
                    else if (i * 2 + 1 == level) blit(graphics, blit, FOOD_HALF, x, top);
                }
            }
            if (DualScreenConfig.shouldShowAir()) {
                int maxAir = Math.max(1, intCall(player, 300, "getMaxAirSupply", "method_5748"));
                int air = Math.min(intCall(player, maxAir, "getAirSupply", "method_5669"), maxAir);
                // The air row is shown only while air is below its maximum. Example: air 150 of 300
                // gives 5 full bubbles; air 151 gives 5 full and 1 bursting.
                if (air < maxAir) {
                    int full = (int) Math.ceil((double) (air - 2) * 10.0D / maxAir);
                    int bursting = (int) Math.ceil((double) air * 10.0D / maxAir) - full;
                    for (int i = 0; i < 10 && i < full + bursting; i++) {
                        blit(graphics, blit, i < full ? AIR : AIR_BURSTING, right - i * 8 - 9, top - 10);
                    }
                }
            }
            customReady = true;
            if (!logged) {
                logged = true;
                System.out.println("[DualScreenHUD] PC Legacy HUD overlay ACTIVE: health / hunger / armor / air sprite rows above the hotbar");
            }
        } catch (Throwable ignored) {
            // A failed blit has already latched blitDisabled; anything else only skips this frame.
        }
    }

    /**
     * Arguments are built from the bound method's parameter types: the sprite id, then x, y, 9, 9
     * for the ints in order, the GUI texture pipeline, and 1 for a float or double (alpha). Any
     * failure, including a parameter type it cannot fill, latches blitDisabled and is rethrown.
     */
    private static void blit(Object graphics, Method method, String sprite, int x, int y) throws Throwable {
        try {
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            int[] ints = {x, y, 9, 9};
            int nextInt = 0;
            for (int i = 0; i < types.length; i++) {
                Class<?> type = types[i];
                String name = type.getName();
                if (type == Integer.TYPE) values[i] = ints[nextInt++];
                else if (type == Float.TYPE) values[i] = 1.0f;
                else if (type == Double.TYPE) values[i] = 1.0d;
                else if (name.endsWith("RenderPipeline")) values[i] = Pc121RenderCompat.pipelineFor(type);
                else if (name.equals("net.minecraft.class_2960") || name.endsWith(".ResourceLocation")
                        || name.endsWith(".Identifier")) values[i] = spriteId(type, sprite);
                else throw new IllegalStateException("unsupported blitSprite parameter " + name);
            }
            method.invoke(graphics, values);
        } catch (Throwable t) {
            blitDisabled = true;
            customReady = false;
            Throwable root = t;
            while (root.getCause() != null && root.getCause() != root) root = root.getCause();
            System.out.println("[DualScreenHUD] PC Legacy HUD sprite blit failed safely; vanilla bars kept: " + root);
            throw t;
        }
    }

    /**
     * Ids are made from the bare path ("hud/heart/full"), which every one-String factory reads as
     * a minecraft: id. withDefaultNamespace is preferred, then the first static String factory
     * returning the id type. Ids are cached by path.
     */
    private static Object spriteId(Class<?> idType, String path) throws Exception {
        Object cached = IDS.get(path);
        if (cached != null && idType.isInstance(cached)) return cached;
        Method factory = idFactory;
        if (factory == null || !idType.isAssignableFrom(factory.getReturnType())) {
            factory = null;
            for (Method method : idType.getMethods()) {
                if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1
                        || method.getParameterTypes()[0] != String.class
                        || !idType.isAssignableFrom(method.getReturnType())) continue;
                if ("withDefaultNamespace".equals(method.getName())) {
                    factory = method;
                    break;
                }
                if (factory == null) factory = method;
            }
            if (factory == null) throw new NoSuchMethodException(idType.getName() + " String factory");
            idFactory = factory;
        }
        Object id = factory.invoke(null, path);
        if (id == null) throw new IllegalStateException("sprite id " + path);
        IDS.put(path, id);
        return id;
    }

    private static boolean isTrue(Object target, String... names) {
        return Boolean.TRUE.equals(call(target, names));
    }

    private static int intCall(Object target, int fallback, String... names) {
        Object value = call(target, names);
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    private static float floatCall(Object target, float fallback, String... names) {
        Object value = call(target, names);
        return value instanceof Number ? ((Number) value).floatValue() : fallback;
    }

    /**
     * Calls the first zero-argument method found by name, each name searched from the target's
     * class up through its superclasses. A method that throws moves the search on; null means
     * nothing answered.
     */
    private static Object call(Object target, String... names) {
        if (target == null) return null;
        for (String name : names) {
            for (Class<?> owner = target.getClass(); owner != null; owner = owner.getSuperclass()) {
                try {
                    Method method = owner.getDeclaredMethod(name);
                    method.setAccessible(true);
                    return method.invoke(target);
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }
}
