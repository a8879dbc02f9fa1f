/*
 * Resamples a raw RGBA buffer, stored bottom row first, into a 64x64 ARGB image by
 * nearest-neighbour sampling and returns it encoded as PNG bytes. The method returns null for
 * non-positive sizes, a buffer shorter than width*height*4 bytes, a fully transparent result or
 * any encoding failure. Each distinct source size is logged only the first time it is normalized.
 */
package ca.solsatra.dualscreenhud.pc;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class PcAtlasDensityNormalizer {

    private static final int CANONICAL = 64;
    /**
     * Holds the "WIDTHxHEIGHT" source sizes already logged; the concurrent set lets calls from
     * several threads log each size once.
     */
    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

    private PcAtlasDensityNormalizer() {}

    public static byte[] normalizeRgbaToPng(byte[] rgba, int width, int height) {
        if (rgba == null || width <= 0 || height <= 0) return null;
        // Computed as a long so the byte count cannot wrap around before it is checked.
        long required = (long) width * height * 4L;
        if (required > rgba.length || required > Integer.MAX_VALUE) return null;

        BufferedImage normalized = new BufferedImage(CANONICAL, CANONICAL, BufferedImage.TYPE_INT_ARGB);
        boolean hasAlpha = false;
        for (int y = 0; y < CANONICAL; y++) {
            // Source rows are bottom-up; flip while sampling.
            int sy = height - 1 - Math.min(height - 1, (int) ((long) y * height / CANONICAL));
            for (int x = 0; x < CANONICAL; x++) {
                // Example with width 16: x 63 gives 63*16/64 = 15; the min keeps the index inside
                // the row.
                int sx = Math.min(width - 1, (int) ((long) x * width / CANONICAL));
                int i = (sy * width + sx) * 4;
                int r = rgba[i] & 0xff;
                int g = rgba[i + 1] & 0xff;
                int b = rgba[i + 2] & 0xff;
                int a = rgba[i + 3] & 0xff;
                if (a != 0) hasAlpha = true;
                normalized.setRGB(x, y, (a << 24) | (r << 16) | (g << 8) | b);
            }
        }
        // A source whose every sampled alpha is zero yields null rather than an empty PNG.
        if (!hasAlpha) return null;

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
            ImageIO.write(normalized, "png", out);
            String key = width + "x" + height;
            if (LOGGED.add(key)) {
                System.out.println("[Dual-screen HUD (PC)] F11-safe item-atlas density normalization ACTIVE: native="
                        + key + " -> 64x64 canonical cell");
            }
            return out.toByteArray();
        } catch (Throwable ignored) {
            return null;
        }
    }
}
