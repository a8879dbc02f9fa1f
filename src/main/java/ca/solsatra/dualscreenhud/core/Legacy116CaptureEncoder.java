/*
 * Shrinks an RGBA pixel buffer whose rows run bottom-up into a 32x32 ARGB image sampled from the
 * central region inside 10% margins, makes background connected to the border transparent, and
 * returns the result as PNG bytes. encode samples the buffer and then calls
 * clearOpaqueEdgeBackground. That method tallies 4-bit-per-channel border colours through
 * sampleEdgeColor and maxCount, and averages the exact border pixels of the winning colour through
 * edgeBackgroundPixel. It then flood-fills inward from the border, clearing pixels near that
 * average.
 */
package ca.solsatra.dualscreenhud.core;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;

import javax.imageio.ImageIO;

public final class Legacy116CaptureEncoder {
    private Legacy116CaptureEncoder() {
    }

    /**
     * Returns null for a null buffer or a non-positive size. Otherwise the buffer must hold at
     * least width*height*4 bytes in R,G,B,A order, read by absolute index from zero.
     */
    public static byte[] encode(ByteBuffer pixels, int width, int height) throws Exception {
        if (pixels == null || width <= 0 || height <= 0) {
            return null;
        }
        int size = 32;
        // Example: width 1920 gives marginX 192 and innerWidth 1536, so the middle 80% is sampled.
        int marginX = Math.max(0, (int) Math.round(width * 0.10));
        int marginY = Math.max(0, (int) Math.round(height * 0.10));
        int innerWidth = Math.max(1, width - marginX * 2);
        int innerHeight = Math.max(1, height - marginY * 2);
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < size; y++) {
            // Takes the centre of each of 32 cells. With height 1080 (marginY 108, innerHeight
            // 864), y=0 gives floor(864*0.5/32)=13 and sy=121, which the flip turns into row 958.
            int sy = marginY + Math.min(innerHeight - 1, (int) Math.floor(innerHeight * ((double) y + 0.5) / (double) size));
            // Source rows are stored bottom-up, so flip vertically.
            sy = (height - 1) - sy;
            // These clamps keep the row index inside the buffer after the flip.
            if (sy < 0) {
                sy = 0;
            }
            if (sy >= height) {
                sy = height - 1;
            }
            for (int x = 0; x < size; x++) {
                int sx = marginX + Math.min(innerWidth - 1, (int) Math.floor(innerWidth * ((double) x + 0.5) / (double) size));
                if (sx < 0) {
                    sx = 0;
                }
                if (sx >= width) {
                    sx = width - 1;
                }
                // Byte offset of the pixel, at four bytes per pixel.
                int idx = (sy * width + sx) * 4;
                int red = pixels.get(idx) & 0xFF;
                int green = pixels.get(idx + 1) & 0xFF;
                int blue = pixels.get(idx + 2) & 0xFF;
                int alpha = pixels.get(idx + 3) & 0xFF;
                image.setRGB(x, y, (alpha << 24) | (red << 16) | (green << 8) | blue);
            }
        }
        // Runs on the 32x32 image before encoding, so the PNG carries the transparency.
        clearOpaqueEdgeBackground(image);
        ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Clears nothing unless the border looks like an opaque backdrop. It needs at least a third of
     * the border opaque and one quantized colour seen at least 4 times.
     */
    private static void clearOpaqueEdgeBackground(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Alpha at or below 8 counts as transparent throughout.
        final int alphaThreshold = 8;
        HashMap<Integer, Integer> counts = new HashMap<Integer, Integer>();
        int backgroundKey = 0;
        int backgroundCount = 0;
        int edgeSamples = 0;
        int opaqueEdgeSamples = 0;

        // Find the most frequent quantized colour along the border.
        for (int x = 0; x < width; x++) {
            backgroundKey = sampleEdgeColor(image, x, 0, counts, backgroundKey, backgroundCount, alphaThreshold);
            // Passes the fresh maximum because the first call may have raised it. A later key
            // replaces the current one only with a strictly higher count, so ties keep the earlier
            // key.
            backgroundKey = sampleEdgeColor(image, x, height - 1, counts, backgroundKey, maxCount(counts), alphaThreshold);
            backgroundCount = maxCount(counts);
            // Transparent samples still count here. The column loop skips the corners, which the
            // row loop already covered.
            edgeSamples += 2;
            if (((image.getRGB(x, 0) >>> 24) & 0xFF) > alphaThreshold) opaqueEdgeSamples++;
            if (((image.getRGB(x, height - 1) >>> 24) & 0xFF) > alphaThreshold) opaqueEdgeSamples++;
        }
        for (int y = 1; y < height - 1; y++) {
            backgroundKey = sampleEdgeColor(image, 0, y, counts, backgroundKey, backgroundCount, alphaThreshold);
            backgroundKey = sampleEdgeColor(image, width - 1, y, counts, backgroundKey, maxCount(counts), alphaThreshold);
            backgroundCount = maxCount(counts);
            edgeSamples += 2;
            if (((image.getRGB(0, y) >>> 24) & 0xFF) > alphaThreshold) opaqueEdgeSamples++;
            if (((image.getRGB(width - 1, y) >>> 24) & 0xFF) > alphaThreshold) opaqueEdgeSamples++;
        }
        // For 32x32 there are 124 border samples, so at least 41 must be opaque.
        if (opaqueEdgeSamples < edgeSamples / 3 || backgroundCount < 4) {
            return;
        }

        // Average the exact colour of border pixels matching the dominant key.
        long sumR = 0;
        long sumG = 0;
        long sumB = 0;
        long n = 0;
        for (int x = 0; x < width; x++) {
            long[] ps = edgeBackgroundPixel(image, x, 0, backgroundKey, alphaThreshold);
            sumR += ps[0]; sumG += ps[1]; sumB += ps[2]; n += ps[3];
            ps = edgeBackgroundPixel(image, x, height - 1, backgroundKey, alphaThreshold);
            sumR += ps[0]; sumG += ps[1]; sumB += ps[2]; n += ps[3];
        }
        for (int y = 1; y < height - 1; y++) {
            long[] ps = edgeBackgroundPixel(image, 0, y, backgroundKey, alphaThreshold);
            sumR += ps[0]; sumG += ps[1]; sumB += ps[2]; n += ps[3];
            ps = edgeBackgroundPixel(image, width - 1, y, backgroundKey, alphaThreshold);
            sumR += ps[0]; sumG += ps[1]; sumB += ps[2]; n += ps[3];
        }
        if (n == 0) {
            return;
        }
        // Integer division truncates the averages.
        int refR = (int) (sumR / n);
        int refG = (int) (sumG / n);
        int refB = (int) (sumB / n);
        // A pixel matches when every channel is within 64 of the reference.
        final int tolerance = 64;
        boolean[] visited = new boolean[width * height];
        ArrayDeque<Integer> queue = new ArrayDeque<Integer>(width * height);

        // Flood-fill from the border, clearing pixels close to the background colour.
        for (int x = 0; x < width; x++) {
            // Seeds every border pixel. Corners are queued twice, and the visited check drops the
            // repeat.
            queue.add(x);
            queue.add((height - 1) * width + x);
        }
        for (int y = 1; y < height - 1; y++) {
            queue.add(y * width);
            queue.add(y * width + (width - 1));
        }

        while (!queue.isEmpty()) {
            int idx = queue.removeFirst();
            if (idx < 0 || idx >= visited.length || visited[idx]) {
                continue;
            }
            visited[idx] = true;
            int x = idx % width;
            int y = idx / width;
            int argb = image.getRGB(x, y);
            // Near-transparent pixels also pass, so the fill can cross transparent areas to reach
            // more backdrop.
            boolean background = ((argb >>> 24) & 0xFF) <= alphaThreshold
                    || Math.max(Math.abs(((argb >>> 16) & 0xFF) - refR),
                         Math.max(Math.abs(((argb >>> 8) & 0xFF) - refG),
                                  Math.abs((argb & 0xFF) - refB))) <= tolerance;
            if (!background) {
                continue;
            }
            // Cleared to fully transparent black, and only 4-connected neighbours are queued. The
            // x checks stop the fill from wrapping onto the adjacent row.
            image.setRGB(x, y, 0);
            if (x > 0) queue.add(idx - 1);
            if (x + 1 < width) queue.add(idx + 1);
            if (y > 0) queue.add(idx - width);
            if (y + 1 < height) queue.add(idx + width);
        }
    }

    /**
     * Ignores near-transparent pixels and increments the pixel's quantized colour count. Returns
     * that key if its new count exceeds currentCount, else currentKey.
     */
    private static int sampleEdgeColor(BufferedImage image, int x, int y,
                                       HashMap<Integer, Integer> counts, int currentKey,
                                       int currentCount, int alphaThreshold) {
        int argb = image.getRGB(x, y);
        if (((argb >>> 24) & 0xFF) <= alphaThreshold) {
            return currentKey;
        }
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;
        // 4 bits per channel
        int key = ((r >> 4) << 8) | ((g >> 4) << 4) | (b >> 4);
        Integer previous = counts.get(key);
        int next = previous == null ? 1 : previous.intValue() + 1;
        counts.put(key, next);
        return next > currentCount ? key : currentKey;
    }

    /**
     * Scans every distinct key on each call. There are at most 4096 keys, one per quantized
     * colour.
     */
    private static int maxCount(HashMap<Integer, Integer> counts) {
        int max = 0;
        for (Integer value : counts.values()) {
            if (value != null && value.intValue() > max) {
                max = value.intValue();
            }
        }
        return max;
    }

    /**
     * Returns {r,g,b,1} for an opaque pixel of the dominant key and zeros otherwise, so the caller
     * can add every result without branching.
     */
    private static long[] edgeBackgroundPixel(BufferedImage image, int x, int y,
                                              int backgroundKey, int alphaThreshold) {
        int argb = image.getRGB(x, y);
        long[] out = new long[4];
        if (((argb >>> 24) & 0xFF) <= alphaThreshold) {
            return out;
        }
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;
        int key = ((r >> 4) << 8) | ((g >> 4) << 4) | (b >> 4);
        if (key != backgroundKey) {
            return out;
        }
        out[0] = r;
        out[1] = g;
        out[2] = b;
        out[3] = 1;
        return out;
    }
}
