/*
 * Captures an item icon by drawing a stack through the game's own GUI renderer into a private
 * offscreen framebuffer, then reading the pixels back as a PNG. request checks the shared PNG
 * cache and otherwise puts the stack into a single pending slot. beforePass runs before a
 * renderer's item pass: it builds a class_332 over that renderer's live state, binds an isolated
 * framebuffer, submits the item and keeps a Frame in a thread-local. afterPass must then run on
 * the same thread after that pass. It reads the pixels, stores a 64x64 PNG in the static
 * collections of FabricStackIconCapture and restores the earlier GL bindings.
 */
package ca.solsatra.dualscreenhud.pc;

import ca.solsatra.dualscreenhud.core.FabricStackIconCapture;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

public final class Pc121VanillaHotbarPassTap {
    /**
     * OpenGL enum values, named after their standard tokens and passed to LWJGL calls made by
     * reflection. ITEM_X and ITEM_Y are the GUI position where the item is drawn; the captured
     * area starts 4 GUI units earlier and spans 24.
     */
    private static final int GL_VIEWPORT = 0x0BA2; private static final int GL_FRAMEBUFFER = 0x8D40; private static final int GL_FRAMEBUFFER_BINDING = 0x8CA6;
    private static final int GL_COLOR_ATTACHMENT0 = 0x8CE0; private static final int GL_DEPTH_STENCIL_ATTACHMENT = 0x821A; private static final int GL_RENDERBUFFER = 0x8D41; private static final int GL_RENDERBUFFER_BINDING = 0x8CA7; private static final int GL_DEPTH24_STENCIL8 = 0x88F0; private static final int GL_FRAMEBUFFER_COMPLETE = 0x8CD5;
    private static final int GL_TEXTURE_2D = 0x0DE1; private static final int GL_TEXTURE_BINDING_2D = 0x8069; private static final int GL_RGBA8 = 0x8058; private static final int GL_RGBA = 0x1908; private static final int GL_UNSIGNED_BYTE = 0x1401; private static final int GL_TEXTURE_MIN_FILTER = 0x2801; private static final int GL_TEXTURE_MAG_FILTER = 0x2800; private static final int GL_NEAREST = 0x2600;
    private static final int GL_COLOR_BUFFER_BIT = 0x00004000; private static final int GL_DEPTH_BUFFER_BIT = 0x00000100; private static final int GL_STENCIL_BUFFER_BIT = 0x00000400;
    private static final int GL_PACK_ALIGNMENT = 0x0D05; private static final int ITEM_X = 8, ITEM_Y = 8;
    /**
     * Each flag lets its message print once per process; compareAndSet makes sure only the first
     * thread to get there prints it.
     */
    private static final AtomicBoolean LOGGED_REQUEST = new AtomicBoolean();
    private static final AtomicBoolean LOGGED_HOOK = new AtomicBoolean();
    private static final AtomicBoolean LOGGED_LIVE_STATE = new AtomicBoolean();
    private static final AtomicBoolean LOGGED_FBO = new AtomicBoolean();
    private static final AtomicBoolean LOGGED_CAPTURE = new AtomicBoolean();
    private static final AtomicBoolean LOGGED_EMPTY = new AtomicBoolean();
    private static final AtomicBoolean LOGGED_FAILURE = new AtomicBoolean();
    /**
     * Holds the framebuffer opened by beforePass until afterPass on the same thread; while it is
     * set, a further beforePass on that thread returns without opening a second one.
     */
    private static final ThreadLocal<Frame> FRAME = new ThreadLocal<Frame>();
    /**
     * The stack and key fields form the single render slot, volatile so that the rendering thread
     * sees writes made by request callers. The Field caches spare repeated reflective lookups; two
     * threads racing here would only look up and store the same field twice.
     */
    private static volatile Object pendingStack; private static volatile String pendingKey; private static volatile Field pngField, pendingField, failedField;
    private Pc121VanillaHotbarPassTap() { }

    /**
     * Returns cached PNG bytes, or null when no icon exists yet; a null result also means the
     * stack was queued. Null, empty and air stacks return null without queueing anything.
     */
    public static byte[] request(Object stack) throws Exception {
        if (stack == null || PcNaturalHotbarCapture.isEmptyStack(stack)) return null;
        // Stacks with no registry id are treated like air and never queued.
        String registry = PcNaturalHotbarCapture.registryId(stack); if (registry == null || registry.isEmpty() || "minecraft:air".equals(registry)) return null;
        // A cached entry is returned only if it starts with a PNG signature; anything else falls
        // through and is queued again.
        String key = FabricStackIconCapture.stackKey(stack, registry); byte[] cached = pngMap().get(key); if (isPng(cached)) return cached;
        // There is only one render slot. A different key goes into the pending set but does not
        // take the slot until the current key's capture ends and clears it.
        pendingSet().add(key); String current = pendingKey; if (current == null || current.equals(key)) { pendingStack = stack; pendingKey = key; }
        // Clearing an earlier failure record is best effort; if FAILED_AT cannot be reached, the
        // request is still queued.
        try { failedMap().remove(key); } catch (Throwable ignored) { }
        if (LOGGED_REQUEST.compareAndSet(false, true)) System.out.println("[DualScreenHUD] native GuiRenderState icon request queued: " + registry);
        return null;
    }

    /**
     * Returns without touching GL when there is no renderer, a frame is already open on this
     * thread, nothing is pending, the client is missing, the sizes are zero, or the capture
     * rectangle is rejected.
     */
    public static void beforePass(Object renderer) {
        if (LOGGED_HOOK.compareAndSet(false, true)) System.out.println("[DualScreenHUD] real GuiRenderer item-pass hook REACHED; synthetic live-state feed armed");
        if (renderer == null || FRAME.get() != null) return;
        // The volatile slot is read once into locals, so a concurrent request cannot swap the
        // stack or key partway through setup.
        Object stack = pendingStack; String key = pendingKey; if (stack == null || key == null || key.isEmpty()) return; Frame frame = null;
        try {
            Object client = minecraft(); if (client == null) return;
            // logical is the GUI-scaled width and height; viewport is the GL viewport as x, y,
            // width, height.
            int[] logical = guiSize(client), viewport = viewport(); if (logical[0] <= 0 || logical[1] <= 0 || viewport[2] <= 0 || viewport[3] <= 0) return;
            // Example: a 1920x1080 viewport with a 480x270 GUI gives scale 4, so the GUI rectangle
            // (4,4,24,24) becomes x 16, width and height 96, and y = 1080 - 16 - 96 = 968 from the
            // bottom. A side larger than 512 pixels makes physicalRect return null.
            Rect rect = physicalRect(viewport, logical, ITEM_X - 4, ITEM_Y - 4, 24, 24); if (rect == null) return;
            Object drawContext = liveDrawContext(client, renderer, stack); if (drawContext == null) return;
            // The method is looked up on the runtime class each call, so a context class from any
            // loader is matched by shape.
            Method render = findRenderItem(drawContext.getClass(), stack.getClass());
            if (render == null) throw new NoSuchMethodException("class_332 renderItem(ItemStack,int,int,...)");
            // setAccessible lets the call go through even when the chosen method is not public.
            Object[] args = renderItemArgs(render.getParameterTypes(), stack, ITEM_X, ITEM_Y); render.setAccessible(true);
            // The item is submitted only once the offscreen framebuffer is bound, so the pass that
            // follows draws it there, and a failed setup leaves nothing queued for the main one.
            // FRAME is set only when every step succeeded. If anything throws after the
            // framebuffer exists, the catch block restores and deletes it right away.
            frame = beginIsolatedFramebuffer(viewport, rect, key); if (frame == null) return; render.invoke(drawContext, args); FRAME.set(frame);
        } catch (Throwable t) { if (frame != null) safeRestore(frame); if (key.equals(pendingKey)) { pendingKey = null; pendingStack = null; } fail("beforePass", t); }
    }

    /**
     * The thread-local is cleared before any work, so a failure below cannot leave this thread
     * blocked for later beforePass calls.
     */
    public static void afterPass() {
        Frame frame = FRAME.get(); FRAME.remove(); if (frame == null) return;
        try {
            // The isolated framebuffer is still bound here, so the read comes from it. Example: a
            // 96x96 read is scaled by 64/96 to fill the 64x64 output, while a 24x24 read is placed
            // unscaled at offset 20,20. Fewer than 4 pixels with alpha above 8 gives null.
            byte[] dense = readPixels(frame.rect.x, frame.rect.y, frame.rect.w, frame.rect.h); byte[] png = transparentCropPng(dense, frame.rect.w, frame.rect.h);
            if (isPng(png)) {
                // A stored PNG takes the key off the pending set and clears any failure record, so
                // later request calls return the cached bytes.
                pngMap().put(frame.key, png); pendingSet().remove(frame.key); try { failedMap().remove(frame.key); } catch (Throwable ignored) { }
                if (LOGGED_CAPTURE.compareAndSet(false, true)) System.out.println("[DualScreenHUD] REAL Minecraft item icon captured from isolated vanilla GuiRenderer pass: " + frame.key);
            } else if (LOGGED_EMPTY.compareAndSet(false, true)) System.out.println("[DualScreenHUD] isolated item pass completed but returned transparent pixels; live-state queue was reached but no item blit landed in the capture FBO");
        } catch (Throwable t) { fail("afterPass", t); } finally {
            // Whether the capture succeeded, came back transparent or failed, the slot is freed for
            // the next request, but only if it still holds this key, so a newer request that took
            // the slot is not lost.
            if (frame.key.equals(pendingKey)) { pendingKey = null; pendingStack = null; }
            // Runs on every path, rebinding the saved framebuffer, viewport and bindings before
            // deleting the temporary GL objects.
            safeRestore(frame);
        }
    }

    /**
     * Walks the renderer's class chain for the first non-static, non-null field named field_59914
     * or holding a class_11246. It then picks a five-argument class_332 constructor whose first
     * parameter accepts the client, third accepts that state, and last two are int. The second
     * parameter's type is built fresh by newMatrixStack, and the two ints are given zero.
     */
    private static Object liveDrawContext(Object client, Object renderer, Object stack) throws Exception {
        Class<?> drawContextClass = Class.forName("net.minecraft.class_332", false, Pc121VanillaHotbarPassTap.class.getClassLoader());
        Field live = null; Object liveState = null; Class<?> type = renderer.getClass();
        scan: while (type != null && type != Object.class) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                // A field that cannot be read is skipped, and the scan moves on to the next one.
                try { field.setAccessible(true); Object value = field.get(renderer); if (value == null) continue; String className = value.getClass().getName(); if (!"field_59914".equals(field.getName()) && !"net.minecraft.class_11246".equals(className)) continue; live = field; liveState = value; break scan; } catch (Throwable ignored) { }
            }
            type = type.getSuperclass();
        }
        // Without the live state there is nothing to submit into, so this throws and beforePass
        // reports it through fail.
        if (liveState == null) throw new IllegalStateException("live GuiRenderState field_59914 not found on " + renderer.getClass().getName());
        Constructor<?> constructor = null;
        // The first constructor in declared order that fits the shape wins; the second parameter
        // is not checked here.
        for (Constructor<?> candidate : drawContextClass.getDeclaredConstructors()) { Class<?>[] args = candidate.getParameterTypes(); if (args.length == 5 && args[0].isAssignableFrom(client.getClass()) && args[2].isInstance(liveState) && args[3] == int.class && args[4] == int.class) { constructor = candidate; break; } }
        if (constructor == null) throw new NoSuchMethodException("class_332(client,matrix,state,int,int)");
        Class<?>[] args = constructor.getParameterTypes(); Object matrix = newMatrixStack(args[1]); if (matrix == null) throw new IllegalStateException("Matrix3x2fStack construction failed for " + args[1].getName());
        // The constructor may be non-public, hence setAccessible before newInstance.
        constructor.setAccessible(true); Object context = constructor.newInstance(client, matrix, liveState, 0, 0);
        if (LOGGED_LIVE_STATE.compareAndSet(false, true)) System.out.println("[DualScreenHUD] LIVE GuiRenderState feed ACTIVE: " + renderer.getClass().getName() + "." + (live == null ? "<state>" : live.getName()) + " -> " + liveState.getClass().getName());
        return context;
    }

    /**
     * Tries a constructor taking an int, given 32, then a no-argument one; either result is reset
     * by callIdentity. Returns null only when both constructors throw.
     */
    private static Object newMatrixStack(Class<?> type) { try { Constructor<?> c = type.getDeclaredConstructor(int.class); c.setAccessible(true); Object value = c.newInstance(32); callIdentity(value); return value; } catch (Throwable ignored) { } try { Constructor<?> c = type.getDeclaredConstructor(); c.setAccessible(true); Object value = c.newInstance(); callIdentity(value); return value; } catch (Throwable ignored) { return null; } }
    /**
     * Tries a public method named identity or setIdentity, then a declared one of the same name,
     * and stops at the first call that succeeds. When none succeed it returns quietly and the
     * object is used as built.
     */
    private static void callIdentity(Object target) { if (target == null) return; String[] names = {"identity", "setIdentity"}; for (String name : names) { try { Method m = target.getClass().getMethod(name); m.setAccessible(true); m.invoke(target); return; } catch (Throwable ignored) { } try { Method m = target.getClass().getDeclaredMethod(name); m.setAccessible(true); m.invoke(target); return; } catch (Throwable ignored) { } } }
    /**
     * Scans declared methods from the given class upward for void methods whose first parameter
     * accepts the stack class and whose next two are int. A method with one of the listed names is
     * returned at once; otherwise the first matching method seen is used, which depends on the
     * order getDeclaredMethods reports.
     */
    private static Method findRenderItem(Class<?> drawContextClass, Class<?> stackClass) { Method fallback = null; for (Class<?> cursor = drawContextClass; cursor != null && cursor != Object.class; cursor = cursor.getSuperclass()) for (Method m : cursor.getDeclaredMethods()) { Class<?>[] p = m.getParameterTypes(); if (p.length < 3 || !p[0].isAssignableFrom(stackClass) || p[1] != int.class || p[2] != int.class || m.getReturnType() != void.class) continue; String n = m.getName(); if ("renderItem".equals(n) || "drawItem".equals(n) || "method_51427".equals(n) || "method_52722".equals(n)) return m; if (fallback == null) fallback = m; } return fallback; }
    // First int parameter gets x, second gets y, any further ints and other primitives get zero.
    private static Object[] renderItemArgs(Class<?>[] p, Object stack, int x, int y) { Object[] args = new Object[p.length]; args[0] = stack; int ints = 0; for (int i = 1; i < p.length; i++) { if (p[i] == int.class) args[i] = ints++ == 0 ? x : (ints == 2 ? y : 0); else if (p[i] == float.class) args[i] = 0f; else if (p[i] == double.class) args[i] = 0d; else if (p[i] == boolean.class) args[i] = Boolean.FALSE; else if (p[i] == long.class) args[i] = 0L; else if (p[i] == short.class) args[i] = (short) 0; else if (p[i] == byte.class) args[i] = (byte) 0; else if (p[i] == char.class) args[i] = (char) 0; else args[i] = null; } return args; }

    /**
     * Saves the current framebuffer, 2D texture and renderbuffer bindings, then builds a
     * framebuffer with an RGBA8 colour texture and a depth-stencil renderbuffer, both the full
     * viewport size. The rectangle from physicalRect therefore addresses the same pixels here as
     * on the main framebuffer.
     */
    private static Frame beginIsolatedFramebuffer(int[] viewport, Rect rect, String key) throws Exception {
        ClassLoader loader = Pc121VanillaHotbarPassTap.class.getClassLoader(); Class<?> gl11 = Class.forName("org.lwjgl.opengl.GL11", false, loader), gl30 = Class.forName("org.lwjgl.opengl.GL30", false, loader);
        // Reading the renderbuffer binding is optional; if it fails, 0 is restored later.
        int oldFbo = ((Number) gl11.getMethod("glGetInteger", int.class).invoke(null, GL_FRAMEBUFFER_BINDING)).intValue(), oldTex = ((Number) gl11.getMethod("glGetInteger", int.class).invoke(null, GL_TEXTURE_BINDING_2D)).intValue(), oldRb = 0; try { oldRb = ((Number) gl11.getMethod("glGetInteger", int.class).invoke(null, GL_RENDERBUFFER_BINDING)).intValue(); } catch (Throwable ignored) { }
        // ready stays false until setup finishes, and the finally block uses it to unbind and
        // delete everything on any earlier failure.
        int fbo = ((Number) gl30.getMethod("glGenFramebuffers").invoke(null)).intValue(), tex = ((Number) gl11.getMethod("glGenTextures").invoke(null)).intValue(), rb = ((Number) gl30.getMethod("glGenRenderbuffers").invoke(null)).intValue(); boolean ready = false;
        try {
            gl30.getMethod("glBindFramebuffer", int.class, int.class).invoke(null, GL_FRAMEBUFFER, fbo); gl11.getMethod("glBindTexture", int.class, int.class).invoke(null, GL_TEXTURE_2D, tex); gl11.getMethod("glTexParameteri", int.class, int.class, int.class).invoke(null, GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST); gl11.getMethod("glTexParameteri", int.class, int.class, int.class).invoke(null, GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
            // Picks the glTexImage2D overload whose last parameter is a ByteBuffer, so null can be
            // passed to allocate storage without uploading pixels.
            Method tex2d = null; for (Method m : gl11.getMethods()) if ("glTexImage2D".equals(m.getName()) && m.getParameterCount() == 9) { Class<?> pixels = m.getParameterTypes()[8]; if (ByteBuffer.class.isAssignableFrom(pixels)) { tex2d = m; break; } }
            if (tex2d == null) throw new NoSuchMethodException("GL11.glTexImage2D(...,ByteBuffer)"); tex2d.invoke(null, GL_TEXTURE_2D, 0, GL_RGBA8, viewport[2], viewport[3], 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
            gl30.getMethod("glFramebufferTexture2D", int.class, int.class, int.class, int.class, int.class).invoke(null, GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, tex, 0);
            gl30.getMethod("glBindRenderbuffer", int.class, int.class).invoke(null, GL_RENDERBUFFER, rb); gl30.getMethod("glRenderbufferStorage", int.class, int.class, int.class, int.class).invoke(null, GL_RENDERBUFFER, GL_DEPTH24_STENCIL8, viewport[2], viewport[3]); gl30.getMethod("glFramebufferRenderbuffer", int.class, int.class, int.class, int.class).invoke(null, GL_FRAMEBUFFER, GL_DEPTH_STENCIL_ATTACHMENT, GL_RENDERBUFFER, rb);
            // An incomplete framebuffer throws here, which leaves ready false and triggers the
            // cleanup in finally.
            int status = ((Number) gl30.getMethod("glCheckFramebufferStatus", int.class).invoke(null, GL_FRAMEBUFFER)).intValue(); if (status != GL_FRAMEBUFFER_COMPLETE) throw new IllegalStateException("isolated FBO incomplete 0x" + Integer.toHexString(status));
            // Clearing to fully transparent black means any pixel with alpha afterwards was drawn
            // by the pass, which is what transparentCropPng counts.
            gl11.getMethod("glViewport", int.class, int.class, int.class, int.class).invoke(null, 0, 0, viewport[2], viewport[3]); gl11.getMethod("glClearColor", float.class, float.class, float.class, float.class).invoke(null, 0f, 0f, 0f, 0f); gl11.getMethod("glClear", int.class).invoke(null, GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT | GL_STENCIL_BUFFER_BIT);
            // The Frame records both the saved bindings and the new object names, which
            // safeRestore needs later.
            ready = true; if (LOGGED_FBO.compareAndSet(false, true)) System.out.println("[DualScreenHUD] isolated vanilla item framebuffer ACTIVE: " + viewport[2] + "x" + viewport[3] + "; main framebuffer preserved"); return new Frame(key, rect, viewport, oldFbo, oldTex, oldRb, fbo, tex, rb);
        } finally { if (!ready) { try { gl30.getMethod("glBindFramebuffer", int.class, int.class).invoke(null, GL_FRAMEBUFFER, oldFbo); } catch (Throwable ignored) { } try { gl11.getMethod("glBindTexture", int.class, int.class).invoke(null, GL_TEXTURE_2D, oldTex); } catch (Throwable ignored) { } try { gl30.getMethod("glBindRenderbuffer", int.class, int.class).invoke(null, GL_RENDERBUFFER, oldRb); } catch (Throwable ignored) { } try { gl30.getMethod("glDeleteFramebuffers", int.class).invoke(null, fbo); } catch (Throwable ignored) { } try { gl11.getMethod("glDeleteTextures", int.class).invoke(null, tex); } catch (Throwable ignored) { } try { gl30.getMethod("glDeleteRenderbuffers", int.class).invoke(null, rb); } catch (Throwable ignored) { } } }
    }

    /**
     * Each GL call sits in its own try, so one failing call does not skip the rest. The old
     * framebuffer is bound again before the temporary one is deleted, and the viewport saved
     * before capture is restored.
     */
    private static void safeRestore(Frame frame) { if (frame == null) return; try { ClassLoader loader = Pc121VanillaHotbarPassTap.class.getClassLoader(); Class<?> gl11 = Class.forName("org.lwjgl.opengl.GL11", false, loader), gl30 = Class.forName("org.lwjgl.opengl.GL30", false, loader); try { gl30.getMethod("glBindFramebuffer", int.class, int.class).invoke(null, GL_FRAMEBUFFER, frame.oldFbo); } catch (Throwable ignored) { } try { gl11.getMethod("glViewport", int.class, int.class, int.class, int.class).invoke(null, frame.viewport[0], frame.viewport[1], frame.viewport[2], frame.viewport[3]); } catch (Throwable ignored) { } try { gl11.getMethod("glBindTexture", int.class, int.class).invoke(null, GL_TEXTURE_2D, frame.oldTex); } catch (Throwable ignored) { } try { gl30.getMethod("glBindRenderbuffer", int.class, int.class).invoke(null, GL_RENDERBUFFER, frame.oldRb); } catch (Throwable ignored) { } try { gl30.getMethod("glDeleteFramebuffers", int.class).invoke(null, frame.fbo); } catch (Throwable ignored) { } try { gl11.getMethod("glDeleteTextures", int.class).invoke(null, frame.tex); } catch (Throwable ignored) { } try { gl30.getMethod("glDeleteRenderbuffers", int.class).invoke(null, frame.rb); } catch (Throwable ignored) { } } catch (Throwable ignored) { } }
    // GL rows are bottom-up, so rows are flipped while copying; the result is centred (or scaled down) into a 64x64 PNG.
    private static byte[] transparentCropPng(byte[] dense, int w, int h) throws Exception { if (dense == null || dense.length != w * h * 4 || w <= 0 || h <= 0) return null; int visible = 0; for (int y = 0; y < h; y++) { int sy = h - 1 - y; for (int x = 0; x < w; x++) if ((dense[(sy * w + x) * 4 + 3] & 0xff) > 8) visible++; } if (visible < 4) return null; BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); for (int y = 0; y < h; y++) { int sy = h - 1 - y; for (int x = 0; x < w; x++) { int i = (sy * w + x) * 4, r = dense[i] & 0xff, g = dense[i + 1] & 0xff, b = dense[i + 2] & 0xff, a = dense[i + 3] & 0xff; image.setRGB(x, y, (a << 24) | (r << 16) | (g << 8) | b); } } BufferedImage out = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB); Graphics2D g = out.createGraphics(); try { g.setComposite(AlphaComposite.Src); g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR); if (w <= 64 && h <= 64) g.drawImage(image, (64 - w) / 2, (64 - h) / 2, null); else { double s = Math.min(64d / w, 64d / h); int dw = Math.max(1, (int) Math.round(w * s)), dh = Math.max(1, (int) Math.round(h * s)); g.drawImage(image, (64 - dw) / 2, (64 - dh) / 2, dw, dh, null); } } finally { g.dispose(); } ByteArrayOutputStream output = new ByteArrayOutputStream(8192); ImageIO.write(out, "png", output); return output.toByteArray(); }

    /**
     * Tries the two static accessor names in turn and returns the first non-null client, or null
     * if the class or both methods fail.
     */
    private static Object minecraft() { try { Class<?> mc = Class.forName("net.minecraft.class_310", false, Pc121VanillaHotbarPassTap.class.getClassLoader()); for (String n : new String[] {"method_1551", "getInstance"}) try { Method m = mc.getDeclaredMethod(n); m.setAccessible(true); Object x = m.invoke(null); if (x != null) return x; } catch (Throwable ignored) { } return null; } catch (Throwable ignored) { return null; } }
    /**
     * Falls back to the raw viewport size when the window or its scaled sizes cannot be read,
     * which makes the GUI-to-pixel scale 1.
     */
    private static int[] guiSize(Object client) { try { Object window = null; for (String n : new String[] {"method_22683", "getWindow"}) try { Method m = client.getClass().getMethod(n); m.setAccessible(true); window = m.invoke(client); if (window != null) break; } catch (Throwable ignored) { } if (window != null) { int w = readIntValue(window, new String[] {"method_4486", "getScaledWidth", "getGuiScaledWidth"}), h = readIntValue(window, new String[] {"method_4502", "getScaledHeight", "getGuiScaledHeight"}); if (w > 0 && h > 0) return new int[] {w, h}; } } catch (Throwable ignored) { } int[] vp = viewport(); return new int[] {vp[2], vp[3]}; }
    /**
     * For each name, tries the public method and then the declared one; returns 0 when none yields
     * a Number, which sends guiSize to its fallback.
     */
    private static int readIntValue(Object target, String[] names) { for (String n : names) { try { Method m = target.getClass().getMethod(n); m.setAccessible(true); Object v = m.invoke(target); if (v instanceof Number) return ((Number) v).intValue(); } catch (Throwable ignored) { } try { Method m = target.getClass().getDeclaredMethod(n); m.setAccessible(true); Object v = m.invoke(target); if (v instanceof Number) return ((Number) v).intValue(); } catch (Throwable ignored) { } } return 0; }
    // Maps a GUI-space rectangle to framebuffer pixels, with the origin moved to the bottom-left as GL expects.
    private static Rect physicalRect(int[] viewport, int[] logical, int x, int y, int w, int h) { double sx = viewport[2] / (double) Math.max(1, logical[0]), sy = viewport[3] / (double) Math.max(1, logical[1]); int px = (int) Math.floor(x * sx), top = (int) Math.floor(y * sy), pw = Math.max(1, (int) Math.ceil(w * sx)), ph = Math.max(1, (int) Math.ceil(h * sy)), py = viewport[3] - top - ph; if (px < 0) { pw += px; px = 0; } if (py < 0) { ph += py; py = 0; } if (px + pw > viewport[2]) pw = viewport[2] - px; if (py + ph > viewport[3]) ph = viewport[3] - py; if (pw <= 0 || ph <= 0 || pw > 512 || ph > 512) return null; return new Rect(px, py, pw, ph); }
    /**
     * Reads GL_VIEWPORT into a 16-byte direct buffer holding four ints. On failure it returns all
     * zeros, which beforePass rejects.
     */
    private static int[] viewport() { try { Class<?> gl11 = Class.forName("org.lwjgl.opengl.GL11", false, Pc121VanillaHotbarPassTap.class.getClassLoader()); Method m = null; for (Method c : gl11.getMethods()) if ("glGetIntegerv".equals(c.getName()) && c.getParameterCount() == 2 && c.getParameterTypes()[0] == int.class && IntBuffer.class.isAssignableFrom(c.getParameterTypes()[1])) { m = c; break; } if (m != null) { IntBuffer b = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder()).asIntBuffer(); m.invoke(null, GL_VIEWPORT, b); return new int[] {b.get(0), b.get(1), b.get(2), b.get(3)}; } } catch (Throwable t) { fail("viewport", t); } return new int[] {0, 0, 0, 0}; }
    /**
     * Pack alignment 1 keeps rows tightly packed at w*4 bytes, matching the size of the output
     * array; it is set back to 4 after the read. Returns null if no ByteBuffer overload exists or
     * the read throws.
     */
    private static byte[] readPixels(int x, int y, int w, int h) { try { Class<?> gl11 = Class.forName("org.lwjgl.opengl.GL11", false, Pc121VanillaHotbarPassTap.class.getClassLoader()); try { gl11.getMethod("glPixelStorei", int.class, int.class).invoke(null, GL_PACK_ALIGNMENT, 1); } catch (Throwable ignored) { } Method read = null; for (Method m : gl11.getMethods()) if ("glReadPixels".equals(m.getName()) && m.getParameterCount() == 7 && ByteBuffer.class.isAssignableFrom(m.getParameterTypes()[6])) { read = m; break; } if (read == null) return null; ByteBuffer b = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder()); read.invoke(null, x, y, w, h, GL_RGBA, GL_UNSIGNED_BYTE, b); byte[] out = new byte[w * h * 4]; b.position(0); b.get(out); try { gl11.getMethod("glPixelStorei", int.class, int.class).invoke(null, GL_PACK_ALIGNMENT, 4); } catch (Throwable ignored) { } return out; } catch (Throwable t) { fail("readPixels", t); return null; } }
    /**
     * Reads the static PNG map of FabricStackIconCapture by reflection, caching the Field after
     * the first lookup.
     */
    @SuppressWarnings("unchecked") private static Map<String, byte[]> pngMap() throws Exception { Field f = pngField; if (f == null) { f = FabricStackIconCapture.class.getDeclaredField("PNG"); f.setAccessible(true); pngField = f; } return (Map<String, byte[]>) f.get(null); }
    /**
     * Same pattern for the static PENDING set.
     */
    @SuppressWarnings("unchecked") private static Set<String> pendingSet() throws Exception { Field f = pendingField; if (f == null) { f = FabricStackIconCapture.class.getDeclaredField("PENDING"); f.setAccessible(true); pendingField = f; } return (Set<String>) f.get(null); }
    /**
     * Same pattern for the static FAILED_AT map.
     */
    @SuppressWarnings("unchecked") private static java.util.Map<String, Long> failedMap() throws Exception { Field f = failedField; if (f == null) { f = FabricStackIconCapture.class.getDeclaredField("FAILED_AT"); f.setAccessible(true); failedField = f; } return (java.util.Map<String, Long>) f.get(null); }
    /**
     * Checks the 8-byte PNG file signature and requires more than 16 bytes in total.
     */
    private static boolean isPng(byte[] v) { return v != null && v.length > 16 && (v[0] & 0xff) == 0x89 && v[1] == 'P' && v[2] == 'N' && v[3] == 'G' && v[4] == '\r' && v[5] == '\n' && v[6] == 0x1a && v[7] == '\n'; }
    /**
     * Only the first failure in the process is printed, reporting the innermost cause reached by
     * following getCause.
     */
    private static void fail(String where, Throwable t) { if (LOGGED_FAILURE.compareAndSet(false, true)) { Throwable c = t; while (c.getCause() != null && c.getCause() != c) c = c.getCause(); System.out.println("[DualScreenHUD] native item bridge " + where + " failed safely: " + c.getClass().getSimpleName() + ": " + c.getMessage()); } }
    /**
     * A rectangle in framebuffer pixels, with its origin at the bottom-left.
     */
    private static final class Rect { final int x, y, w, h; Rect(int x, int y, int w, int h) { this.x = x; this.y = y; this.w = w; this.h = h; } }
    /**
     * The viewport is cloned so later changes to the caller's array do not alter what safeRestore
     * puts back.
     */
    private static final class Frame { final String key; final Rect rect; final int[] viewport; final int oldFbo, oldTex, oldRb, fbo, tex, rb; Frame(String key, Rect rect, int[] viewport, int oldFbo, int oldTex, int oldRb, int fbo, int tex, int rb) { this.key = key; this.rect = rect; this.viewport = viewport.clone(); this.oldFbo = oldFbo; this.oldTex = oldTex; this.oldRb = oldRb; this.fbo = fbo; this.tex = tex; this.rb = rb; } }
}
