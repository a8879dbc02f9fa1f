/*
 * Copies one item's cell out of an OpenGL texture atlas and turns it into PNG bytes, reaching the
 * game objects and LWJGL only through reflection. readExactSlotPng is the entry point. It calls
 * resolve, which reads the slot's UV corners and the backing texture's size and id into an
 * AtlasInfo. It then calls readSlotViaFramebuffer, which attaches that texture to a temporary
 * framebuffer and reads the cell's pixels, and PcAtlasDensityNormalizer turns those bytes into the
 * PNG. Calls are serialized on the class lock and throttled by the shared lastReadbackNs, and
 * every failure ends as null rather than an exception.
 */
package ca.solsatra.dualscreenhud.pc;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class PcSafeAtlasReadback {
    private static final long FIRST_CAPTURE_WARMUP_NS = 0L;
    private static final long PER_SLOT_DEFER_NS = 0L;

    // Each atlas capture briefly binds an internal framebuffer; this is the
    // minimum time between two readbacks.
    private static final long MIN_READBACK_GAP_NS = 80_000_000L;
    private static final Object GL_LOCK = new Object();
    private static final Map<String, Long> DEFERRED_SLOTS = new ConcurrentHashMap<String, Long>();

    /**
     * Time of the first call that got past resolve; it only decides when the guard message is
     * printed.
     */
    private static volatile long firstCaptureNanos;
    /**
     * Start time of the most recent readback attempt, shared by every slot, so the throttle is
     * global rather than per slot.
     */
    private static volatile long lastReadbackNs;
    /**
     * One-shot flags: each status message prints once per process, and none of them is ever reset.
     */
    private static volatile boolean loggedGuard;
    private static volatile boolean loggedReady;
    private static volatile boolean loggedFailure;

    private PcSafeAtlasReadback() {
    }

    public static boolean readyToFeed() {
        return true;
    }

    /**
     * Reads a rectangle from a GuiItemAtlas cell and returns a canonical PNG, or null.
     */
    public static synchronized byte[] readExactSlotPng(Object slotView, Object slot) {
        // The method is static and synchronized, so all readbacks share one lock and the
        // timestamps are updated by one thread at a time; a null slot returns before any timing
        // state changes.
        if (slot == null) return null;
        try {
            AtlasInfo info = resolve(slot);
            long now = System.nanoTime();
            if (firstCaptureNanos == 0L) {
                firstCaptureNanos = now;
                if (!loggedGuard) {
                    loggedGuard = true;
                    System.out.println("[Dual-screen HUD (PC)] F11-safe atlas readback guard ACTIVE: native atlas cells are normalized before hotbar caching");
                }
            }
            // A call less than 80 ms after the previous attempt gets null without touching GL. For
            // example, attempts at 0 ms and 50 ms give one read, and the next read can start at 80
            // ms.
            if (now - lastReadbackNs < MIN_READBACK_GAP_NS) return null;
            // The stamp is taken before the read, so a read that fails still starts a new 80 ms
            // gap.
            lastReadbackNs = now;

            // Read the full native atlas cell; never crop to the alpha bounding box.
            byte[] rgba = readSlotViaFramebuffer(info.textureId, info.x, info.y, info.w, info.h);
            // The byte count must match the resolved cell exactly, at 4 bytes per pixel, before
            // the bytes are handed to the normalizer.
            if (rgba == null) return null;
            if (rgba.length != info.w * info.h * 4) return null;

            // Normalize the raw cell into a canonical PNG for the HUD.
            byte[] png = PcAtlasDensityNormalizer.normalizeRgbaToPng(rgba, info.w, info.h);
            if (png == null) return null;
            if (!loggedReady) {
                loggedReady = true;
                System.out.println("[Dual-screen HUD (PC)] F11-safe GuiItemAtlas capture ACTIVE: full native cell -> canonical 64x64 -> HUD");
            }
            return png;
        } catch (Throwable throwable) {
            if (!loggedFailure) {
                loggedFailure = true;
                System.out.println("[Dual-screen HUD (PC)] F11-safe atlas readback failed safely; capture will retry");
            }
            return null;
        }
    }

    /**
     * Follows slot.textureView.texture through member, then reads the texture's size and GL id,
     * and converts the slot's UV range into a texel rectangle. Any missing piece throws, which
     * readExactSlotPng turns into null.
     */
    private static AtlasInfo resolve(Object slot) throws Exception {
        Object view = member(slot, "textureView");
        if (view == null) throw new IllegalStateException("SlotView.textureView unavailable");
        Object texture = member(view, "texture");
        if (texture == null) throw new IllegalStateException("SlotView texture unavailable");
        // Each size is the first positive value among the listed field or getter names, or -1 when
        // none is found.
        int width = positiveInt(texture, "getWidth", "width", "textureWidth", "getTextureWidth");
        int height = positiveInt(texture, "getHeight", "height", "textureHeight", "getTextureHeight");
        // A missing width is replaced by the height; if both are missing, width stays -1 and the
        // range check below throws.
        if (width <= 0 && height > 0) {
            width = height;
        }
        // Only atlas sides from 64 to 8192 texels are accepted.
        if (width < 64 || width > 8192) {
            throw new IllegalStateException("invalid atlas size " + width + "x" + height);
        }
        int textureId = positiveInt(texture, "glId", "getGlId", "id", "getId");
        if (textureId <= 0) {
            throw new IllegalStateException("OpenGL texture id unavailable from " + texture.getClass().getName());
        }

        // All four UV values are required; floatMember throws when one is missing or not a number.
        float u0 = floatMember(slot, "u0");
        float u1 = floatMember(slot, "u1");
        float v0 = floatMember(slot, "v0");
        float v1 = floatMember(slot, "v1");
        // Both axes are scaled and clamped by width, so the atlas is treated as a square of that
        // side, and min and abs accept flipped UVs. Example: width 1024 with u0 0.25 and u1 0.3125
        // gives x 256 and w 64.
        final int initX = clamp(Math.round(Math.min(u0, u1) * width), 0, width - 1);
        final int initY = clamp(Math.round(Math.min(v0, v1) * width), 0, width - 1);
        // Width and height are at least 1 even when a UV range is empty.
        final int initW = Math.max(1, Math.round(Math.abs(u1 - u0) * width));
        final int initH = Math.max(1, Math.round(Math.abs(v1 - v0) * width));
        // The rectangle is cut at the atlas edge: x 1000 with w 64 on a 1024 atlas gives w 24, so
        // the read stays inside the texture.
        final int safeW = Math.min(8192, Math.min(initW, width - initX));
        final int safeH = Math.min(8192, Math.min(initH, width - initY));
        return new AtlasInfo(width, textureId, initX, initY, safeW, safeH);
    }

    // Attaches the atlas texture to a temporary read framebuffer and reads the
    // cell back as RGBA bytes; the touched GL state is restored afterwards.
    private static byte[] readSlotViaFramebuffer(int textureId, int x, int y, int w, int h) throws Exception {
        // The GL bindings are loaded through this class's loader, trying the names ending in C
        // first and then the plain ones.
        ClassLoader cl = PcSafeAtlasReadback.class.getClassLoader();
        Class<?> gl11 = firstClass(cl, "org.lwjgl.opengl.GL11C", "org.lwjgl.opengl.GL11");
        Class<?> gl15 = firstClass(cl, "org.lwjgl.opengl.GL15C", "org.lwjgl.opengl.GL15");
        Class<?> gl30 = firstClass(cl, "org.lwjgl.opengl.GL30C", "org.lwjgl.opengl.GL30");
        // GL15 is optional and only used to unbind a pixel pack buffer; without GL11 or GL30
        // nothing can be read, so the call fails before any GL state is touched.
        if (gl11 == null || gl30 == null) throw new ClassNotFoundException("LWJGL GL11/GL30 unavailable");

        // Every method is resolved by its exact signature here, so a missing overload throws
        // before any state is queried or changed.
        Method glGetInteger = gl11.getMethod("glGetInteger", int.class);
        Method glPixelStorei = gl11.getMethod("glPixelStorei", int.class, int.class);
        Method glReadPixels = gl11.getMethod("glReadPixels", int.class, int.class, int.class, int.class, int.class, int.class, ByteBuffer.class);
        Method glReadBuffer = gl11.getMethod("glReadBuffer", int.class);
        Method glGetError = gl11.getMethod("glGetError");
        Method glGenFramebuffers = gl30.getMethod("glGenFramebuffers");
        Method glBindFramebuffer = gl30.getMethod("glBindFramebuffer", int.class, int.class);
        Method glFramebufferTexture2D = gl30.getMethod("glFramebufferTexture2D", int.class, int.class, int.class, int.class, int.class);
        Method glCheckFramebufferStatus = gl30.getMethod("glCheckFramebufferStatus", int.class);
        Method glDeleteFramebuffers = gl30.getMethod("glDeleteFramebuffers", int.class);

        // Save the state this readback changes so it can be restored.
        int prevFb = intState(glGetInteger, 0x8CAA, 0);      // GL_READ_FRAMEBUFFER_BINDING
        int prevAlign = intState(glGetInteger, 0x0D05, 4);   // GL_PACK_ALIGNMENT
        int prevRowLength = intState(glGetInteger, 0x0D02, 0);
        int prevSkipRows = intState(glGetInteger, 0x0D03, 0);
        int prevSkipPixels = intState(glGetInteger, 0x0D04, 0);
        int prevSkipImages = intState(glGetInteger, 0x806B, 0);
        int prevImageHeight = intState(glGetInteger, 0x806C, 0);
        int prevSwapBytes = intState(glGetInteger, 0x0D00, 0);
        int prevLsbFirst = intState(glGetInteger, 0x0D01, 0);
        // The -1 fallback marks a failed query, and the finally block then leaves the read buffer
        // alone instead of setting a guessed value.
        int prevReadBuffer = intState(glGetInteger, 0x0C02, -1); // GL_READ_BUFFER
        int prevPackPbo = 0;
        Method glBindBuffer = null;
        // A failed pack-buffer query disables both the unbind and its later restore, so the two
        // stay in step.
        if (gl15 != null) {
            try {
                prevPackPbo = intState(glGetInteger, 0x88ED, 0); // PIXEL_PACK_BUFFER_BINDING
                glBindBuffer = gl15.getMethod("glBindBuffer", int.class, int.class);
            } catch (Throwable ignored) {
                // No pixel pack buffer support; continue without unbinding.
                prevPackPbo = 0;
                glBindBuffer = null;
            }
        }

        // Zero means no framebuffer has been made yet, so the finally block skips deletion.
        int fbo = 0;
        try {
            fbo = ((Number) glGenFramebuffers.invoke(null)).intValue();
            if (fbo == 0) throw new IllegalStateException("glGenFramebuffers returned 0");
            // The new framebuffer is bound and mip level 0 of the atlas texture is attached to it,
            // so the read below sees the texture's texels.
            glBindFramebuffer.invoke(null, 0x8CA8, fbo);
            glFramebufferTexture2D.invoke(null, 0x8CA8, 0x8CE0, 0x0DE1, textureId, 0);
            // A failing glReadBuffer is ignored here; the completeness check and error query just
            // after still catch a framebuffer that cannot be read.
            try { glReadBuffer.invoke(null, 0x8CE0); } catch (Throwable ignored) { }
            int status = ((Number) glCheckFramebufferStatus.invoke(null, 0x8CA8)).intValue();
            int glError = ((Number) glGetError.invoke(null)).intValue();
            // glGetError also reports errors left pending by earlier GL calls, so a stale error
            // aborts this read too.
            if (status != 0x8CD5 || glError != 0) {
                // Never read from an incomplete framebuffer.
                throw new IllegalStateException("atlas framebuffer attach failed status=0x" + Integer.toHexString(status) +
                    " glError=0x" + Integer.toHexString(glError) + " textureId=" + textureId);
            }
            // Unbind any pack buffer and reset pack state so the read goes
            // straight into client memory.
            if (glBindBuffer != null) {
                glBindBuffer.invoke(null, 0x88EB, 0);
            }
            // With alignment 1 and no row length or skips, rows are packed tightly at w * 4 bytes,
            // which is the size the buffer and the length check expect.
            glPixelStorei.invoke(null, 0x0D05, 1); // GL_PACK_ALIGNMENT
            glPixelStorei.invoke(null, 0x0D02, 0); // GL_PACK_ROW_LENGTH
            glPixelStorei.invoke(null, 0x0D03, 0); // GL_PACK_SKIP_ROWS
            glPixelStorei.invoke(null, 0x0D04, 0); // GL_PACK_SKIP_PIXELS
            try { glPixelStorei.invoke(null, 0x806B, 0); } catch (Throwable ignored) { } // PACK_SKIP_IMAGES
            try { glPixelStorei.invoke(null, 0x806C, 0); } catch (Throwable ignored) { } // PACK_IMAGE_HEIGHT
            try { glPixelStorei.invoke(null, 0x0D00, 0); } catch (Throwable ignored) { } // PACK_SWAP_BYTES
            try { glPixelStorei.invoke(null, 0x0D01, 0); } catch (Throwable ignored) { } // PACK_LSB_FIRST

            // multiplyExact throws ArithmeticException on overflow, though with w and h at most
            // 8192 the largest size, 268,435,456 bytes, still fits in an int.
            ByteBuffer pixels = ByteBuffer.allocateDirect(Math.multiplyExact(Math.multiplyExact(w, h), 4))
                .order(ByteOrder.nativeOrder());
            // The buffer is direct because the native read writes straight into its memory; the
            // error check after it rejects a read that GL refused.
            glReadPixels.invoke(null, x, y, w, h, 0x1908, 0x1401, pixels);
            int readError = ((Number) glGetError.invoke(null)).intValue();
            if (readError != 0) {
                throw new IllegalStateException("glReadPixels failed glError=0x" + Integer.toHexString(readError));
            }
            // The bytes are copied into a heap array from position 0, so the result does not
            // depend on the direct buffer's position.
            byte[] rgba = new byte[Math.multiplyExact(Math.multiplyExact(w, h), 4)];
            pixels.position(0);
            pixels.get(rgba);
            return rgba;
        } finally {
            // Each restore has its own try, so one failing call does not skip the rest. Pack state
            // goes back first, then the pack buffer, read framebuffer and read buffer, and the
            // temporary framebuffer is deleted last.
            try { glPixelStorei.invoke(null, 0x0D05, prevAlign); } catch (Throwable ignored) { }
            try { glPixelStorei.invoke(null, 0x0D02, prevRowLength); } catch (Throwable ignored) { }
            try { glPixelStorei.invoke(null, 0x0D03, prevSkipRows); } catch (Throwable ignored) { }
            try { glPixelStorei.invoke(null, 0x0D04, prevSkipPixels); } catch (Throwable ignored) { }
            try { glPixelStorei.invoke(null, 0x806B, prevSkipImages); } catch (Throwable ignored) { }
            try { glPixelStorei.invoke(null, 0x806C, prevImageHeight); } catch (Throwable ignored) { }
            try { glPixelStorei.invoke(null, 0x0D00, prevSwapBytes); } catch (Throwable ignored) { }
            try { glPixelStorei.invoke(null, 0x0D01, prevLsbFirst); } catch (Throwable ignored) { }
            if (glBindBuffer != null) {
                try { glBindBuffer.invoke(null, 0x88EB, prevPackPbo); } catch (Throwable ignored) { }
            }
            try { glBindFramebuffer.invoke(null, 0x8CA8, prevFb); } catch (Throwable ignored) { }
            if (prevReadBuffer >= 0) {
                try { glReadBuffer.invoke(null, prevReadBuffer); } catch (Throwable ignored) { }
            }
            if (fbo != 0) {
                try { glDeleteFramebuffers.invoke(null, fbo); } catch (Throwable ignored) { }
            }
        }
    }

    /**
     * Returns the queried value, or the fallback when the call throws or yields no number, so one
     * failed query never stops the readback.
     */
    private static int intState(Method glGetInteger, int pname, int fallback) {
        try {
            Object value = glGetInteger.invoke(null, pname);
            return value instanceof Number ? ((Number) value).intValue() : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Builds an ARGB image row by row from tightly packed 4-byte pixels and writes it as PNG
     * through ImageIO.
     */
    private static byte[] encodePng(int width, int height, byte[] rgba) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] row = new int[width];
        for (int py = 0; py < height; py++) {
            int rowOffset = py * width * 4;
            for (int px = 0; px < width; px++) {
                int index = rowOffset + px * 4;
                int red = rgba[index] & 255;
                int green = rgba[index + 1] & 255;
                int blue = rgba[index + 2] & 255;
                int alpha = rgba[index + 3] & 255;
                // Bytes are masked with 255 to undo Java's signed bytes; pixel bytes 255, 0, 0,
                // 128 become 0x80FF0000.
                row[px] = alpha << 24 | red << 16 | green << 8 | blue;
            }
            image.setRGB(0, py, width, 1, row, 0, width);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream(8192);
        ImageIO.write(image, "png", output);
        return output.toByteArray();
    }

    /**
     * Searches the object's class and then each superclass. At each level a declared field with
     * the exact name wins, then a zero-argument method named name or get plus the capitalised
     * name. A null target or no match gives null.
     */
    private static Object member(Object target, String name) throws Exception {
        if (target == null) return null;
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
            }
            for (Method method : type.getDeclaredMethods()) {
                if (method.getParameterCount() != 0) continue;
                String methodName = method.getName();
                // For the name texture this matches texture() and getTexture(); the first match in
                // declared-method order is used.
                if (methodName.equals(name) || methodName.equals("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1))) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(target);
                    } catch (InvocationTargetException exception) {
                        // An exception thrown by the getter itself is unwrapped so its cause is
                        // kept; access errors propagate unchanged.
                        throw new Exception(unwrap(exception));
                    }
                }
            }
            type = type.getSuperclass();
        }
        return null;
    }

    /**
     * Tries the names in order and returns the first value that is a positive number, swallowing
     * lookup errors. Zero and negative values count as missing, and -1 means nothing fit.
     */
    private static int positiveInt(Object target, String... names) {
        for (String name : names) {
            try {
                Object value = member(target, name);
                if (value instanceof Number) {
                    int number = ((Number) value).intValue();
                    if (number > 0) return number;
                }
            } catch (Throwable ignored) {
            }
        }
        return -1;
    }

    /**
     * Unlike positiveInt, a missing or non-numeric member throws, which aborts resolve.
     */
    private static float floatMember(Object target, String name) throws Exception {
        Object value = member(target, name);
        if (!(value instanceof Number)) throw new NoSuchFieldException(target.getClass().getName() + "." + name);
        return ((Number) value).floatValue();
    }

    /**
     * Returns the first class that loads and initialises, or null if none does.
     */
    private static Class<?> firstClass(ClassLoader loader, String... names) {
        for (String name : names) {
            try {
                return Class.forName(name, true, loader);
            } catch (Throwable ignored) {
                // Try the next binding spelling.
            }
        }
        return null;
    }

    private static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Peels nested InvocationTargetException layers down to the first cause that is not one,
     * stopping at a wrapper with no cause.
     */
    private static Throwable unwrap(Throwable throwable) {
        Throwable current = throwable;
        while (current instanceof InvocationTargetException && ((InvocationTargetException) current).getCause() != null) {
            current = ((InvocationTargetException) current).getCause();
        }
        return current;
    }

    public static final class TextureSizeShim {
        private final int textureSize;

        TextureSizeShim(int textureSize) {
            this.textureSize = textureSize;
        }

        public int textureSize() {
            return textureSize;
        }
    }

    /**
     * Result of resolve: the atlas side, the GL texture id and the cell rectangle in texels,
     * already clipped to the atlas.
     */
    static final class AtlasInfo {
        final int size;
        final int textureId;
        final int x;
        final int y;
        final int w;
        final int h;

        AtlasInfo(int size, int textureId, int x, int y, int w, int h) {
            this.size = size;
            this.textureId = textureId;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }
    }
}
