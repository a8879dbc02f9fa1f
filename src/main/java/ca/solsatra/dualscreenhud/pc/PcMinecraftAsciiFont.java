/*
 * Draws text in Java2D with Minecraft's bitmap font, which is laid out as a 16x16 grid of glyph
 * cells. font() finds the atlas image through several class loaders and caches it, retrying at
 * most once per second while it is missing. measure and draw both use glyphWidth, which derives
 * each character's width from the atlas pixels and caches it, so layout and painting agree.
 * drawItemCount paints onto a caller's Graphics2D, while renderCoordinates returns a new
 * transparent image with the text centered and scaled to fit.
 */
package ca.solsatra.dualscreenhud.pc;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/** Renders small HUD labels from Minecraft's bitmap ASCII font (font/ascii.png). */
public final class PcMinecraftAsciiFont {
    private static final String FONT_PATH = "assets/minecraft/textures/font/ascii.png";

    private static volatile BufferedImage font;
    // A failed lookup is not cached permanently; loading is retried at most
    // once per second until ascii.png becomes available.
    private static volatile long lastAttemptNs;
    private static volatile boolean loggedUnavailable;
    private static final ConcurrentHashMap<Integer, Integer> WIDTHS = new ConcurrentHashMap<Integer, Integer>();

    private PcMinecraftAsciiFont() {
    }

    /** Draws an item count right- and bottom-aligned in a 16x16 slot at (x, y). */
    public static boolean drawItemCount(Graphics2D g, int count, int x, int y) {
        BufferedImage img = font();
        // Returns false when nothing was painted: the font is not loaded yet, there is no graphics
        // context, or the count is 1 or less.
        if (img == null || g == null || count <= 1) return false;

        String text = Integer.toString(count);
        int glyphHeight = Math.max(1, img.getHeight() / 16);
        int scale = 1;
        int textWidth = Math.round(measure(text, scale));
        int right = x + 16;
        int bottom = y + 16;
        int drawX = right - textWidth;
        // The text's right edge sits on the slot's right edge and its glyph bottom on the slot's
        // bottom; scale stays 1 here.
        int drawY = bottom - glyphHeight * scale;

        // The shadow is drawn first, one pixel right and down, so the white pass covers all of it
        // except that offset.
        draw(g, text, drawX + scale, drawY + scale, scale, new Color(63, 63, 63, 255));
        draw(g, text, drawX, drawY, scale, Color.WHITE);
        return true;
    }

    /** Render a centered label with a dark gray drop shadow offset by one scaled pixel. */
    public static BufferedImage renderCoordinates(String text, int width, int height) {
        BufferedImage img = font();
        if (img == null || text == null || width <= 0 || height <= 0) return null;

        // The largest scale keeps glyphs near 25 pixels tall. An atlas 128 pixels high has 8 pixel
        // cells, and round(25/8) = 3.
        int maxScale = Math.max(1, Math.round(25f / Math.max(1, img.getHeight() / 16)));
        // The scale then drops one step at a time until the text fits the width less a 12 pixel
        // margin. It never goes below 1, so long text can still overflow.
        int scale = maxScale;
        while (scale > 1 && measure(text, scale) > width - 12) scale--;

        int textWidth = Math.round(measure(text, scale));
        int textHeight = Math.max(1, img.getHeight() / 16) * scale;
        int x = (width - textWidth) / 2;
        int y = (height - textHeight) / 2;

        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        try {
            g.setComposite(AlphaComposite.SrcOver);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            draw(g, text, x + scale, y + scale, scale, new Color(63, 63, 63, 255));
            draw(g, text, x, y, scale, Color.WHITE);
        } finally {
            g.dispose();
        }
        return out;
    }

    public static BufferedImage font() {
        BufferedImage existing = font;
        if (existing != null) return existing;
        // Fast path without the lock. A cached image is returned at once, and within a second of
        // the last failed attempt null is returned without touching any class loader.
        if (System.nanoTime() - lastAttemptNs < 1_000_000_000L) return null;

        synchronized (PcMinecraftAsciiFont.class) {
            existing = font;
            if (existing != null) return existing;
            long now = System.nanoTime();
            if (now - lastAttemptNs < 1_000_000_000L) return null;
            lastAttemptNs = now;

            // Loaders are tried in this order, and null entries are skipped. The first one that
            // yields a decodable image of at least 16x16 wins.
            ClassLoader[] loaders = new ClassLoader[] {
                    Thread.currentThread().getContextClassLoader(),
                    PcMinecraftAsciiFont.class.getClassLoader(),
                    minecraftClassLoader()
            };
            for (ClassLoader loader : loaders) {
                if (loader == null) continue;
                try (InputStream in = loader.getResourceAsStream(FONT_PATH)) {
                    if (in == null) continue;
                    BufferedImage img = ImageIO.read(in);
                    if (img == null || img.getWidth() < 16 || img.getHeight() < 16) continue;
                    font = img;
                    System.out.println("[DualScreenHUD] Minecraft ASCII font ACTIVE: "
                            + img.getWidth() + "x" + img.getHeight());
                    return img;
                } catch (Throwable ignored) {
                }
            }
            if (!loggedUnavailable) {
                loggedUnavailable = true;
                System.out.println("[DualScreenHUD] Minecraft ASCII font not available yet; retrying after resource startup");
            }
            return null;
        }
    }

    private static ClassLoader minecraftClassLoader() {
        // Both names are tried in turn. The first class found supplies its loader, and null is
        // returned when neither resolves.
        for (String name : new String[] {"net.minecraft.client.Minecraft", "net.minecraft.client.MinecraftClient"}) {
            try {
                return Class.forName(name, false, PcMinecraftAsciiFont.class.getClassLoader()).getClassLoader();
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Each character adds its glyph width plus one spacing column, times scale, and the last
     * spacing is removed. Glyph widths 5 and 3 at scale 2 give (6+4)*2-2 = 18. An empty string
     * gives 0.
     */
    private static float measure(String text, int scale) {
        float width = 0f;
        for (int i = 0; i < text.length(); i++) {
            int c = text.charAt(i) & 0xFF;
            width += (glyphWidth(c) + 1) * scale;
        }
        return Math.max(0f, width - scale);
    }

    private static void draw(Graphics2D g, String text, int x, int y, int scale, Color color) {
        BufferedImage img = font;
        if (img == null) return;
        int cellW = Math.max(1, img.getWidth() / 16);
        int cellH = Math.max(1, img.getHeight() / 16);
        int penX = x;
        Color oldColor = g.getColor();
        Object oldAa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setColor(color);
        for (int i = 0; i < text.length(); i++) {
            int c = text.charAt(i) & 0xFF;
            // The low nibble picks the column and the high nibble the row, so 'A' (0x41) is column
            // 1, row 4. Masking to the low byte maps every char to one of the 256 cells.
            int gx = (c & 0x0F) * cellW;
            int gy = ((c >>> 4) & 0x0F) * cellH;
            int width = glyphWidth(c);
            for (int yy = 0; yy < cellH; yy++) {
                for (int xx = 0; xx < width; xx++) {
                    int alpha = (img.getRGB(gx + xx, gy + yy) >>> 24) & 0xFF;
                    if (alpha == 0) continue;
                    // Fully opaque pixels use the given color. Partly transparent ones get its
                    // alpha scaled by the pixel's alpha, and then the color is restored for the
                    // next pixel.
                    if (alpha == 255) {
                        g.fillRect(penX + xx * scale, y + yy * scale, scale, scale);
                    } else {
                        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(),
                                color.getAlpha() * alpha / 255));
                        g.fillRect(penX + xx * scale, y + yy * scale, scale, scale);
                        g.setColor(color);
                    }
                }
            }
            penX += (width + 1) * scale;
        }
        // The color and antialiasing hint are restored so the caller's Graphics2D is left as it
        // was. A hint that was unset is not reset.
        g.setColor(oldColor);
        if (oldAa != null) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAa);
        }
    }

    private static int glyphWidth(int c) {
        Integer cached = WIDTHS.get(c);
        if (cached != null) return cached;
        BufferedImage img = font;
        // Without an atlas the width falls back to 4 and is not cached, so real widths are
        // measured once the font loads.
        if (img == null) return 4;
        int cellW = Math.max(1, img.getWidth() / 16);
        int cellH = Math.max(1, img.getHeight() / 16);
        int gx = (c & 0x0F) * cellW;
        int gy = ((c >>> 4) & 0x0F) * cellH;
        // Columns are scanned right to left, and the first one with any non-transparent pixel sets
        // the width. A glyph with no pixels, such as a space, keeps half the cell width, which is
        // 4 for 8 pixel cells.
        int width = Math.max(1, cellW / 2);
        for (int x = cellW - 1; x >= 0; x--) {
            boolean colored = false;
            for (int y = 0; y < cellH; y++) {
                if (((img.getRGB(gx + x, gy + y) >>> 24) & 0xFF) != 0) {
                    colored = true;
                    break;
                }
            }
            if (colored) {
                width = x + 1;
                break;
            }
        }
        WIDTHS.put(c, width);
        return width;
    }
}
