/*
 * Controls whether a legacy UI-atlas feeder may run, builds cache keys that tell banner, head and
 * skull stacks apart, and paces atlas probes for each item. To build a key, reflection reads the
 * stack's display name, component accessors and nested container fields into one deterministic
 * text, and keeps a short SHA-256 prefix of that text. Probing uses two shared maps: shouldProbe
 * keeps a schedule per item id and grants recapture permissions, and allowCachedRecapture later
 * uses each permission up. Every public entry point checks active() first, so all of this does
 * nothing when the layer is off.
 */
package ca.solsatra.dualscreenhud.core;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Legacy UI-atlas compatibility layer. It stays inactive whenever the named modern
 * GuiRenderer class is present, and otherwise only when the system property is set.
 */
public final class Legacy1216Compatibility {
    // Enables the legacy feeder (-Ddualscreenhud.dualscreen.legacy1216RealAtlas=true); off by default.
    private static final String PROP = "dualscreenhud.dualscreen.legacy1216RealAtlas";

    /**
     * Each flag is set just before its log message is printed, so later calls skip that message;
     * volatile makes the set flag visible to other threads.
     */
    private static volatile boolean loggedFingerprint;
    private static volatile boolean loggedOminousKey;
    private static volatile boolean loggedAnvil;
    private static volatile boolean loggedPacing;
    private static volatile boolean loggedModernBypass;
    /**
     * Three-state cache of the renderer lookup: -1 means not checked yet, 0 means absent and 1
     * means present.
     */
    private static volatile int modernNamedRenderer = -1;
    /**
     * Keyed by the itemId exactly as passed in, while ALLOW_CACHED_ONCE holds trimmed, lower-cased
     * ids.
     */
    private static final ConcurrentHashMap<String, ProbeState> PROBES = new ConcurrentHashMap<>();
    private static final Set<String> ALLOW_CACHED_ONCE = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Gaps in milliseconds between refresh grants for head/skull titles; once refreshIndex passes
     * the last index, no more grants are made.
     */
    private static final long[] DYNAMIC_REFRESH_DELAYS = new long[]{180L, 350L, 700L, 1_200L, 2_200L};

    private Legacy1216Compatibility() {
    }

    /**
     * The renderer check runs before the property is read, so the property has no effect whenever
     * that class can be found.
     */
    public static boolean active() {
        // A named GuiRenderer means the modern atlas path is available; the legacy layer stays off.
        if (hasModernNamedGuiRenderer()) {
            if (!loggedModernBypass) {
                loggedModernBypass = true;
                System.out.println("[DualScreen] legacy UI-atlas feeder disabled: named GuiRenderer present; using proven modern atlas path only");
            }
            return false;
        }
        return Boolean.parseBoolean(System.getProperty(PROP, "false"));
    }

    private static boolean hasModernNamedGuiRenderer() {
        int cached = modernNamedRenderer;
        if (cached >= 0) return cached == 1;
        try {
            // Passing false for initialize only tests whether the class exists, without running
            // its static initializers; catching Throwable also turns linkage errors into "absent".
            Class.forName("net.minecraft.client.gui.render.GuiRenderer", false, Legacy1216Compatibility.class.getClassLoader());
            modernNamedRenderer = 1;
            return true;
        } catch (Throwable ignored) {
            modernNamedRenderer = 0;
            return false;
        }
    }

    /**
     * Returns true for anvil items, which are routed through the real UI item atlas while
     * the legacy layer is active.
     */
    public static boolean requiresNativeExtra(String itemId) {
        if (!active() || itemId == null) return false;
        // Example: " Minecraft:Chipped_Anvil " becomes "minecraft:chipped_anvil", its path is
        // "chipped_anvil", and the method returns true; a bare "anvil" with no namespace matches
        // as well.
        String key = itemId.trim().toLowerCase(Locale.ROOT);
        int colon = key.indexOf(':');
        String path = colon >= 0 ? key.substring(colon + 1) : key;
        boolean anvil = "anvil".equals(path) || path.endsWith("_anvil");
        if (anvil && !loggedAnvil) {
            loggedAnvil = true;
            System.out.println("[DualScreen] legacy anvils routed through Minecraft REAL UI item atlas; modern path untouched");
        }
        return anvil;
    }

    /**
     * Extends the key of banners, heads and skulls with a fingerprint of the stack's display
     * name and component data. Ominous banners get a fixed canonical key instead of a hash.
     */
    public static String augmentStackKey(Object stack, String key) {
        String result;
        if (!active() || stack == null || key == null) {
            result = key;
        } else {
            // The "#db-" suffix is stripped only for the family test and the ominous key; the
            // fingerprinted key at the end keeps the caller's original text.
            String lower = key.toLowerCase(Locale.ROOT);
            // The check is db > 0, so a key that begins with "#db-" is not cut down to an empty
            // string.
            int db = lower.indexOf("#db-");
            if (db > 0) lower = lower.substring(0, db);
            boolean layeredFamily = lower.endsWith("_banner") || lower.endsWith("_head")
                    || lower.endsWith("_skull") || lower.endsWith(":ominous_banner");
            if (!layeredFamily) {
                result = key;
            } else {
                try {
                    String displayName = readPlainDisplayName(stack);
                    // The digest covers these segments in the order they are appended, so
                    // reordering or renaming them changes every fingerprinted key.
                    StringBuilder id = new StringBuilder(768);
                    if (displayName != null && !displayName.isEmpty()) id.append("|plain-name:").append(displayName);
                    appendDisplayIdentity(id, stack);
                    appendKnownComponentCalls(id, stack);
                    appendNestedComponentMaps(id, stack);
                    String data = id.toString();
                    String probe = data.toLowerCase(Locale.ROOT);
                    String visibleName = displayName == null ? "" : displayName.toLowerCase(Locale.ROOT);
                    // A banner counts as ominous if its id, its visible name or any recorded
                    // component text says so, so a renamed or plain-id banner that carries ominous
                    // data is still caught.
                    boolean ominous = lower.endsWith(":ominous_banner")
                            || visibleName.contains("ominous banner")
                            || visibleName.contains("ominous_banner")
                            || probe.contains("ominous_banner")
                            || probe.contains("ominous banner");
                    if (ominous) {
                        if (!loggedOminousKey) {
                            loggedOminousKey = true;
                            System.out.println("[DualScreen] legacy Ominous Banner canonical live-icon key v3 active via resolved Minecraft display text (copy-stable across 1.21.6/1.21.11)");
                        }
                        // Name-based key, independent of the stack instance.
                        result = lower + "#db-legacy-ominous-banner-v3";
                    } else if (data.isEmpty()) {
                        // Empty data means no name and no component or container data could be
                        // read, so the key is kept unchanged instead of hashing an empty string.
                        result = key;
                    } else {
                        // The first 20 hex digits keep 80 bits of the hash; for example
                        // "minecraft:player_head" becomes "minecraft:player_head-c" followed by
                        // those 20 digits.
                        String digest = hexSha256(data).substring(0, 20);
                        if (!loggedFingerprint) {
                            loggedFingerprint = true;
                            System.out.println("[DualScreen] stable copied-stack component/display-name keys active; non-ominous dynamic stacks retain compatibility fingerprint");
                        }
                        result = key + "-c" + digest;
                    }
                } catch (Throwable ignored) {
                    // Any reflection or digest failure falls back to the unmodified key.
                    result = key;
                }
            }
        }
        String out = result;
        if (out != null && out.indexOf("#db-legacy-ominous-banner-v3") >= 0) {
            // Every v3 ominous key maps to one fixed v4 key.
            out = "minecraft:white_banner#db-legacy-ominous-banner-v4";
        }
        // Both the caller's key and the computed key go to normalizeAugmentedKey, and its return
        // value is what callers receive, on the inactive path as well.
        return DualScreenRenderCompat.normalizeAugmentedKey(key, out);
    }


    /**
     * Tries each accessor name in order and, for each one, walks up the class hierarchy, because
     * getDeclaredMethod only sees methods declared on that exact class; the first non-empty string
     * wins, and "" means nothing was found.
     */
    private static String readPlainDisplayName(Object stack) {
        if (stack == null) return "";
        for (String accessor : new String[]{"method_7964", "getName", "getHoverName", "getDisplayName"}) {
            for (Class<?> c = stack.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                try {
                    Method m = c.getDeclaredMethod(accessor);
                    if (m.getParameterCount() != 0) continue;
                    m.setAccessible(true);
                    Object text = m.invoke(stack);
                    if (text == null) continue;
                    // Text components are not CharSequences; prefer their plain-string accessors
                    // over String.valueOf, which may only give the object identity.
                    if (text instanceof CharSequence) {
                        String s = text.toString().trim();
                        if (!s.isEmpty()) return s;
                    }
                    // Tries the plain-string accessors across the text object's own hierarchy
                    // before using its toString.
                    for (String method : new String[]{"method_10851", "getString", "getText"}) {
                        for (Class<?> tc = text.getClass(); tc != null && tc != Object.class; tc = tc.getSuperclass()) {
                            try {
                                Method tm = tc.getDeclaredMethod(method);
                                if (tm.getParameterCount() != 0) continue;
                                tm.setAccessible(true);
                                Object plain = tm.invoke(text);
                                if (plain == null) continue;
                                String s = String.valueOf(plain).trim();
                                if (!s.isEmpty()) return s;
                            } catch (Throwable ignored) {}
                        }
                    }
                    String fallback = String.valueOf(text).trim();
                    if (!fallback.isEmpty()) return fallback;
                } catch (Throwable ignored) {}
            }
        }
        return "";
    }

    /**
     * Uses a different accessor order than readPlainDisplayName and records the first non-null
     * name object as structure, not as a string, then stops; if no accessor is found, nothing is
     * appended.
     */
    private static void appendDisplayIdentity(StringBuilder sb, Object stack) {
        for (String accessor : new String[]{"getHoverName", "getName", "getDisplayName", "method_7964"}) {
            for (Class<?> c = stack.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                try {
                    Method m = c.getDeclaredMethod(accessor);
                    if (m.getParameterCount() != 0) continue;
                    m.setAccessible(true);
                    Object name = m.invoke(stack);
                    if (name == null) continue;
                    sb.append("|name:");
                    appendStableObject(sb, name, 0, new IdentityHashMap<>());
                    return;
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Only the first accessor that returns a non-null value contributes; its name is written as a
     * prefix, so the same value reached through different accessors gives different text.
     */
    private static void appendKnownComponentCalls(StringBuilder sb, Object stack) {
        for (String accessor : new String[]{
                "getComponentsPatch", "getComponents", "getNbt", "getTag",
                "method_57353", "method_57824", "method_7969", "m_41783_"
        }) {
            for (Class<?> c = stack.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                try {
                    Method m = c.getDeclaredMethod(accessor);
                    if (m.getParameterCount() != 0) continue;
                    m.setAccessible(true);
                    Object value = m.invoke(stack);
                    if (value == null) continue;
                    sb.append('|').append(accessor).append(':');
                    appendStableObject(sb, value, 0, new IdentityHashMap<>());
                    return;
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Scans the stack's own instance fields, skipping static and primitive ones, in name order at
     * each class level, because getDeclaredFields has no defined order and the text must be the
     * same every run.
     */
    private static void appendNestedComponentMaps(StringBuilder sb, Object stack) {
        for (Class<?> c = stack.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            Field[] fields = c.getDeclaredFields();
            Arrays.sort(fields, Comparator.comparing(Field::getName));
            for (Field f : fields) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                Object o;
                try { f.setAccessible(true); o = f.get(stack); } catch (Throwable ignored) { continue; }
                if (o == null) continue;
                // Descend one level into each field value and record only the map, collection
                // or array fields found there.
                boolean wroteField = false;
                for (Class<?> oc = o.getClass(); oc != null && oc != Object.class; oc = oc.getSuperclass()) {
                    Field[] nestedFields = oc.getDeclaredFields();
                    Arrays.sort(nestedFields, Comparator.comparing(Field::getName));
                    for (Field nf : nestedFields) {
                        if (Modifier.isStatic(nf.getModifiers())) continue;
                        Object nested;
                        try { nf.setAccessible(true); nested = nf.get(o); } catch (Throwable ignored) { continue; }
                        if (nested == null) continue;
                        // From the nested level, only maps, iterables and arrays are recorded,
                        // each written at depth 1. The field header is written once, and only if
                        // that field has at least one such container.
                        if (!(nested instanceof Map) && !(nested instanceof Iterable<?>) && !nested.getClass().isArray()) continue;
                        if (!wroteField) {
                            sb.append("|field:").append(f.getName()).append(':');
                            wroteField = true;
                        }
                        appendStableObject(sb, nested, 1, new IdentityHashMap<>());
                    }
                }
            }
        }
    }

    /**
     * Writes a deterministic text form of o. Depth is capped, simple values are written directly,
     * and a value is reported as a cycle only when it is already an ancestor on the current path.
     * Each child gets its own copy of seen, so a shared object that appears under two siblings is
     * written twice rather than flagged.
     */
    private static void appendStableObject(StringBuilder sb, Object o, int depth, IdentityHashMap<Object, Boolean> seen) {
        if (o == null) { sb.append("null"); return; }
        // Past depth 4 only the class name is written, which bounds the size of the output for
        // deep graphs.
        if (depth > 4) { sb.append(o.getClass().getName()); return; }
        if (o instanceof CharSequence || o instanceof Number || o instanceof Boolean
                || o instanceof Character || o instanceof Enum<?>) {
            sb.append(String.valueOf(o));
            return;
        }
        // put returns the previous mapping, so a non-null result means o is already being written
        // further up this path.
        if (seen.put(o, Boolean.TRUE) != null) { sb.append("<cycle:").append(o.getClass().getName()).append('>'); return; }
        try {
            if (o instanceof Map<?, ?>) {
                // Build each entry independently, then sort the entries so equal map
                // contents always produce the same text regardless of iteration order.
                ArrayList<String> entries = new ArrayList<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    StringBuilder key = new StringBuilder();
                    StringBuilder value = new StringBuilder();
                    // Key and value are built in separate buffers so that whole entries can be
                    // sorted as strings.
                    appendStableObject(key, e.getKey(), depth + 1, new IdentityHashMap<>(seen));
                    appendStableObject(value, e.getValue(), depth + 1, new IdentityHashMap<>(seen));
                    entries.add(key + "=" + value);
                }
                // Sorting makes the text independent of map iteration order; for example {b=2,
                // a=1} is always written as "map{a=1;b=2;}".
                Collections.sort(entries);
                sb.append("map{");
                for (String entry : entries) sb.append(entry).append(';');
                sb.append('}');
                return;
            }
            if (o instanceof Iterable<?>) {
                sb.append("iter[");
                for (Object item : (Iterable<?>) o) {
                    appendStableObject(sb, item, depth + 1, new IdentityHashMap<>(seen));
                    sb.append(';');
                }
                sb.append(']');
                return;
            }
            Class<?> c = o.getClass();
            if (c.isArray()) {
                sb.append("array[");
                for (int i = 0, n = Array.getLength(o); i < n; i++) {
                    appendStableObject(sb, Array.get(o, i), depth + 1, new IdentityHashMap<>(seen));
                    sb.append(';');
                }
                sb.append(']');
                return;
            }
            if (o instanceof Optional<?>) {
                Optional<?> opt = (Optional<?>) o;
                sb.append("optional[");
                if (opt.isPresent()) appendStableObject(sb, opt.get(), depth + 1, new IdentityHashMap<>(seen));
                sb.append(']');
                return;
            }
            // Writes the toString form first, then, for classes outside the JDK, also walks their
            // fields.
            sb.append(stable(o));
            Package pkg = c.getPackage();
            String packageName = pkg == null ? "" : pkg.getName();
            // JDK and internal classes are described only by their toString, and reflection does
            // not go into their private fields.
            if (depth >= 4 || packageName.startsWith("java.") || packageName.startsWith("jdk.") || packageName.startsWith("sun.")) return;
            ArrayList<Field> fields = new ArrayList<>();
            for (Class<?> cc = c; cc != null && cc != Object.class; cc = cc.getSuperclass()) {
                for (Field f : cc.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    // Static, transient and synthetic fields are left out. Fields from the whole
                    // hierarchy are then sorted by name, and the stable sort keeps a subclass
                    // field ahead of a superclass field with the same name.
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) continue;
                    fields.add(f);
                }
            }
            fields.sort(Comparator.comparing(Field::getName));
            for (Field f : fields) {
                Object value;
                try { f.setAccessible(true); value = f.get(o); } catch (Throwable ignored) { continue; }
                if (value == null) continue;
                // Null fields are left out entirely, so a null field and a missing field give the
                // same text.
                sb.append('|').append(f.getName()).append('=');
                appendStableObject(sb, value, depth + 1, new IdentityHashMap<>(seen));
            }
        } catch (Throwable ignored) {
            // Keep failures deterministic by appending only the class name.
            sb.append(o.getClass().getName());
        } finally {
            // Removing o in finally means it stays marked only while its own subtree is written,
            // even if writing failed.
            seen.remove(o);
        }
    }

    /**
     * Replaces the default Object.toString form "Class@hash" with the bare class name, because the
     * hash part differs between instances and runs; for example "a.B@1f2e" becomes "a.B". A
     * toString that throws also gives the class name.
     */
    private static String stable(Object o) {
        if (o == null) return "null";
        try {
            String v = String.valueOf(o);
            String prefix = o.getClass().getName() + "@";
            if (v.startsWith(prefix)) return o.getClass().getName();
            return v;
        } catch (Throwable ignored) { return o.getClass().getName(); }
    }

    /**
     * Paces atlas probes per item. First captures are delayed 120ms and retried every 600ms;
     * for head/skull titles, refresh requests are granted on a growing schedule and each grant
     * allows one cached recapture.
     */
    public static boolean shouldProbe(int menuType, String title, String itemId, boolean sourcePending, long nowMs) {
        // A title containing "head" or "skull" makes the item dynamic; the state is created the
        // first time the item is seen, at nowMs.
        if (!active() || itemId == null) return false;
        String t = title == null ? "" : title.toLowerCase(Locale.ROOT);
        boolean dynamic = t.contains("head") || t.contains("skull");
        ProbeState state = PROBES.computeIfAbsent(itemId, id -> new ProbeState(nowMs));
        // With no source pending, probing is paced: for an item first seen at 1000, calls return
        // false until 1120, the call at 1120 returns true, and the next attempt is then allowed
        // from 1720.
        if (!sourcePending) {
            if (nowMs < state.nextAttemptMs) return false;
            state.nextAttemptMs = nowMs + 600L;
            if (!loggedPacing) {
                loggedPacing = true;
                System.out.println("[DualScreen] safe UI-atlas acquisition active; first probe delayed 120ms, retries paced 600ms, deferred readback 350ms, max two submissions per pass");
            }
            return true;
        }
        // A pending source on a non-dynamic title drops the state, so the next non-pending call
        // starts again with a fresh 120ms delay.
        if (!dynamic) {
            PROBES.remove(itemId);
            return false;
        }
        // For a dynamic item first seen at 1000, a pending call at 1180 is granted and the next
        // grant comes at 1360 or later, then 350ms after that, and so on; at most five grants are
        // made for each state.
        if (state.refreshIndex < DYNAMIC_REFRESH_DELAYS.length && nowMs >= state.nextRefreshMs) {
            int index = state.refreshIndex++;
            state.nextRefreshMs = nowMs + DYNAMIC_REFRESH_DELAYS[Math.min(index, DYNAMIC_REFRESH_DELAYS.length - 1)];
            // The set makes repeated grants before one is used count as a single permission.
            ALLOW_CACHED_ONCE.add(itemId.trim().toLowerCase(Locale.ROOT));
            return true;
        }
        return false;
    }

    /**
     * Consumes the one-time recapture permission granted by shouldProbe for this item.
     */
    public static boolean allowCachedRecapture(String itemId) {
        if (!active() || itemId == null) return false;
        // remove returns true only if the id was present, so each grant allows exactly one
        // recapture; the id has to normalize the same way as in shouldProbe.
        return ALLOW_CACHED_ONCE.remove(itemId.trim().toLowerCase(Locale.ROOT));
    }

    private static String hexSha256(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(digest.length * 2);
        // b & 0xFF stops negative bytes from sign-extending; for example the byte -1 becomes "ff",
        // and the 32 digest bytes give 64 hex characters.
        for (byte b : digest) sb.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        return sb.toString();
    }

    /**
     * Holds the schedule for one item id in PROBES, created by shouldProbe and read and updated
     * only there.
     */
    private static final class ProbeState {
        volatile long firstSeenMs;
        volatile long nextAttemptMs;
        volatile long nextRefreshMs;
        volatile int refreshIndex;

        /**
         * The first normal probe is allowed 120ms after the item is first seen, and the first
         * dynamic refresh 180ms after.
         */
        ProbeState(long firstSeen) {
            this.firstSeenMs = firstSeen;
            this.nextAttemptMs = firstSeen + 120L;
            this.nextRefreshMs = firstSeen + DYNAMIC_REFRESH_DELAYS[0];
        }
    }
}
