/*
 * Queues, and later performs, GPU readbacks of hotbar item icons from the UI items atlas.
 * onAtlasBlit recognises a hotbar blit by integer values on the render node and looks up the
 * slot's item key in Legacy1216HotbarTap.KEYS. It then finds the atlas texture and its OpenGL id,
 * computes the pixel region and stores one Pending entry per slot. flushPending runs on a later
 * pass and takes at most two entries whose delay has passed. It reads each region, scales it to
 * 64x64 RGBA, rejects mostly transparent results and publishes PNGs through LegacyStrictPublisher.
 */
package ca.solsatra.dualscreenhud.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Captures hotbar item icons from the UI items atlas.
 *
 * <p>An atlas blit is matched to a hotbar slot through synthetic layout
 * coordinates found on the render node. The OpenGL readback of the atlas
 * region is not done in the same render pass; it is queued and performed by
 * {@link #flushPending()} after a short delay. Readbacks with too few
 * non-transparent pixels are rejected as not ready.
 */
public final class Legacy1216AtlasCapture {
    private static final String PREFIX = "[DualScreen] ";
    /**
     * A node counts as a hotbar slot when one of its integers equals Y and another equals X_BASE +
     * k*X_STEP for k from 0 to 8; for example, 355 = 317 + 2*19 gives slot 2.
     */
    private static final int X_BASE = 317;
    private static final int X_STEP = 19;
    private static final int Y = -4096;
    /**
     * Edge length in pixels of every published icon, whatever the size of the atlas region.
     */
    private static final int OUTPUT = 64;
    /**
     * Out of 64*64 = 4096 pixels, fewer than this many with non-zero alpha makes the readback
     * count as not ready.
     */
    private static final int MIN_ALPHA_PIXELS = 64;
    // Minimum time a queued readback waits before the atlas is read from the GPU.
    private static final long MIN_DEFER_NANOS = 350_000_000L;

    /**
     * Reflective handles resolved on first use and then reused; volatile so a handle set on one
     * thread is visible to others, and two concurrent first lookups only repeat work.
     */
    private static volatile Field keysField;
    private static volatile Field pngField;
    private static volatile Method readPixels;
    private static volatile Method encodePng;
    private static volatile Method publishPng;

    /**
     * Each flag limits its log message to a single print.
     */
    private static volatile boolean loggedAtlas;
    private static volatile boolean loggedQueued;
    private static volatile boolean loggedSuccess;
    private static volatile boolean loggedLowAlpha;
    private static volatile boolean loggedFailure;

    /**
     * The map is keyed by slot, so a newer blit for the same slot replaces the queued entry. The
     * wait restarts only when the slot's item key changes.
     */
    private static final ConcurrentHashMap<Integer, Pending> PENDING = new ConcurrentHashMap<>();

    private Legacy1216AtlasCapture() {}

    /**
     * Returns false only when the node is not recognised as a hotbar slot; skipped slots, queued
     * readbacks and failures all return true.
     */
    public static boolean onAtlasBlit(Object renderer, Object node, float u, float yBottom, int width, int texW) {
        int slot = syntheticSlot(node);
        if (slot < 0) return false;

        try {
            String key = keyForSlot(slot);
            // An empty or missing key means there is nothing to capture for this slot.
            if (key == null || key.isEmpty()) return true;
            // A key already in the PNG cache is skipped unless Legacy1216Compatibility allows
            // recapturing it.
            if (alreadyCachedRaw(key) && !Legacy1216Compatibility.allowCachedRecapture(key)) return true;
            if (width <= 0 || texW <= 0) return true;

            // texW doubles as the expected atlas width when no view carries the UI items atlas
            // label.
            Object atlasView = findColorAtlasView(renderer, texW);
            if (atlasView == null) throw new IllegalStateException("UI items atlas color view not found");
            Object gpuTexture = invokeNoArgs(atlasView, "texture");
            if (gpuTexture == null) throw new IllegalStateException("UI items atlas texture unavailable");
            int textureId = resolveGlTextureId(gpuTexture);
            if (textureId <= 0) throw new IllegalStateException("OpenGL id unavailable for " + gpuTexture.getClass().getName());

            // The item is square, so its V height equals its U width, and both axes are scaled by
            // texW. Example: width 16, texW 1024, u 0.25 and yBottom 0.5 give uw 0.015625, v1
            // 0.484375, x 256 and y 496, which is a 16x16 region.
            float uw = (float) width / (float) texW;
            float vh = uw;
            float v0 = yBottom;
            float v1 = v0 - vh;
            int x = Math.round(Math.min(u, u + uw) * texW);
            int y = Math.round(Math.min(v0, v1) * texW);
            // Clamping keeps the origin inside the atlas, and w and h are trimmed so the region
            // cannot run past its right or bottom edge.
            x = clamp(x, 0, Math.max(0, texW - 1));
            y = clamp(y, 0, Math.max(0, texW - 1));
            int w = Math.min(width, texW - x);
            int h = Math.min(width, texW - y);
            if (w <= 0 || h <= 0) throw new IllegalStateException("invalid atlas region " + w + "x" + h);

            if (!loggedAtlas) {
                loggedAtlas = true;
                System.out.println(PREFIX + "legacy REAL UI items atlas reached; renderer=" + renderer.getClass().getName()
                        + " node=" + node.getClass().getName() + " atlas=" + texW + " item=" + width
                        + " gl=" + textureId + " region=" + x + "," + y + " " + w + "x" + h);
            }

            // Defer the GL readback to a later render pass. A slot blitted every frame keeps the
            // time its item was first queued, so the delay can elapse.
            Pending queued = PENDING.get(slot);
            long since = queued != null && key.equals(queued.key) ? queued.queuedNanos : System.nanoTime();
            // The loader of the texture's class is carried along for readPixelsFromTexture.
            PENDING.put(slot, new Pending(slot, textureId, x, y, w, h, key, gpuTexture.getClass().getClassLoader(), since));
            if (!loggedQueued) {
                loggedQueued = true;
                System.out.println(PREFIX + "legacy UI-atlas readback deferred until a later render opportunity (same-frame GPU race removed)");
            }
        } catch (Throwable t) {
            // Failures are logged once in total, and the blit is still reported as belonging to a
            // hotbar slot.
            logFailure("queue", t);
        }
        return true;
    }

    /**
     * Returns at once unless Legacy1216Compatibility is active. It iterates a snapshot, so
     * concurrent puts from onAtlasBlit do not disturb the loop. An entry is taken only once
     * MIN_DEFER_NANOS have passed since its queuedNanos, and at most two entries are removed per
     * call, which bounds the GPU reads done in one pass.
     */
    public static void flushPending() {
        if (!Legacy1216Compatibility.active() || PENDING.isEmpty()) return;
        long now = System.nanoTime();
        int done = 0;
        for (Map.Entry<Integer, Pending> entry : new ArrayList<>(PENDING.entrySet())) {
            if (done >= 2) break;
            Pending p = entry.getValue();
            if (p == null || now - p.queuedNanos < MIN_DEFER_NANOS) continue;
            // remove(key, value) fails if onAtlasBlit replaced the entry after the snapshot, so
            // the newer Pending stays queued for a later call.
            if (!PENDING.remove(entry.getKey(), p)) continue;
            done++;
            try {
                // A removed entry counts toward the two even if its key was cached in the meantime
                // and no read happens.
                if (alreadyCachedRaw(p.key)) continue;
                byte[] pixels = readPixels(p.textureId, p.x, p.y, p.w, p.h, p.loader);
                // Four bytes per pixel are expected; for example, a 16x16 region needs at least
                // 1024.
                if (pixels == null || pixels.length < p.w * p.h * 4) {
                    throw new IllegalStateException("atlas readback returned " + (pixels == null ? -1 : pixels.length) + " bytes");
                }
                byte[] scaled = scaleAndFlip(pixels, p.w, p.h, OUTPUT, OUTPUT);
                int opaque = 0;
                // Index 3 is the alpha byte of the first RGBA pixel; stepping by 4 visits each
                // pixel's alpha.
                for (int i = 3; i < scaled.length; i += 4) if ((scaled[i] & 0xff) != 0) opaque++;
                // The entry is already removed, so a retry happens only after onAtlasBlit queues
                // the slot again and its delay passes.
                if (opaque < MIN_ALPHA_PIXELS) {
                    if (!loggedLowAlpha) {
                        loggedLowAlpha = true;
                        System.out.println(PREFIX + "legacy UI-atlas readback rejected as not-ready; alphaPixels=" + opaque + " (will retry later)");
                    }
                    continue;
                }
                byte[] png = encode(OUTPUT, OUTPUT, scaled);
                if (png == null || png.length < 16) throw new IllegalStateException("PNG encode failed");
                publish(p.key, png);
                if (!loggedSuccess) {
                    loggedSuccess = true;
                    System.out.println(PREFIX + "legacy captured Minecraft REAL UI-items-atlas pixels after deferred pass; slot=" + p.slot + " key=" + p.key + " alphaPixels=" + opaque + " pngBytes=" + png.length);
                }
            } catch (Throwable t) {
                logFailure("deferred readback", t);
            }
        }
    }

    private static void logFailure(String stage, Throwable t) {
        if (loggedFailure) return;
        loggedFailure = true;
        Throwable root = root(t);
        System.out.println(PREFIX + "legacy REAL UI items atlas " + stage + " failed safely: " + root);
    }

    /**
     * The first pass reads every int or Integer field on the node's class chain. It needs one
     * field equal to Y and one matching the X pattern, and the last matching X wins. If the fields
     * do not qualify, the second pass calls the node's own no-arg int methods, requires Y among
     * the results and returns the first slot-like value in reflection order. Example: 336 and
     * -4096 give dx 19, so slot 1.
     */
    private static int syntheticSlot(Object node) {
        if (node == null) return -1;

        Integer xValue = null;
        Integer yValue = null;

        for (Class<?> cursor = node.getClass(); cursor != null && cursor != Object.class; cursor = cursor.getSuperclass()) {
            for (Field f : cursor.getDeclaredFields()) {
                if (f.getType() != int.class && f.getType() != Integer.class) continue;
                try {
                    f.setAccessible(true);
                    Object v = f.get(node);
                    if (!(v instanceof Number)) continue;
                    int value = ((Number) v).intValue();
                    if (value == Y) yValue = value;
                    int dx = value - X_BASE;
                    if (dx >= 0 && dx % X_STEP == 0) {
                        int slot = dx / X_STEP;
                        // Only slots 0 to 8 are accepted; for example, 317 + 9*19 = 488 is
                        // ignored.
                        if (slot >= 0 && slot < 9) xValue = slot;
                    }
                } catch (Throwable ignored) {}
            }
        }
        if (yValue != null && xValue != null) return xValue;

        ArrayList<Integer> ints = new ArrayList<>();
        for (Method method : node.getClass().getDeclaredMethods()) {
            if (method.getParameterCount() != 0) continue;
            if (method.getReturnType() != int.class && method.getReturnType() != Integer.class) continue;
            try {
                method.setAccessible(true);
                Object v = method.invoke(node);
                if (v instanceof Number) ints.add(((Number) v).intValue());
            } catch (Throwable ignored) {}
        }
        if (!ints.contains(Y)) return -1;
        for (int value : ints) {
            int dx = value - X_BASE;
            if (dx >= 0 && dx % X_STEP == 0) {
                int slot = dx / X_STEP;
                if (slot >= 0 && slot < 9) return slot;
            }
        }
        return -1;
    }

    /**
     * KEYS is read reflectively from Legacy1216HotbarTap. A value that is not a String[], or an
     * index past its end, yields null, which onAtlasBlit treats as nothing to capture.
     */
    private static String keyForSlot(int slot) throws Exception {
        Field f = keysField;
        if (f == null) {
            f = Legacy1216HotbarTap.class.getDeclaredField("KEYS");
            f.setAccessible(true);
            keysField = f;
        }
        Object keys = f.get(null);
        if (!(keys instanceof String[])) return null;
        String[] arr = (String[]) keys;
        return slot >= 0 && slot < arr.length ? arr[slot] : null;
    }

    /**
     * Looks the key up in FabricStackIconCapture.PNG after trimming it and lowercasing it with
     * Locale.ROOT. A reflective failure or a non-Map value counts as not cached, so capture goes
     * ahead.
     */
    private static boolean alreadyCachedRaw(String key) {
        try {
            Field f = pngField;
            if (f == null) {
                f = FabricStackIconCapture.class.getDeclaredField("PNG");
                f.setAccessible(true);
                pngField = f;
            }
            Object map = f.get(null);
            if (!(map instanceof Map)) return false;
            return ((Map<?, ?>) map).containsKey(key.trim().toLowerCase(Locale.ROOT));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Scans every field on the renderer's class chain for an object with a no-arg texture()
     * method. A texture whose getLabel contains "ui items atlas" but not "depth" is returned at
     * once. Otherwise the first view whose getWidth(0) equals expectedWidth is returned, or null
     * if there is none.
     */
    private static Object findColorAtlasView(Object renderer, int expectedWidth) throws Exception {
        Object widthFallback = null;
        for (Class<?> cursor = renderer.getClass(); cursor != null && cursor != Object.class; cursor = cursor.getSuperclass()) {
            for (Field f : cursor.getDeclaredFields()) {
                try {
                    f.setAccessible(true);
                    Object view = f.get(renderer);
                    if (view == null) continue;
                    Method texture = findNoArg(view.getClass(), "texture");
                    if (texture == null) continue;
                    Object gpuTexture = texture.invoke(view);
                    if (gpuTexture == null) continue;
                    String label = stringNoArgs(gpuTexture, "getLabel");
                    int width = intOneArg(gpuTexture, "getWidth", 0);
                    if (widthFallback == null && width == expectedWidth) widthFallback = view;
                    if (label == null) continue;
                    String lower = label.toLowerCase(Locale.ROOT);
                    if (lower.contains("ui items atlas") && !lower.contains("depth")) return view;
                } catch (Throwable ignored) {}
            }
        }
        return widthFallback;
    }

    /**
     * Tries two heuristics on the texture's classes, stopping after the class whose superclass is
     * GpuTexture. First, a class declaring exactly one instance no-arg int method has that
     * method's positive result taken as the id. Second, the first positive final instance int
     * field is taken. Returns -1 when neither finds a positive value, which onAtlasBlit reports as
     * an error.
     */
    private static int resolveGlTextureId(Object gpuTexture) throws Exception {
        for (Class<?> cursor = gpuTexture.getClass(); cursor != null && cursor != Object.class; cursor = cursor.getSuperclass()) {
            ArrayList<Method> candidates = new ArrayList<>();
            for (Method m : cursor.getDeclaredMethods()) {
                if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0) continue;
                if (m.getReturnType() != int.class && m.getReturnType() != Integer.class) continue;
                candidates.add(m);
            }
            if (candidates.size() == 1) {
                Method m = candidates.get(0);
                m.setAccessible(true);
                Object result = m.invoke(gpuTexture);
                if (result instanceof Number) {
                    int id = ((Number) result).intValue();
                    if (id > 0) return id;
                }
            }
            if (cursor.getSuperclass() != null && "com.mojang.blaze3d.textures.GpuTexture".equals(cursor.getSuperclass().getName())) break;
        }

        for (Class<?> cursor = gpuTexture.getClass(); cursor != null && cursor != Object.class; cursor = cursor.getSuperclass()) {
            for (Field f : cursor.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) continue;
                try {
                    f.setAccessible(true);
                    int value = f.getInt(gpuTexture);
                    if (value > 0 && Modifier.isFinal(f.getModifiers())) return value;
                } catch (Throwable ignored) {}
            }
            if (cursor.getSuperclass() != null && "com.mojang.blaze3d.textures.GpuTexture".equals(cursor.getSuperclass().getName())) break;
        }
        return -1;
    }

    /**
     * Looked up as a declared method of VanillaBlitCapture, so it need not be public, and cached
     * after the first lookup; encode below follows the same pattern.
     */
    private static byte[] readPixels(int textureId, int x, int y, int w, int h, ClassLoader loader) throws Exception {
        Method m = readPixels;
        if (m == null) {
            m = VanillaBlitCapture.class.getDeclaredMethod("readPixelsFromTexture", int.class, int.class, int.class, int.class, int.class, ClassLoader.class);
            m.setAccessible(true);
            readPixels = m;
        }
        return (byte[]) m.invoke(null, textureId, x, y, w, h, loader);
    }

    private static byte[] encode(int w, int h, byte[] pixels) throws Exception {
        Method m = encodePng;
        if (m == null) {
            m = VanillaBlitCapture.class.getDeclaredMethod("encodeRgbaPng", int.class, int.class, byte[].class);
            m.setAccessible(true);
            encodePng = m;
        }
        return (byte[]) m.invoke(null, w, h, pixels);
    }

    private static void publish(String key, byte[] png) throws Exception {
        LegacyStrictPublisher.publish(key, png);
    }

    /**
     * Nearest-neighbour resize from sw x sh to dw x dh that also flips rows, because destination
     * row y samples source row sh-1-floor(y*sh/dh). Example with sh 16 and dh 64: destination rows
     * 0 to 3 come from source row 15, and rows 60 to 63 come from row 0.
     */
    private static byte[] scaleAndFlip(byte[] src, int sw, int sh, int dw, int dh) {
        byte[] out = new byte[dw * dh * 4];
        for (int y = 0; y < dh; y++) {
            int sy = sh - 1 - Math.min(sh - 1, y * sh / dh);
            for (int x = 0; x < dw; x++) {
                int sx = Math.min(sw - 1, x * sw / dw);
                int si = (sy * sw + sx) * 4;
                int di = (y * dw + x) * 4;
                out[di] = src[si];
                out[di + 1] = src[si + 1];
                out[di + 2] = src[si + 2];
                out[di + 3] = src[si + 3];
            }
        }
        return out;
    }

    private static Object invokeNoArgs(Object target, String name) throws Exception {
        Method m = findNoArg(target.getClass(), name);
        if (m == null) return null;
        m.setAccessible(true);
        return m.invoke(target);
    }

    private static String stringNoArgs(Object target, String name) {
        try {
            Object value = invokeNoArgs(target, name);
            return value == null ? null : String.valueOf(value);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Calls the first declared method on the class chain named name that takes one int or Integer.
     * If that call throws, the next candidate is tried. Returns -1 when no call succeeds or the
     * result is not a number.
     */
    private static int intOneArg(Object target, String name, int arg) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(name) || m.getParameterCount() != 1) continue;
                Class<?> type = m.getParameterTypes()[0];
                if (type != int.class && type != Integer.class) continue;
                try {
                    m.setAccessible(true);
                    Object v = m.invoke(target, arg);
                    return v instanceof Number ? ((Number) v).intValue() : -1;
                } catch (Throwable ignored) {}
            }
        }
        return -1;
    }

    /**
     * Walks up from type, Object included, so inherited non-public methods are found; the nearest
     * class's declaration wins.
     */
    private static Method findNoArg(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name);
                m.setAccessible(true);
                return m;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Follows causes to the deepest one, stopping where a cause points to itself.
     */
    private static Throwable root(Throwable t) {
        Throwable c = t;
        while (c.getCause() != null && c.getCause() != c) c = c.getCause();
        return c;
    }

    /**
     * Immutable record of one queued readback: the region in atlas pixels, the GL id, the item
     * key, and the nanoTime at which the current key was first queued for the slot.
     */
    private static final class Pending {
        final int slot, textureId, x, y, w, h;
        final String key;
        final ClassLoader loader;
        final long queuedNanos;
        Pending(int slot, int textureId, int x, int y, int w, int h, String key, ClassLoader loader, long queuedNanos) {
            this.slot = slot;
            this.textureId = textureId;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.key = key;
            this.loader = loader;
            this.queuedNanos = queuedNanos;
        }
    }
}
