/*
 * Locates, by reflection, a GUI texture render pipeline object and the live GUI renderer instance
 * of the running client, trying several class naming schemes. pipelineFor scans static fields of
 * candidate holder classes, scores each value by field name and toString text, and caches the best
 * one together with the requested type. findLiveRenderer builds a list of renderer classes with
 * rendererTypes, does a bounded breadth-first walk from the client object, and falls back to
 * static fields on numbered classes. Reflection errors are swallowed and each outcome is logged
 * once through volatile flags. pipelineFor throws when nothing matches, while the lookups return
 * null or an empty list.
 */
package ca.solsatra.dualscreenhud.pc;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 1.21.x Fabric/vanilla HUD compatibility helpers.
 */
public final class Pc121RenderCompat {
    /**
     * Last resolved pipeline and the type it was resolved for; the cache hit in pipelineFor needs
     * both to match the request.
     */
    private static volatile Object cachedPipeline;
    private static volatile Class<?> cachedPipelineType;
    /**
     * One-shot console flags, each set when its message is first printed; pipelineLogged is shared
     * by the success and failure messages, so whichever prints first suppresses the other.
     */
    private static volatile boolean pipelineLogged;
    private static volatile boolean rendererLogged;
    private static volatile boolean liveRendererLogged;
    private static volatile boolean liveRendererFailureLogged;

    private Pc121RenderCompat() {}

    public static Object pipelineFor(Class<?> pipelineType) {
        if (pipelineType == null) throw new IllegalArgumentException("pipelineType");
        Object cached = cachedPipeline;
        // The cache hits only for the same Class object and a value that is still an instance of
        // it; any other type triggers a full rescan.
        if (cached != null && cachedPipelineType == pipelineType && pipelineType.isInstance(cached)) return cached;

        Object best = null;
        int bestScore = Integer.MIN_VALUE;
        String bestName = null;
        // Candidates are loaded through the pipeline type's own loader so that the
        // isAssignableFrom checks compare classes from the same loader.
        ClassLoader loader = pipelineType.getClassLoader();
        // Insertion order decides ties in scoring, and the set drops a mapped name that equals one
        // already present.
        LinkedHashSet<String> candidates = new LinkedHashSet<String>();
        for (String base : new String[] {
                "net.minecraft.client.render.RenderPipelines",
                "net.minecraft.client.renderer.RenderPipelines",
                "net.minecraft.client.gui.render.RenderPipelines"}) {
            candidates.add(base);
            // mapClassName returns null outside Fabric or on any failure, so then only the literal
            // names are tried.
            String named = mapClassName("named", base);
            if (named != null) candidates.add(named);
            String official = mapClassName("official", base);
            if (official != null) candidates.add(official);
        }
        // Adds 651 numbered names, from 10700 to 11350 inclusive, after the fixed names.
        for (int i = 10700; i <= 11350; i++) candidates.add("net.minecraft.class_" + i);

        for (String className : candidates) {
            // First loaded without initialization, so classes with no static field of the pipeline
            // type never run their static initializers.
            Class<?> owner = load(className, loader, false);
            if (owner == null) continue;
            boolean hasPipelineField = false;
            Field[] declared;
            try { declared = owner.getDeclaredFields(); } catch (Throwable ignored) { continue; }
            for (Field field : declared) {
                try {
                    if (!Modifier.isStatic(field.getModifiers())) continue;
                    if (pipelineType.isAssignableFrom(field.getType())) hasPipelineField = true;
                } catch (Throwable ignored) {}
            }
            if (!hasPipelineField) continue;

            // Only now is the class initialized, because reading static values needs them
            // assigned.
            owner = load(className, loader, true);
            if (owner == null) continue;
            try { declared = owner.getDeclaredFields(); } catch (Throwable ignored) { continue; }
            for (Field field : declared) {
                try {
                    if (!Modifier.isStatic(field.getModifiers())) continue;
                    if (!pipelineType.isAssignableFrom(field.getType())) continue;
                    field.setAccessible(true);
                    Object value = field.get(null);
                    if (value == null || !pipelineType.isInstance(value)) continue;
                    String name = field.getName().toLowerCase(Locale.ROOT);
                    String text = String.valueOf(value).toLowerCase(Locale.ROOT);
                    // Example: a field named GUI_TEXTURED scores 10+150+250+900 = 1310 from its
                    // name; if its text also holds "gui" and "textured" it gains 1800 more, for
                    // 3110. A field matching nothing still scores 10, which beats the starting
                    // minimum, so any non-null pipeline is accepted when nothing better exists.
                    int score = 10;
                    // Prefer GUI texture pipelines by field name and description.
                    if (name.contains("gui")) score += 150;
                    if (name.contains("textur")) score += 250;
                    if (name.contains("gui") && name.contains("textur")) score += 900;
                    if (text.contains("gui")) score += 250;
                    if (text.contains("textur")) score += 350;
                    if (text.contains("gui") && text.contains("textur")) score += 1200;
                    if (text.contains("premult")) score += 80;
                    // Strict comparison keeps the first field reached among equal scores.
                    if (score > bestScore) {
                        bestScore = score;
                        best = value;
                        bestName = owner.getName() + "." + field.getName() + "=" + value;
                    }
                } catch (Throwable ignored) {}
            }
        }
        if (best == null) {
            if (!pipelineLogged) {
                pipelineLogged = true;
                System.out.println("[DualScreenHUD] 1.21.x GUI texture RenderPipeline unavailable; Legacy HUD disabled safely instead of corrupting GuiRenderState");
            }
            throw new IllegalStateException("1.21.x GUI texture RenderPipeline unavailable");
        }
        // The cache is written only on success, so a failed lookup rescans on the next call.
        cachedPipeline = best;
        cachedPipelineType = pipelineType;
        if (!pipelineLogged) {
            pipelineLogged = true;
            System.out.println("[DualScreenHUD] 1.21.x GUI texture RenderPipeline resolved: " + bestName);
        }
        return best;
    }

    /**
     * Collects renderer classes without initializing any of them: a fixed numbered name, then each
     * source name with its mapped forms, then the numbered range filtered by looksLikeRenderer.
     * The fixed names skip that filter, but isRenderer later still demands a method taking the
     * state type.
     */
    public static List<Class<?>> rendererTypes(Class<?> stateType, ClassLoader loader) {
        LinkedHashSet<Class<?>> result = new LinkedHashSet<Class<?>>();
        add(result, load("net.minecraft.class_11228", loader, false));
        for (String name : new String[] {
                "net.minecraft.client.gui.render.GuiRenderer",
                "net.minecraft.client.gui.render.state.GuiRenderer",
                "net.minecraft.client.render.GuiRenderer"}) {
            add(result, load(name, loader, false));
            String named = mapClassName("named", name);
            if (named != null) add(result, load(named, loader, false));
            String official = mapClassName("official", name);
            if (official != null) add(result, load(official, loader, false));
        }
        // Also accept intermediary-named classes in this range that have a
        // method taking the state type.
        for (int i = 11180; i <= 11260; i++) {
            Class<?> c = load("net.minecraft.class_" + i, loader, false);
            if (c != null && looksLikeRenderer(c, stateType)) add(result, c);
        }
        // Only the list from the first call is printed.
        if (!rendererLogged) {
            rendererLogged = true;
            StringBuilder sb = new StringBuilder();
            for (Class<?> c : result) { if (sb.length() > 0) sb.append(" | "); sb.append(c.getName()); }
            System.out.println("[DualScreenHUD] 1.21.x concrete GuiRenderer candidates: " + (sb.length() == 0 ? "<none>" : sb.toString()));
        }
        return new ArrayList<Class<?>>(result);
    }

    /**
     * A parameter must be the state type or a subtype of it; Object and other supertypes do not
     * match. Methods with zero or more than five parameters are ignored.
     */
    private static boolean looksLikeRenderer(Class<?> type, Class<?> stateType) {
        if (type == null || stateType == null) return false;
        // Interfaces and enums are never accepted, whatever methods they declare.
        if (type.isInterface() || type.isEnum()) return false;
        try {
            boolean acceptsPrivate = false;
            // allMethods includes private and inherited declared methods, so a private method
            // taking the state type is enough.
            for (Method method : allMethods(type)) {
                Class<?>[] p = method.getParameterTypes();
                if (p.length < 1 || p.length > 5) continue;
                for (Class<?> c : p) {
                    if (c == stateType || stateType.isAssignableFrom(c)) {
                        acceptsPrivate = true;
                        break;
                    }
                }
                if (acceptsPrivate) break;
            }
            return acceptsPrivate;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Walks the superclass chain up to but excluding Object, collecting declared methods of every
     * access level; interface default methods are not reached. A class whose methods cannot be
     * listed contributes nothing and the walk continues.
     */
    private static Method[] allMethods(Class<?> type) {
        ArrayList<Method> result = new ArrayList<Method>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            try { Collections.addAll(result, c.getDeclaredMethods()); } catch (Throwable ignored) {}
        }
        return result.toArray(new Method[result.size()]);
    }

    private static void add(Set<Class<?>> set, Class<?> type) { if (type != null) set.add(type); }
    /**
     * Returns null for an empty name or any failure, including linkage errors, since Throwable is
     * caught.
     */
    private static Class<?> load(String name, ClassLoader loader, boolean initialize) {
        if (name == null || name.length() == 0) return null;
        try { return Class.forName(name, initialize, loader); } catch (Throwable ignored) { return null; }
    }

    /**
     * Finds the live GuiRenderer by a bounded identity-map walk of the client
     * object graph, then by static fields on intermediary-named classes. Only
     * objects with a method accepting the state type are accepted.
     */
    public static Object findLiveRenderer(Object minecraftInstance, Class<?> stateType) {
        if (minecraftInstance == null || stateType == null) return null;
        try {
            // Renderer classes are resolved in the client's loader, matching the objects found in
            // the graph.
            ClassLoader loader = minecraftInstance.getClass().getClassLoader();
            List<Class<?>> renderers = rendererTypes(stateType, loader);
            Object found = searchObjectGraph(minecraftInstance, stateType, renderers);
            if (found != null) {
                logLiveRenderer(found, "client-graph");
                return found;
            }
            // Fallback: static fields on intermediary-named classes.
            LinkedHashSet<String> names = new LinkedHashSet<String>();
            // The fixed number is added first; the range below contains it again, but the set
            // keeps its first position.
            names.add("net.minecraft.class_11228");
            for (int i = 10700; i <= 11350; i++) names.add("net.minecraft.class_" + i);
            for (String name : names) {
                Class<?> owner = load(name, loader, false);
                if (owner == null) continue;
                // Inherited static fields are checked too, while the log names the class where the
                // scan started.
                for (Class<?> c = owner; c != null && c != Object.class; c = c.getSuperclass()) {
                    Field[] fields;
                    try { fields = c.getDeclaredFields(); } catch (Throwable ignored) { continue; }
                    for (Field field : fields) {
                        try {
                            if (!Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) continue;
                            field.setAccessible(true);
                            // Reading a static field initializes its declaring class, so this
                            // fallback can run static initializers of scanned classes.
                            Object value = field.get(null);
                            if (isRenderer(value, stateType, renderers)) {
                                logLiveRenderer(value, "static:" + owner.getName() + "." + field.getName());
                                return value;
                            }
                        } catch (Throwable ignored) {}
                    }
                }
            }
            return null;
        } catch (Throwable t) {
            if (!liveRendererFailureLogged) {
                liveRendererFailureLogged = true;
                System.out.println("[DualScreenHUD] live GuiRenderer lookup failed safely: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
            return null;
        }
    }

    private static Object searchObjectGraph(Object root, Class<?> stateType, List<Class<?>> renderers) {
        ArrayDeque<SearchNode> queue = new ArrayDeque<SearchNode>();
        // Identity comparison stops cycles and keeps apart distinct objects that compare equal.
        IdentityHashMap<Object, Boolean> visited = new IdentityHashMap<Object, Boolean>();
        queue.add(new SearchNode(root, 0));
        int visitedCount = 0;
        // At most 16000 distinct objects are examined; the queue itself may hold more.
        while (!queue.isEmpty() && visitedCount < 16000) {
            SearchNode node = queue.removeFirst();
            Object value = node.value;
            // put returns the previous mapping, so a non-null result means this object was already
            // examined.
            if (value == null || visited.put(value, Boolean.TRUE) != null) continue;
            visitedCount++;
            // The root itself is tested first, so a renderer passed as root is returned at once.
            if (isRenderer(value, stateType, renderers)) return value;
            // Objects at depth 9 are tested but not expanded.
            if (node.depth >= 9) continue;

            Class<?> type = value.getClass();
            try {
                // Primitive arrays are not unpacked because their elements cannot be objects.
                if (type.isArray() && !type.getComponentType().isPrimitive()) {
                    int limit = Math.min(Array.getLength(value), 256);
                    for (int i = 0; i < limit; i++) {
                        Object child = Array.get(value, i);
                        if (child != null) queue.addLast(new SearchNode(child, node.depth + 1));
                    }
                    continue;
                }
                // Only map values are queued; keys are never searched.
                if (value instanceof Map<?, ?>) {
                    int n = 0;
                    for (Object child : ((Map<?, ?>) value).values()) {
                        if (child != null) queue.addLast(new SearchNode(child, node.depth + 1));
                        if (++n >= 256) break;
                    }
                    continue;
                }
                // If iteration throws, control falls past the catch to the field scan below, so
                // the collection's own fields are searched instead; children queued before the
                // error remain.
                if (value instanceof Iterable<?>) {
                    int n = 0;
                    for (Object child : (Iterable<?>) value) {
                        if (child != null) queue.addLast(new SearchNode(child, node.depth + 1));
                        if (++n >= 256) break;
                    }
                    continue;
                }
            } catch (Throwable ignored) {}

            String className = type.getName();
            // Below the root, only descend into Minecraft, Blaze3D, java.util
            // and JOML types.
            if (!(shouldTraverse(className, node.depth))) continue;
            // Instance fields of the class and its superclasses are read; static fields are left
            // to the fallback.
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                Field[] fields;
                try { fields = c.getDeclaredFields(); } catch (Throwable ignored) { continue; }
                for (Field field : fields) {
                    try {
                        if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) continue;
                        field.setAccessible(true);
                        Object child = field.get(value);
                        // Self-references are skipped so an object is not requeued as its own
                        // child.
                        if (child == null || child == value) continue;
                        // A matching field value is returned at once instead of waiting for its
                        // turn in the queue.
                        if (isRenderer(child, stateType, renderers)) return child;
                        // Only Minecraft and Blaze3D objects or containers are queued; java.util
                        // and JOML objects reach the traversal only as container elements, which
                        // are queued without this filter.
                        if (shouldQueue(child.getClass().getName(), child)) queue.addLast(new SearchNode(child, node.depth + 1));
                    } catch (Throwable ignored) {}
                }
            }
        }
        return null;
    }

    /**
     * The root is expanded whatever its package.
     */
    private static boolean shouldTraverse(String className, int depth) {
        if (depth == 0) return true;
        return className.startsWith("net.minecraft.")
                || className.startsWith("com.mojang.blaze3d.")
                || className.startsWith("java.util.")
                || className.startsWith("org.joml.");
    }

    private static boolean shouldQueue(String className, Object child) {
        return child instanceof Map<?, ?> || child instanceof Iterable<?> || child.getClass().isArray()
                || className.startsWith("net.minecraft.") || className.startsWith("com.mojang.blaze3d.");
    }

    /**
     * Either route still requires hasStateMethod; an object whose class name ends in GuiRenderer
     * but has no method with a state-typed parameter is rejected.
     */
    private static boolean isRenderer(Object value, Class<?> stateType, List<Class<?>> candidates) {
        if (value == null) return false;
        Class<?> type = value.getClass();
        if ("net.minecraft.class_11228".equals(type.getName()) || type.getName().endsWith("GuiRenderer")) {
            return hasStateMethod(type, stateType);
        }
        for (Class<?> candidate : candidates) {
            if (candidate != null && candidate.isInstance(value)) return hasStateMethod(type, stateType);
        }
        return false;
    }

    /**
     * Unlike looksLikeRenderer, this check has no limit on the parameter count.
     */
    private static boolean hasStateMethod(Class<?> type, Class<?> stateType) {
        try {
            for (Method method : allMethods(type)) {
                for (Class<?> p : method.getParameterTypes()) {
                    if (p == stateType || stateType.isAssignableFrom(p)) return true;
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    private static final class SearchNode {
        final Object value;
        /**
         * Distance from the root in the breadth-first walk, compared against the depth cap.
         */
        final int depth;
        SearchNode(Object value, int depth) { this.value = value; this.depth = depth; }
    }

    private static void logLiveRenderer(Object renderer, String source) {
        if (!liveRendererLogged) {
            liveRendererLogged = true;
            System.out.println("[DualScreenHUD] live 1.21.x GuiRenderer resolved: " + renderer.getClass().getName() + " via " + source);
        }
    }

    /**
     * Reaches Fabric's mapping resolver only through reflection, so it works without Fabric on the
     * classpath, asking it to translate className from the given namespace to runtime names and
     * returning null on absence or any error.
     */
    private static String mapClassName(String namespace, String className) {
        try {
            Class<?> loader = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object inst = loader.getMethod("getInstance").invoke(null);
            Object resolver = inst.getClass().getMethod("getMappingResolver").invoke(inst);
            Object mapped = resolver.getClass().getMethod("mapClassName", String.class, String.class).invoke(resolver, namespace, className);
            return mapped instanceof String ? (String) mapped : null;
        } catch (Throwable ignored) { return null; }
    }
}
