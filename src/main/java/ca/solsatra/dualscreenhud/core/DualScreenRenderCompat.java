/*
 * Compatibility helpers for item-icon rendering. Two string rewrites map the ominous banner onto
 * the white banner id and keep only white-banner keys that carry a "#db-" prefix. A runtime check
 * decides whether a viewport-safe rendering path should be used. That check reads the Fabric
 * loader by reflection, so the class still loads and answers false when the loader is absent. Its
 * result is cached in a volatile tri-state, and each console message is printed at most once
 * through its own flag.
 */
package ca.solsatra.dualscreenhud.core;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Optional;

public final class DualScreenRenderCompat {
    /**
     * -1 means not yet decided, 0 false and 1 true. Only a successful check writes it, so a thrown
     * failure leaves -1 and the next call tries again.
     */
    private static volatile int viewportSafe = -1;
    private static volatile boolean logged261;
    private static volatile boolean loggedLegacy;
    private static volatile boolean loggedBanner;

    private DualScreenRenderCompat() {
    }

    /**
     * Matching ignores case and surrounding whitespace, but only the two ominous-banner forms are
     * rewritten. Any other id, including a blank one, comes back unchanged and untrimmed, and null
     * stays null.
     */
    public static String canonicalBaseId(String id) {
        if (id == null) return null;
        String clean = id.trim().toLowerCase(Locale.ROOT);
        if (clean.equals("ominous_banner")) {
            logBanner();
            return "white_banner";
        }
        if (clean.endsWith(":ominous_banner")) {
            // The namespace is cut from the raw id, so its original case survives:
            // "Minecraft:Ominous_Banner" has its last colon at index 9 and becomes
            // "Minecraft:white_banner".
            int colon = id.lastIndexOf(':');
            String namespace = colon >= 0 ? id.substring(0, colon + 1) : "minecraft:";
            logBanner();
            return namespace + "white_banner";
        }
        return id;
    }

    /**
     * Keeps the caller's key, untrimmed, only when it already starts with a white-banner "#db-"
     * prefix, with or without the minecraft namespace. Every other key, and a null one, is
     * replaced by rawId.
     */
    public static String normalizeAugmentedKey(String key, String rawId) {
        if (key == null) return rawId;
        String clean = key.trim().toLowerCase(Locale.ROOT);
        if (clean.startsWith("minecraft:white_banner#db-") || clean.startsWith("white_banner#db-")) {
            return key;
        }
        return rawId;
    }

    public static boolean viewportSafeMode() {
        int cached = viewportSafe;
        // Fast path once a check has succeeded.
        if (cached >= 0) return cached == 1;
        try {
            // The class is looked up with initialize=false through this class's loader. If it is
            // absent, the exception lands in the catch and the answer is false.
            Class<?> loaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader", false, DualScreenRenderCompat.class.getClassLoader());
            Object loader = loaderClass.getMethod("getInstance").invoke(null);
            Method isLoaded = loaderClass.getMethod("isModLoaded", String.class);
            // Either mod id counts, and Boolean.TRUE.equals treats a null result as not loaded.
            boolean legacy = Boolean.TRUE.equals(isLoaded.invoke(loader, "legacy")) || Boolean.TRUE.equals(isLoaded.invoke(loader, "legacy4j"));
            boolean vanilla261 = is261(minecraftVersion(loaderClass, loader));
            boolean safe = legacy || vanilla261;
            viewportSafe = safe ? 1 : 0;
            // The version message is skipped when a mod id already matched, so only one reason is
            // printed.
            if (vanilla261 && !legacy && !logged261) {
                logged261 = true;
                System.out.println("[DualScreen] 26.1.x vanilla GuiRenderer detected; viewport-safe natural GuiItemAtlas feed enabled (Legacy4J not required)");
            }
            if (legacy && !loggedLegacy) {
                loggedLegacy = true;
                System.out.println("[DualScreen] Legacy4J detected; viewport-safe natural GuiItemAtlas feed enabled");
            }
            return safe;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reads the version of the mod container with id "minecraft" reflectively. It accepts either a
     * java.util.Optional or any object with an orElse method, and an object without orElse is used
     * as the container itself. Any failure yields an empty string, which is261 rejects.
     */
    private static String minecraftVersion(Class<?> loaderClass, Object loader) {
        try {
            Object optional = loaderClass.getMethod("getModContainer", String.class).invoke(loader, "minecraft");
            Object container = null;
            if (optional instanceof Optional<?>) {
                container = ((Optional<?>) optional).orElse(null);
            } else if (optional != null) {
                try {
                    container = optional.getClass().getMethod("orElse", Object.class).invoke(optional, (Object) null);
                } catch (Throwable ignored) {
                    container = optional;
                }
            }
            if (container == null) return "";
            Object metadata = container.getClass().getMethod("getMetadata").invoke(container);
            Object version = metadata.getClass().getMethod("getVersion").invoke(metadata);
            try {
                Object friendly = version.getClass().getMethod("getFriendlyString").invoke(version);
                return friendly == null ? "" : String.valueOf(friendly);
            } catch (Throwable ignored) {
                return String.valueOf(version);
            }
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static boolean is261(String version) {
        if (version == null) return false;
        String clean = version.trim().toLowerCase(Locale.ROOT);
        // Exact matches for 26.1, 26.1.1 and 26.1.2, or 26.1 followed by - or +. So "26.1-pre1"
        // passes, while "26.1.3" and "26.10" do not.
        return clean.equals("26.1") || clean.equals("26.1.1") || clean.equals("26.1.2") || clean.startsWith("26.1-") || clean.startsWith("26.1+");
    }

    /**
     * Called from both banner branches of canonicalBaseId; the message prints once per class load.
     */
    private static void logBanner() {
        if (!loggedBanner) {
            loggedBanner = true;
            System.out.println("[DualScreen] white/Ominous Banner component-key canonicalization active before stack hashing");
        }
    }
}
