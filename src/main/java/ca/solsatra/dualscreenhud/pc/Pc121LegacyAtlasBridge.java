/*
 * Links the HUD draw path to item-icon capture. feed sets two system properties on every call and
 * forwards the draw arguments to Legacy1216HotbarTap. resolve maps an item stack to a
 * FabricStackIconCapture key and returns the bytes only if they carry the PNG signature. ERROR is
 * shared, so only the first failure from either path is printed.
 */
package ca.solsatra.dualscreenhud.pc;

import ca.solsatra.dualscreenhud.core.FabricStackIconCapture;
import ca.solsatra.dualscreenhud.core.Legacy1216HotbarTap;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * PC item-art bridge: HUD DrawContext callbacks are forwarded to
 * Legacy1216HotbarTap and item PNGs are polled from FabricStackIconCapture.
 */
public final class Pc121LegacyAtlasBridge {
    private static final AtomicBoolean ARMED = new AtomicBoolean();
    private static final AtomicBoolean FIRST_PNG = new AtomicBoolean();
    private static final AtomicBoolean ERROR = new AtomicBoolean();
    private Pc121LegacyAtlasBridge() {}

    /**
     * Both properties are set to "true" on every call, before forwarding. A throw from the tap is
     * logged and not rethrown.
     */
    public static void feed(Object[] args) {
        try {
            System.setProperty("dualscreenhud.dualscreen.legacy1216RealAtlas", "true");
            System.setProperty("dualscreenhud.dualscreen.naturalTap", "true");
            if (ARMED.compareAndSet(false, true)) {
                System.out.println("[DualScreenHUD] LIVE HUD DrawContext atlas feed ACTIVE; private GuiRenderState rerender removed");
            }
            Legacy1216HotbarTap.feed(args);
        } catch (Throwable t) { log("live HUD atlas feed", t); }
    }

    public static void beforeConsumer(Object consumer, Object[] args, String apiName) {
        // Intentionally no-op.
    }

    /**
     * Matching ignores surrounding spaces and case. " Minecraft:Cave_Air " becomes
     * "minecraft:cave_air" and gives false; "minecraft:stone" gives true. Null and blank ids give
     * false.
     */
    public static boolean forceNative(String id) {
        if (id == null) return false;
        String value = id.trim().toLowerCase(Locale.ROOT);
        if (value.length() == 0) return false;
        return !"air".equals(value) && !"minecraft:air".equals(value)
            && !"minecraft:cave_air".equals(value) && !"minecraft:void_air".equals(value)
            && !"cave_air".equals(value) && !"void_air".equals(value);
    }

    public static byte[] resolve(Object stack) {
        if (stack == null) return null;
        try {
            String id = PcNaturalHotbarCapture.registryId(stack);
            if (id == null) return null;
            id = id.trim();
            // After trimming, an empty id, "air" or any id ending in ":air" yields null before any
            // capture lookup.
            if (id.length() == 0 || id.endsWith(":air") || "air".equals(id)) return null;
            String key = FabricStackIconCapture.stackKey(stack, id);
            if (key == null || key.length() == 0) return null;
            byte[] png = FabricStackIconCapture.resolveRequest(key);
            if (!isPng(png)) return null;
            if (FIRST_PNG.compareAndSet(false, true)) {
                System.out.println("[DualScreenHUD] REAL PC-compatible Minecraft item PNG received: " + id);
            }
            return png;
        } catch (Throwable t) { log("legacy PNG poll", t); return null; }
    }

    /**
     * Checks the eight-byte PNG signature and requires more than eight bytes, so a bare signature
     * with no data is rejected.
     */
    private static boolean isPng(byte[] png) {
        return png != null && png.length > 8
            && (png[0] & 0xFF) == 0x89 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G'
            && png[4] == '\r' && png[5] == '\n' && png[6] == 26 && png[7] == '\n';
    }

    /**
     * Prints the deepest cause. The walk stops at an exception that names itself as its cause.
     */
    private static void log(String phase, Throwable t) {
        if (ERROR.compareAndSet(false, true)) {
            Throwable root = t;
            while (root.getCause() != null && root.getCause() != root) root = root.getCause();
            System.out.println("[DualScreenHUD] " + phase + " failed safely: " + root);
        }
    }
}
