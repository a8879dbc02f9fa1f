/*
 * Turns an item stack into a 64x64 PNG icon. It loads a platform capture class through the stack's
 * own class loader and reflectively drives that class's private static helpers: create an
 * off-screen framebuffer, bind and clear it, open a GUI projection, draw the item, read the pixels
 * back, and write them to a temporary PNG whose bytes are returned. Valid results are cached by
 * stack key, so a repeated key skips rendering. OpenGL bindings, viewport and scissor flag are
 * recorded first and put back in the finally block, after every acquired resource is released.
 */
package ca.solsatra.dualscreenhud.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Renders item stack icons to PNG through reflection; no PC 26.2 classes or methods are
 * linked at compile time.
 */
public final class PcStackIconCapture {
    private static final String PLATFORM_CAPTURE =
            "ca.solsatra.dualscreenhud.core.FabricStackIconCapture";
    /**
     * Keyed by stackKey. Only byte arrays that passed isPng are stored. Shared by all threads
     * calling captureForBridge.
     */
    private static final Map<String, byte[]> CACHE = new ConcurrentHashMap<>();
    /**
     * Set on the first success, and on the first reflected failure, so later calls skip printing
     * that message.
     */
    private static volatile boolean loggedReady;
    private static volatile boolean loggedFailure;

    private PcStackIconCapture() {
    }

    /**
     * Returns null when either argument is null. Otherwise it returns PNG bytes or throws. A
     * missing platform class fails here, before any GL state is read.
     */
    public static byte[] captureForBridge(Object itemStack, Object screenObj) throws Exception {
        if (itemStack == null || screenObj == null) return null;
        ClassLoader loader = itemStack.getClass().getClassLoader();
        // Loading through the stack's loader lets the platform class resolve against the same
        // classes as the stack object.
        Class<?> capture = Class.forName(PLATFORM_CAPTURE, true, loader);
        String key = stackKey(capture, itemStack);
        byte[] cached = CACHE.get(key);
        // A cache hit hands every caller the same array instance.
        if (isPng(cached)) return cached;

        // Captured outside the try, so if reading GL state throws, nothing has been bound yet and
        // the finally block does not run.
        GlState state = GlState.capture();
        // Each resource starts as null so the finally block releases only what was actually
        // created.
        Object framebuffer = null;
        Object viewportState = null;
        Object image = null;
        Object pixels = null;
        Path temporaryFile = null;
        try {
            framebuffer = callPrivate(capture, "newFramebuffer", 64, 64);
            if (framebuffer == null) throw new IllegalStateException("PC 26.2 off-screen framebuffer unavailable");

            // Clears to all-zero color components before drawing. Unlike the optional calls around
            // it, binding for writing goes through invokeRequired.
            callHelperOptional(capture, framebuffer, new String[]{"setClearColor", "method_1236", "m_83931_"},
                    0.0f, 0.0f, 0.0f, 0.0f);
            callHelperRequired(capture, framebuffer, new String[]{"beginWrite", "bindWrite", "method_1235", "m_83947_"}, Boolean.TRUE);
            callHelperOptional(capture, framebuffer, new String[]{"clear", "method_1230", "m_83954_"}, Boolean.FALSE);

            viewportState = callPrivate(capture, "beginLegacyGuiProjection", screenObj, 64, 64);
            Object graphics = callPrivate(capture, "newDrawContext", screenObj);
            if (graphics == null) throw new IllegalStateException("PC 26.2 GuiGraphics/DrawContext unavailable");
            // The platform helper picks the draw method from the graphics and stack classes.
            // itemArguments then builds an argument array matching that method's parameter types.
            Method itemMethod = (Method) callPrivate(capture, "findItemMethod", graphics.getClass(), itemStack.getClass());
            if (itemMethod == null) throw new NoSuchMethodException("GuiGraphics/DrawContext.renderItem");
            itemMethod.setAccessible(true);
            Object[] args = (Object[]) callPrivate(capture, "itemArguments", itemMethod.getParameterTypes(), itemStack);
            itemMethod.invoke(graphics, args);
            // Drawing is flushed before screenshot runs, so the readback comes after all item
            // drawing calls.
            callHelperOptional(capture, graphics, new String[]{"draw", "flush", "method_51431", "m_280421_"});
            callPrivate(capture, "flushClientGuiRenderer", screenObj);

            image = callPrivate(capture, "screenshot", framebuffer);
            if (image == null) throw new IllegalStateException("PC 26.2 framebuffer readback unavailable");
            pixels = callPrivate(capture, "extractRenderedIcon", image);
            if (pixels == null) throw new IllegalStateException("PC 26.2 rendered item icon unavailable");

            // The pixels go through a file because writeNativeImage takes a Path. The bytes are
            // read back here, and the file is deleted in finally.
            temporaryFile = Files.createTempFile("dual-screen-hud-pc-item-", ".png");
            callPrivate(capture, "writeNativeImage", pixels, temporaryFile);
            byte[] png = Files.readAllBytes(temporaryFile);
            // The signature check keeps non-PNG output out of the cache.
            if (!isPng(png)) throw new IllegalStateException("PC 26.2 item capture produced invalid PNG");
            CACHE.put(key, png);
            if (!loggedReady) {
                loggedReady = true;
                System.out.println("[Dual-screen HUD (PC)] PC 26.2 vanilla ItemStack capture active; bottom hotbar is inventory-driven");
            }
            return png;
        } catch (InvocationTargetException exception) {
            // Falls back to the wrapper itself if it carries no target.
            Throwable cause = exception.getTargetException() == null ? exception : exception.getTargetException();
            if (!loggedFailure) {
                loggedFailure = true;
                System.out.println("[Dual-screen HUD (PC)] PC ItemStack capture failed once: "
                        + cause.getClass().getSimpleName() + ": " + cause.getMessage());
            }
            // Checked and runtime causes are rethrown unchanged, while Errors are wrapped.
            // Exceptions thrown outside reflected calls, such as the IllegalStateExceptions above,
            // skip this handler and are not logged.
            if (cause instanceof Exception) throw (Exception) cause;
            throw new RuntimeException(cause);
        } finally {
            // Resources are released in reverse order of acquisition, each in its own try so one
            // failure cannot skip the rest. GL state is restored last, after the framebuffer is
            // gone.
            try { if (pixels != null) callPrivate(capture, "closeQuietly", pixels); } catch (Throwable ignored) { }
            try { if (image != null) callPrivate(capture, "closeQuietly", image); } catch (Throwable ignored) { }
            try { if (viewportState != null) callPrivate(capture, "endLegacyGuiProjection", viewportState); } catch (Throwable ignored) { }
            try { if (framebuffer != null) callHelperOptional(capture, framebuffer, new String[]{"delete", "destroyBuffers", "method_1238", "m_83930_"}); } catch (Throwable ignored) { }
            try { if (temporaryFile != null) Files.deleteIfExists(temporaryFile); } catch (Throwable ignored) { }
            try { state.restore(); } catch (Throwable ignored) { }
        }
    }

    /**
     * Asks the platform stackKey(Object, String) for a key. A null result or any failure falls
     * back to the class name plus identity hash, for example "Stack@1b6d3586", which ties the
     * cache entry to that single object instance.
     */
    private static String stackKey(Class<?> capture, Object itemStack) {
        try {
            Method method = capture.getMethod("stackKey", Object.class, String.class);
            Object result = method.invoke(null, itemStack, "minecraft:item");
            if (result != null) return String.valueOf(result);
        } catch (Throwable ignored) {
        }
        return itemStack.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(itemStack));
    }

    /**
     * Checks the eight-byte PNG signature. Length must exceed 8, so a bare signature with no data
     * is rejected.
     */
    private static boolean isPng(byte[] data) {
        return data != null && data.length > 8
                && (data[0] & 0xff) == 0x89
                && data[1] == 'P'
                && data[2] == 'N'
                && data[3] == 'G'
                && data[4] == '\r'
                && data[5] == '\n'
                && data[6] == 0x1A
                && data[7] == '\n';
    }

    /**
     * Invokes a static method declared on type, choosing the first one whose name, parameter count
     * and argument compatibility all match. For example, callPrivate(capture, "newFramebuffer",
     * 64, 64) matches a method taking (int, int) or (Integer, Integer). If overloads share a name
     * and count, the winner depends on getDeclaredMethods order.
     */
    private static Object callPrivate(Class<?> type, String name, Object... args) throws Exception {
        Method selected = null;
        for (Method method : type.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            Class<?>[] parameters = method.getParameterTypes();
            boolean compatible = true;
            for (int index = 0; index < parameters.length; index++) {
                if (!compatible(parameters[index], args[index])) {
                    compatible = false;
                    break;
                }
            }
            if (compatible) {
                selected = method;
                break;
            }
        }
        if (selected == null) throw new NoSuchMethodException(type.getName() + "." + name + "/" + args.length);
        selected.setAccessible(true);
        return selected.invoke(null, args);
    }

    private static Object callHelperOptional(Class<?> capture, Object target, String[] names, Object... firstArgs) throws Exception {
        Method helper = findDeclared(capture, "invokeOptional", 3);
        helper.setAccessible(true);
        // invoke receives three arguments, so firstArgs arrives as one Object[] parameter (empty
        // when no extra arguments are given), not spread out.
        return helper.invoke(null, target, names, firstArgs);
    }

    private static Object callHelperRequired(Class<?> capture, Object target, String[] names, Object... firstArgs) throws Exception {
        Method helper = findDeclared(capture, "invokeRequired", 3);
        helper.setAccessible(true);
        return helper.invoke(null, target, names, firstArgs);
    }

    /**
     * Matches on name and parameter count only. The first declared match wins, with no type check.
     */
    private static Method findDeclared(Class<?> type, String name, int arity) throws NoSuchMethodException {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == arity) return method;
        }
        throw new NoSuchMethodException(type.getName() + "." + name + "/" + arity);
    }

    /**
     * null fits only reference parameters. A primitive parameter accepts only its own wrapper, so
     * an Integer 64 does not fit a long parameter.
     */
    private static boolean compatible(Class<?> parameter, Object arg) {
        if (arg == null) return !parameter.isPrimitive();
        if (parameter.isInstance(arg)) return true;
        if (!parameter.isPrimitive()) return false;
        if (parameter == Integer.TYPE) return arg instanceof Integer;
        if (parameter == Long.TYPE) return arg instanceof Long;
        if (parameter == Boolean.TYPE) return arg instanceof Boolean;
        if (parameter == Float.TYPE) return arg instanceof Float;
        if (parameter == Double.TYPE) return arg instanceof Double;
        if (parameter == Short.TYPE) return arg instanceof Short;
        if (parameter == Byte.TYPE) return arg instanceof Byte;
        if (parameter == Character.TYPE) return arg instanceof Character;
        return false;
    }

    /**
     * Holds the GL values read before rendering, plus the GL11 and GL30 classes needed to write
     * them back.
     */
    private static final class GlState {
        private final Class<?> gl11;
        private final Class<?> gl30;
        private final int drawFramebuffer;
        private final int readFramebuffer;
        private final int[] viewport;
        private final boolean scissor;

        private GlState(Class<?> gl11, Class<?> gl30, int drawFramebuffer, int readFramebuffer,
                        int[] viewport, boolean scissor) {
            this.gl11 = gl11;
            this.gl30 = gl30;
            this.drawFramebuffer = drawFramebuffer;
            this.readFramebuffer = readFramebuffer;
            this.viewport = viewport;
            this.scissor = scissor;
        }

        static GlState capture() throws Exception {
            // Uses the thread context loader, not the stack's loader used for the platform class.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> gl11 = Class.forName("org.lwjgl.opengl.GL11", true, loader);
            Class<?> gl30 = Class.forName("org.lwjgl.opengl.GL30", true, loader);
            Method glGetInteger = gl11.getMethod("glGetInteger", int.class);
            // These two integers are passed back to glBindFramebuffer in restore.
            int draw = ((Number) glGetInteger.invoke(null, 0x8CA6)).intValue();
            int read = ((Number) glGetInteger.invoke(null, 0x8CAA)).intValue();
            boolean scissor = (Boolean) gl11.getMethod("glIsEnabled", int.class).invoke(null, 0x0C11);
            // Sixteen direct bytes in native order hold the four ints that glGetIntegerv writes;
            // the first four are kept as the viewport.
            IntBuffer values = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder()).asIntBuffer();
            gl11.getMethod("glGetIntegerv", int.class, IntBuffer.class).invoke(null, 0x0BA2, values);
            int[] viewport = new int[]{values.get(0), values.get(1), values.get(2), values.get(3)};
            return new GlState(gl11, gl30, draw, read, viewport, scissor);
        }

        /**
         * Rebinds the saved framebuffers and viewport. The scissor test is then set explicitly
         * either way, so it matches the captured flag regardless of what rendering left behind.
         */
        void restore() throws Exception {
            Method framebuffer = gl30.getMethod("glBindFramebuffer", int.class, int.class);
            framebuffer.invoke(null, 0x8CA9, drawFramebuffer);
            framebuffer.invoke(null, 0x8CA8, readFramebuffer);
            gl11.getMethod("glViewport", int.class, int.class, int.class, int.class)
                    .invoke(null, viewport[0], viewport[1],
                            viewport[2], viewport[3]);
            if (scissor) {
                gl11.getMethod("glEnable", int.class).invoke(null, 0x0C11);
            } else {
                gl11.getMethod("glDisable", int.class).invoke(null, 0x0C11);
            }
        }
    }
}
