/*
 * Reads a player's current and maximum air through reflection alone, widening the search step by
 * step. readAir first calls named no-argument getters. Next it looks for an object held by the
 * player plus a static key whose lookup yields an air-like number. Last, it watches every numeric
 * getter across calls until one moves like air. The tracker and probe results are cached in static
 * fields tied to the player's class and discarded when a player of another class arrives.
 */
package ca.solsatra.dualscreenhud.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

final class FabricAirReader {
    /**
     * Tracker cache: the field holding the tracker, the key passed to it and the one-argument
     * getter, all valid only for trackerPlayerClass.
     */
    private static volatile Field trackerField;
    private static volatile Object airKey;
    private static volatile Method trackerGetter;
    private static volatile Class<?> trackerPlayerClass;
    /**
     * Dynamic cache: the chosen probe method for dynamicPlayerClass and the candidates still being
     * watched. The list is only touched under readDynamicAir's lock.
     */
    private static volatile Method dynamicAirMethod;
    private static volatile Class<?> dynamicPlayerClass;
    private static final List<MethodProbe> dynamicProbes = new ArrayList<>();
    private static volatile boolean loggedNamed;
    private static volatile boolean loggedTracker;
    private static volatile boolean loggedDynamic;
    private static volatile boolean loggedProbe;
    private static volatile boolean loggedMaxFallback;

    private FabricAirReader() {
    }

    /**
     * Each tier is consulted only if the previous one produced nothing within -20..300, and the
     * first accepted value wins. fallback is returned when all three come up empty, and also for a
     * null player.
     */
    static int readAir(Object player, int fallback, String[] mappedNames) {
        if (player == null) return fallback;
        Integer named = invokeInt(player, "method_5669", "getAir", "getAirSupply");
        if (named != null && isAirRange(named)) {
            if (!loggedNamed) {
                loggedNamed = true;
                System.out.println("[DualScreen] Fabric air bridge resolved by Entity#getAir; currentAir=" + named + "; live breathing HUD active");
            }
            return named;
        }
        Integer tracked = readTrackedAir(player);
        if (tracked != null && isAirRange(tracked)) {
            if (!loggedTracker) {
                loggedTracker = true;
                System.out.println("[DualScreen] Fabric air bridge resolved from Entity DataTracker; currentAir=" + tracked + "; live breathing HUD active");
            }
            return tracked;
        }
        Integer probed = readDynamicAir(player);
        // The dynamic tier does its own range check, so its result is returned as is.
        if (probed != null) return probed;
        return fallback;
    }

    /**
     * A named getter value within 1..10000 is returned. Otherwise the result is 300, with a
     * one-time message.
     */
    static int readMaxAir(Object player, int fallback, String[] mappedNames) {
        if (player != null) {
            Integer named = invokeInt(player, "method_5748", "getMaxAir", "getMaxAirSupply");
            if (named != null && named > 0 && named <= 10000) return named;
        }
        if (!loggedMaxFallback) {
            loggedMaxFallback = true;
            System.out.println("[DualScreen] Fabric max-air getter unavailable; using player maxAir=300");
        }
        return 300;
    }

    private static boolean isAirRange(int air) {
        return air >= -20 && air <= 300;
    }

    /**
     * Walks from the runtime class up through its superclasses, trying the names in order within
     * each class. The first declared, non-static, no-argument method with a numeric return that
     * yields a Number wins. A name missing from a class throws and is skipped, so inherited
     * methods are found higher up. Returns null when nothing matches.
     */
    private static Integer invokeInt(Object target, String... names) {
        Class<?> cls = target.getClass();
        while (cls != null) {
            for (String name : names) {
                try {
                    Method m = cls.getDeclaredMethod(name);
                    if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0) continue;
                    Class<?> rt = m.getReturnType();
                    if (rt != Integer.TYPE && rt != Integer.class && !Number.class.isAssignableFrom(rt)) continue;
                    m.setAccessible(true);
                    Object out = m.invoke(target);
                    if (out instanceof Number) return ((Number) out).intValue();
                } catch (Throwable ignored) {
                }
            }
            cls = cls.getSuperclass();
        }
        return null;
    }

    private static Integer readTrackedAir(Object player) {
        try {
            Class<?> current = player.getClass();
            // Re-resolves when the player's class changed or any part of the cache is missing.
            // While no candidate has been found, each call repeats the full scan.
            if (trackerPlayerClass != current || trackerField == null || airKey == null || trackerGetter == null) {
                resolveTracker(player);
            }
            // Each volatile field is read once, so the null check and the use below see the same
            // values.
            Field field = trackerField;
            Object key = airKey;
            Method getter = trackerGetter;
            if (field == null || key == null || getter == null) return null;
            Object tracker = field.get(player);
            if (tracker == null) return null;
            Object value = getter.invoke(tracker, key);
            return value instanceof Number ? ((Number) value).intValue() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Every instance field of the player is treated as a possible tracker, and each one-argument
     * method on it that returns a value other than boolean and takes a type narrower than Object
     * as a getter, so collection and map mutators such as add or remove are never invoked. Keys
     * are taken from the player's static fields. Fields
     * are cleared before the scan, so a failed scan leaves nothing cached.
     */
    private static synchronized void resolveTracker(Object player) {
        trackerPlayerClass = player.getClass();
        trackerField = null;
        airKey = null;
        trackerGetter = null;
        // Every field and method pair is tried. A later candidate replaces best only with a
        // strictly higher score, so ties keep the first one found.
        Candidate best = null;
        try {
            for (Class<?> root = player.getClass(); root != null; root = root.getSuperclass()) {
                Field[] fields;
                try { fields = root.getDeclaredFields(); } catch (Throwable ignored) { continue; }
                for (Field field : fields) {
                    if (Modifier.isStatic(field.getModifiers())) continue;
                    Object tracker;
                    try {
                        field.setAccessible(true);
                        tracker = field.get(player);
                    } catch (Throwable ignored) { continue; }
                    if (tracker == null) continue;
                    for (Class<?> trackerClass = tracker.getClass(); trackerClass != null; trackerClass = trackerClass.getSuperclass()) {
                        Method[] methods;
                        try { methods = trackerClass.getDeclaredMethods(); } catch (Throwable ignored) { continue; }
                        for (Method method : methods) {
                            if (method.getParameterTypes().length != 1 || method.getReturnType() == Void.TYPE
                                    || method.getReturnType() == boolean.class || method.getParameterTypes()[0] == Object.class) continue;
                            try { method.setAccessible(true); } catch (Throwable ignored) { continue; }
                            // Keys are searched on the player's class hierarchy, not the
                            // tracker's.
                            Candidate found = findAirTrackedKey(player.getClass(), tracker, field, method, method.getParameterTypes()[0]);
                            if (found != null && (best == null || score(found.initialValue) > score(best.initialValue))) {
                                best = found;
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // Nothing is written if no candidate scored, which leaves the cleared nulls in place.
        if (best != null) {
            trackerField = best.trackerField;
            airKey = best.key;
            trackerGetter = best.getter;
        }
    }

    /**
     * Ranks a starting value by how close it is to full air: 300 scores 10000, 250 scores 5250,
     * 120 scores 1120, and anything below 50 scores -1. findAirTrackedKey treats -1 as a
     * rejection.
     */
    private static int score(int air) {
        if (air == 300) return 10000;
        if (air >= 200 && air <= 300) return 5000 + air;
        if (air >= 50 && air < 200) return 1000 + air;
        return -1;
    }

    /**
     * Tries as a key every static field in the player's class hierarchy whose value is an instance
     * of the getter's parameter type. It keeps the key whose lookup returns the highest-scoring
     * in-range value, or returns null if none qualifies.
     */
    private static Candidate findAirTrackedKey(Class<?> playerClass, Object tracker, Field trackerField, Method getter, Class<?> acceptedKeyType) {
        Candidate best = null;
        for (Class<?> root = playerClass; root != null; root = root.getSuperclass()) {
            Field[] fields;
            try { fields = root.getDeclaredFields(); } catch (Throwable ignored) { continue; }
            for (Field field : fields) {
                if (!Modifier.isStatic(field.getModifiers())) continue;
                Object key;
                try {
                    field.setAccessible(true);
                    key = field.get(null);
                } catch (Throwable ignored) { continue; }
                if (key == null || !acceptedKeyType.isAssignableFrom(key.getClass())) continue;
                try {
                    Object value = getter.invoke(tracker, key);
                    if (value instanceof Number) {
                        int air = ((Number) value).intValue();
                        if (isAirRange(air) && score(air) >= 0) {
                            Candidate candidate = new Candidate(trackerField, key, getter, air);
                            if (best == null || score(air) > score(best.initialValue)) best = candidate;
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return best;
    }

    /**
     * Synchronized on the class, so two calls never update the probe list or the counters on each
     * probe at the same time.
     */
    private static synchronized Integer readDynamicAir(Object player) {
        try {
            // A new player class discards both the chosen method and all probe history.
            if (dynamicPlayerClass != player.getClass()) {
                dynamicPlayerClass = player.getClass();
                dynamicAirMethod = null;
                dynamicProbes.clear();
            }
            Method resolved = dynamicAirMethod;
            // A chosen method is kept while its value stays within -20..300. Once it leaves that
            // range or yields a non-Number, it is dropped and probing resumes on this same call.
            // If it throws, the outer catch returns null and the method stays cached.
            if (resolved != null) {
                Object value = resolved.invoke(player);
                if (value instanceof Number) {
                    int air = ((Number) value).intValue();
                    if (isAirRange(air)) return air;
                }
                dynamicAirMethod = null;
            }
            // Built once per class. If no getter qualifies, the list stays empty and is rebuilt on
            // the next call.
            if (dynamicProbes.isEmpty()) initializeDynamicProbes(player);
            MethodProbe best = null;
            int bestAir = -1;
            for (MethodProbe probe : dynamicProbes) {
                Object value;
                try { value = probe.method.invoke(player); } catch (Throwable ignored) { continue; }
                if (!(value instanceof Number)) continue;
                int air = ((Number) value).intValue();
                if (!isAirRange(air)) continue;
                int delta = air - probe.lastValue;
                // A probe earns a point for a change of 1 to 20 while its highest value so far
                // lies between 100 and 300. A probe created at 300 that next reads 299 has delta
                // -1 and max 300, so its score becomes 1 and it is chosen with 299. One that
                // starts at 80 and rises to 90 earns nothing, because its max is checked before
                // being raised.
                if (delta != 0 && Math.abs(delta) <= 20 && probe.maxObserved >= 100 && probe.maxObserved <= 300) {
                    probe.motionScore++;
                }
                if (air > probe.maxObserved && air <= 300) probe.maxObserved = air;
                probe.lastValue = air;
                // The highest motion score wins, and ties keep the earlier probe. Every in-range
                // probe still has its lastValue updated on this pass.
                if (probe.motionScore > 0 && (best == null || probe.motionScore > best.motionScore)) {
                    best = probe;
                    bestAir = air;
                }
            }
            if (best != null) {
                dynamicAirMethod = best.method;
                if (!loggedDynamic) {
                    loggedDynamic = true;
                    System.out.println("[DualScreen] Fabric air bridge dynamically resolved " + best.method.getDeclaringClass().getName() + "." + best.method.getName() + " currentAir=" + bestAir + "; live breathing HUD active");
                }
                return bestAir;
            }
            // No probe has moved yet, so null is returned and readAir falls back.
            if (!loggedProbe) {
                loggedProbe = true;
                System.out.println("[DualScreen] Fabric air bridge probing " + dynamicProbes.size() + " runtime integer getter candidate(s); waiting for first air change");
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Registers every non-static, no-argument numeric method, from the runtime class upward, whose
     * current value is 50..300. Each one is invoked once here, and a method that throws is
     * skipped.
     */
    private static void initializeDynamicProbes(Object player) {
        for (Class<?> root = player.getClass(); root != null; root = root.getSuperclass()) {
            Method[] methods;
            try { methods = root.getDeclaredMethods(); } catch (Throwable ignored) { continue; }
            for (Method method : methods) {
                if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0) continue;
                Class<?> rt = method.getReturnType();
                if (rt != Integer.TYPE && rt != Integer.class && !Number.class.isAssignableFrom(rt)) continue;
                try {
                    method.setAccessible(true);
                    Object value = method.invoke(player);
                    if (value instanceof Number) {
                        int air = ((Number) value).intValue();
                        if (air >= 50 && air <= 300) dynamicProbes.add(new MethodProbe(method, air));
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * One tracker lookup found during resolveTracker; initialValue is used only to compare scores.
     */
    private static final class Candidate {
        final Field trackerField;
        final Object key;
        final Method getter;
        final int initialValue;

        Candidate(Field trackerField, Object key, Method getter, int initialValue) {
            this.trackerField = trackerField;
            this.key = key;
            this.getter = getter;
            this.initialValue = initialValue;
        }
    }

    /**
     * Mutable watch state for one getter: lastValue is the previous reading, maxObserved the
     * highest reading not above 300, and motionScore the count of qualifying changes.
     */
    private static final class MethodProbe {
        final Method method;
        int lastValue;
        int maxObserved;
        int motionScore;

        MethodProbe(Method method, int initialValue) {
            this.method = method;
            this.lastValue = initialValue;
            this.maxObserved = initialValue;
        }
    }

}
