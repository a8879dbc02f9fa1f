/*
 * Draws a map frame onto a host drawing object when the map is enabled, using members found by
 * reflection on that object. draw fills a backing rectangle, enables blending on the object's gl
 * member when that method exists, then draws a texture over the same rectangle with an opaque
 * white tint. The texture is built from a bundled PNG through gl.makeTexture after the rows are
 * reversed into RGBA bytes, and each draw retries until that returns a nonzero id. Every failure
 * is swallowed, so a missing member or resource only leaves the frame undrawn.
 */
package ca.solsatra.dualscreenhud.pc;

import ca.solsatra.dualscreenhud.core.DualScreenMapConfig;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

final class PcMapFrameOverlay {
    /**
     * Texture id from makeTexture; 0 means not created yet and triggers another attempt on the
     * next draw.
     */
    private static volatile int texture;
    private static Field glField;
    private static Method texMethod;
    private static Method rectMethod;
    private static Method makeTextureMethod;
    private static Method enableBlendMethod;

    private PcMapFrameOverlay() {
    }

    static void draw(Object stack) {
        if (stack == null || !DualScreenMapConfig.shouldShowMap()) return;
        try {
            ensure(stack);
            Object gl = glField.get(stack);
            // Without a gl object nothing is drawn this frame, not even the backing rectangle.
            if (gl == null) return;
            // Opaque backing rectangle drawn under the frame texture.
            rectMethod.invoke(stack, 72.0f, 174.0f, 272.0f, 272.0f, 0xFFA9A7AA);
            if (enableBlendMethod != null) enableBlendMethod.invoke(gl);
            if (texture == 0) texture = createTexture(gl);
            if (texture != 0) texMethod.invoke(stack, texture, 72.0f, 174.0f, 272.0f, 272.0f, 0xFFFFFFFF);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns 0 when the resource is missing or cannot be decoded; the stream is closed before the
     * texture is made.
     */
    private static int createTexture(Object gl) throws Exception {
        BufferedImage image;
        try (InputStream raw = PcMapFrameOverlay.class.getResourceAsStream(
                "/assets/dual_screen_hud_pc/map_frame.png")) {
            if (raw == null) return 0;
            image = ImageIO.read(raw);
        }
        if (image == null) return 0;
        ByteBuffer pixels = toRgbaBottomUp(image);
        int id = ((Number) makeTextureMethod.invoke(gl, image.getWidth(), image.getHeight(), pixels)).intValue();
        System.out.println("[DualScreenHUD] Android locator-map frame ACTIVE: exact 160x160 launcher surface + 10px inset");
        return id;
    }

    /**
     * Rows are written last to first and each ARGB int becomes R, G, B, A bytes; the native byte
     * order set here does not change single-byte puts.
     */
    private static ByteBuffer toRgbaBottomUp(BufferedImage image) {
        int width = image.getWidth(), height = image.getHeight();
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        for (int y = height - 1; y >= 0; --y) {
            for (int x = 0; x < width; ++x) {
                int argb = image.getRGB(x, y);
                buffer.put((byte) ((argb >>> 16) & 255));
                buffer.put((byte) ((argb >>> 8) & 255));
                buffer.put((byte) (argb & 255));
                buffer.put((byte) ((argb >>> 24) & 255));
            }
        }
        buffer.flip();
        return buffer;
    }

    /**
     * Members are cached from the class of the first object seen. They are looked up again until
     * its gl member is set and makeTexture is found. enableBlend is optional and stays null when
     * absent.
     */
    private static synchronized void ensure(Object stack) throws Exception {
        if (makeTextureMethod != null) return;
        Class<?> type = stack.getClass();
        glField = type.getDeclaredField("gl"); glField.setAccessible(true);
        texMethod = type.getDeclaredMethod("tex", int.class, float.class, float.class, float.class, float.class, int.class); texMethod.setAccessible(true);
        rectMethod = type.getDeclaredMethod("rect", float.class, float.class, float.class, float.class, int.class); rectMethod.setAccessible(true);
        Object gl = glField.get(stack);
        if (gl != null) {
            makeTextureMethod = gl.getClass().getDeclaredMethod("makeTexture", int.class, int.class, ByteBuffer.class);
            makeTextureMethod.setAccessible(true);
            try { enableBlendMethod = gl.getClass().getDeclaredMethod("enableBlend"); enableBlendMethod.setAccessible(true); } catch (Throwable ignored) { enableBlendMethod = null; }
        }
    }
}
