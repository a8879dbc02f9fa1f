/*
 * Wraps each listed vanilla HUD element through Fabric's HUD registry, which is found only by
 * reflection, so every render call of those elements passes through one proxy handler. The handler
 * reads the config on each call. The HOTBAR element feeds the bottom hotbar capture at a paced
 * rate and draws the legacy overlay. Six bar-style elements are dropped once the custom legacy
 * overlay is ready. The rest either delegate to the original element or return a zero value when
 * the top HUD is hidden. Pacing state lives in static volatile fields shared across calls and is
 * reset whenever the current player object changes.
 */
package ca.solsatra.dualscreenhud.pc;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Function;

import net.fabricmc.api.ClientModInitializer;

/**
 * Fabric HUD wrappers.
 *
 * Replaces the vanilla HUD elements with proxies that feed the bottom hotbar
 * capture and the PC Legacy overlay from the HOTBAR layer, and hide the
 * vanilla layers when the external HUD is configured to be hidden.
 */
public final class PcHudElementSuppressor implements ClientModInitializer {
    /**
     * Names of fields on the vanilla elements class; each one that exists is replaced, and any
     * that the running Fabric version lacks is skipped.
     */
    private static final String[] ELEMENTS = new String[]{
            "HOTBAR", "HELD_ITEM_TOOLTIP", "INFO_BAR", "EXPERIENCE_LEVEL",
            "HEALTH_BAR", "ARMOR_BAR", "FOOD_BAR", "MOUNT_HEALTH", "AIR_BAR",
            "STATUS_EFFECTS", "BOSS_BAR", "SLEEP", "DEMO_TIMER", "DEBUG_HUD",
            "SCOREBOARD", "OVERLAY_MESSAGE", "TITLE_AND_SUBTITLE", "CHAT"
    };

    // Delay after a new player appears before the first hotbar capture (currently none).
    private static final long FIRST_WORLD_CAPTURE_GRACE_NS = 0L;
    /**
     * Minimum gap between bottom hotbar captures is 80 ms, so at 60 frames per second roughly
     * every fifth HOTBAR render feeds a capture.
     */
    private static final long FEED_INTERVAL_NS = 80_000_000L;

    /**
     * The player object seen on the previous HOTBAR render; a different object restarts the
     * capture gate, and null means there is no player.
     */
    private static volatile Object lastPlayer;
    /**
     * Earliest nanoTime at which capture may run for the current player.
     */
    private static volatile long feedAllowedAfterNs;
    /**
     * Earliest nanoTime of the next paced capture.
     */
    private static volatile long nextFeedNs;
    /**
     * graceLogged is reset for each new player, while feedLogged is never cleared, so its message
     * prints once per run.
     */
    private static volatile boolean graceLogged;
    private static volatile boolean feedLogged;

    @Override
    public void onInitializeClient() {
        // Any failure, including a Fabric class that Class.forName cannot load, is logged and then
        // falls through to the unsupported message, so the client still starts without wrappers.
        try {
            if (install()) return;
        } catch (Throwable t) {
            System.out.println("[Dual-screen HUD (PC)] HUD install failed: " + shortError(t));
        }
        System.out.println("[Dual-screen HUD (PC)] No supported Fabric HUD registration API found; top HUD suppression disabled");
    }

    /**
     * Returns false when the registry has no two-argument replaceElement or nothing was replaced,
     * and throws when one of the three Fabric types cannot be loaded.
     */
    private static boolean install() throws Exception {
        Class<?> registry = Class.forName("net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry");
        Class<?> vanilla = Class.forName("net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements");
        Class<?> element = Class.forName("net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement");
        // Matched by name and parameter count only, since the parameter types are not compiled
        // against.
        Method replace = findMethod(registry, "replaceElement", 2);
        if (replace == null) return false;

        int replaced = 0;
        for (String name : ELEMENTS) {
            try {
                // Static field, hence the null receiver; its value is the element identifier
                // passed to the registry.
                Object id = vanilla.getField(name).get(null);
                // The registry hands the currently registered element to this function, and the
                // returned proxy takes its place; name is captured so the handler knows which
                // element it stands for.
                Function<Object, Object> mapper = old -> wrap(element, old, name);
                replace.invoke(null, id, mapper);
                replaced++;
            } catch (NoSuchFieldException ignored) {
                // Elements missing from this Fabric version are skipped; wrap whatever exists.
            }
        }
        System.out.println("[Dual-screen HUD (PC)] Fabric HUD wrappers registered; native/companion baseline preserved + safe first-world capture gate + deferred atlas readback + PC Legacy overlay; replaced=" + replaced);
        return replaced > 0;
    }

    /**
     * A null original yields null rather than a proxy around nothing.
     */
    private static Object wrap(Class<?> hudElementInterface, Object original, String name) {
        if (original == null) return null;
        return Proxy.newProxyInstance(
                hudElementInterface.getClassLoader(),
                new Class<?>[]{hudElementInterface},
                (proxy, method, args) -> {
                    // equals, hashCode and toString are answered locally and never forwarded to
                    // the original element.
                    if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, args);

                    // Both flags are read on each render call, so config changes take effect on
                    // the next frame without reinstalling the wrappers.
                    boolean legacy = cfg("shouldShowLegacyHud", false);
                    boolean hide = shouldHideTopHud();
                    // The HOTBAR proxy feeds the capture and draws the overlay before any hide
                    // check, so both still run when the vanilla hotbar is hidden.
                    if ("HOTBAR".equals(name)) {
                        tryFeedBottomHotbar(args);
                        try { PcLegacyHudOverlay.draw(args); } catch (Throwable ignored) {}
                    }
                    // Once the custom legacy overlay is ready, these six elements are skipped even
                    // when the top HUD is not hidden.
                    if (legacy && PcLegacyHudOverlay.isCustomReady()) {
                        if ("HEALTH_BAR".equals(name)) return defaultValue(method.getReturnType());
                        if ("FOOD_BAR".equals(name)) return defaultValue(method.getReturnType());
                        if ("ARMOR_BAR".equals(name)) return defaultValue(method.getReturnType());
                        if ("AIR_BAR".equals(name)) return defaultValue(method.getReturnType());
                        if ("INFO_BAR".equals(name)) return defaultValue(method.getReturnType());
                        if ("EXPERIENCE_LEVEL".equals(name)) return defaultValue(method.getReturnType());
                    }
                    if (!hide) return invokeOriginal(original, method, args);

                    if ("HOTBAR".equals(name)) {
                        // Reached only when hiding, so the independent hotbar can react to the
                        // vanilla hotbar being skipped; its errors cannot break rendering.
                        try { PcIndependentHotbar.onHotbarSuppressed(args); } catch (Throwable ignored) {}
                    }

                    // Hidden elements do nothing and return the zero value for the method's return
                    // type, or null for void.
                    return defaultValue(method.getReturnType());
                }
        );
    }

    /**
     * Every error is swallowed, so a failed capture never interrupts HUD rendering.
     */
    private static void tryFeedBottomHotbar(Object[] args) {
        try {
            long now = System.nanoTime();
            Object player = currentPlayer();
            // Leaving the world clears all pacing state, so the next player starts with a fresh
            // gate.
            if (player == null) {
                lastPlayer = null;
                feedAllowedAfterNs = 0L;
                nextFeedNs = 0L;
                return;
            }
            // A new player object sets the first allowed capture to now plus the grace; with the
            // current zero grace, the first frame captures immediately.
            if (player != lastPlayer) {
                lastPlayer = player;
                feedAllowedAfterNs = now + FIRST_WORLD_CAPTURE_GRACE_NS;
                nextFeedNs = feedAllowedAfterNs;
                graceLogged = false;
            }
            if (now < feedAllowedAfterNs) {
                if (!graceLogged) {
                    graceLogged = true;
                    System.out.println("[DualScreenHUD] first-world GuiItemAtlas guard ACTIVE: no fixed startup settle; atlas readiness handles first-world safety");
                }
                return;
            }
            // Example: a feed at t=0 sets nextFeedNs to 80,000,000, so frames at 16 ms and 33 ms
            // return here, and the first frame at or after 80 ms feeds again.
            if (now < nextFeedNs) return;
            // The next slot is set before feeding, so a throwing feed still waits a full interval
            // before it is retried.
            nextFeedNs = now + FEED_INTERVAL_NS;
            PcNaturalHotbarCapture.feed(args);
            if (!feedLogged) {
                feedLogged = true;
                System.out.println("[DualScreenHUD] bottom-hotbar capture pacing ACTIVE: capture path preserved, scanned every 80 ms with no startup sleep");
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Finds the client's local player reflectively in three stages. First it gets the client
     * instance through three getter names tried in turn. Next it reads fields named player or
     * field_1724 up the class hierarchy. Last it tries any field whose type name suggests a local
     * or client player. It returns the first non-null value, or null when there is no client
     * instance, no player, or a step fails.
     */
    static Object currentPlayer() {
        try {
            Class<?> mcClass = Class.forName("net.minecraft.client.Minecraft");
            Object mc = null;
            // The first getter that exists and returns non-null wins; missing names are ignored.
            for (String getter : new String[]{"getInstance", "method_1551", "m_91087_"}) {
                try {
                    Method m = mcClass.getDeclaredMethod(getter);
                    m.setAccessible(true);
                    mc = m.invoke(null);
                    if (mc != null) break;
                } catch (Throwable ignored) {}
            }
            if (mc == null) return null;
            for (String fieldName : new String[]{"player", "field_1724"}) {
                for (Class<?> c = mc.getClass(); c != null; c = c.getSuperclass()) {
                    try {
                        Field f = c.getDeclaredField(fieldName);
                        f.setAccessible(true);
                        Object value = f.get(mc);
                        if (value != null) return value;
                    } catch (Throwable ignored) {}
                }
            }
            // Last resort when the named fields are absent or null; the lowercased type name is
            // matched by substring or suffix.
            for (Class<?> c = mc.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    String type = f.getType().getName().toLowerCase();
                    if (type.contains("localplayer") || type.contains("clientplayer") || type.endsWith("class_746")) {
                        try {
                            f.setAccessible(true);
                            Object value = f.get(mc);
                            if (value != null) return value;
                        } catch (Throwable ignored) {}
                    }
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Calls a static no-argument getter on the core config by name; a missing class or method, a
     * thrown error or a non-Boolean result all yield fallback.
     */
    private static boolean cfg(String method, boolean fallback) {
        try {
            Class<?> c = Class.forName("ca.solsatra.dualscreenhud.core.DualScreenConfig");
            Object value = c.getMethod(method).invoke(null);
            return value instanceof Boolean ? (Boolean) value : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * The core config decides first; if it cannot answer, the local PC config is asked, and if
     * that also fails the top HUD is hidden.
     */
    private static boolean shouldHideTopHud() {
        try {
            Class<?> c = Class.forName("ca.solsatra.dualscreenhud.core.DualScreenConfig");
            Object value = c.getMethod("shouldHideExternalHud").invoke(null);
            if (value instanceof Boolean) return (Boolean) value;
        } catch (Throwable ignored) {}
        try { return PcHudConfig.shouldHideTopHud(); } catch (Throwable ignored) { return true; }
    }

    /**
     * Unwraps the reflective wrapper so the caller sees the element's own exception rather than
     * InvocationTargetException.
     */
    private static Object invokeOriginal(Object original, Method method, Object[] args) throws Throwable {
        try {
            method.setAccessible(true);
            return method.invoke(original, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() == null ? e : e.getCause();
        }
    }

    /**
     * Identity semantics for the proxy: hashCode and equals use object identity, so two distinct
     * wrappers are never equal.
     */
    private static Object objectMethod(Object proxy, Method method, Object[] args) {
        if ("toString".equals(method.getName())) return "DualScreenPcDynamicHudWrapper";
        if ("hashCode".equals(method.getName())) return System.identityHashCode(proxy);
        if ("equals".equals(method.getName())) return args != null && args.length > 0 && proxy == args[0];
        return null;
    }

    /**
     * Public methods, inherited ones included, are searched before the class's own declared ones;
     * the first match by name and parameter count is returned, or null.
     */
    private static Method findMethod(Class<?> c, String name, int args) {
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args) {
                m.setAccessible(true);
                return m;
            }
        }
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args) {
                m.setAccessible(true);
                return m;
            }
        }
        return null;
    }

    /**
     * Returns null for void and reference types, otherwise the boxed zero or false of the
     * primitive, because a proxy handler returning null for a primitive return type causes a
     * NullPointerException.
     */
    private static Object defaultValue(Class<?> type) {
        if (type == void.class || !type.isPrimitive()) return null;
        if (type == boolean.class) return Boolean.FALSE;
        if (type == byte.class) return (byte) 0;
        if (type == short.class) return (short) 0;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == char.class) return '\0';
        return null;
    }

    /**
     * Follows nested InvocationTargetException causes to the underlying error and formats it as
     * its simple class name plus message, when there is one.
     */
    private static String shortError(Throwable t) {
        Throwable x = t;
        while (x instanceof InvocationTargetException && ((InvocationTargetException) x).getCause() != null) x = ((InvocationTargetException) x).getCause();
        return x.getClass().getSimpleName() + (x.getMessage() == null ? "" : (": " + x.getMessage()));
    }
}
