/*
 * Draws an item icon into one of nine hotbar slots at a fixed seven-fold scale. The whole source
 * image is first rescaled with bicubic and quality hints into a 112x112 staging image, which is
 * then drawn unscaled under an identity transform on a copy of the caller's graphics. The source
 * size of the first icon drawn is logged once.
 */
package ca.solsatra.dualscreenhud.pc;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

public final class PcHiDpiIconPainter {
    private static volatile boolean logged;

    private PcHiDpiIconPainter() {}

    public static void draw(Graphics2D graphics, BufferedImage icon, int slotSeq) {
        // Only slots 0 through 8 are drawn; anything else returns without drawing.
        if (graphics == null || icon == null || slotSeq < 0 || slotSeq > 8) return;

        int sourceWidth = icon.getWidth();
        int sourceHeight = icon.getHeight();
        // Slots sit 20 units apart after a 3-unit inset, times 7: slot 2 lands at x (3 + 40) * 7 =
        // 301 and y 21, in a 112-pixel cell.
        int x = (3 + slotSeq * 20) * 7;
        int y = 3 * 7;
        int size = 16 * 7;

        // Drawing on a copy leaves the caller's transform, composite and hints unchanged; the copy
        // is disposed in the finally block.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            // The identity transform makes the coordinates device pixels, ignoring any scale the
            // caller had set.
            g.setTransform(new AffineTransform());
            g.setComposite(AlphaComposite.SrcOver);
            setQualityHints(g);

            BufferedImage canonical = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D stage = canonical.createGraphics();
            try {
                // Src replaces staging pixels, alpha included, instead of blending them.
                stage.setComposite(AlphaComposite.Src);
                setQualityHints(stage);
                // Scale the whole source image into the canonical cell.
                stage.drawImage(icon, 0, 0, size, size, null);
            } finally {
                stage.dispose();
            }
            g.drawImage(canonical, x, y, null);
        } finally {
            g.dispose();
        }

        if (!logged) {
            logged = true;
            System.out.println("[Dual-screen HUD (PC)] F11-safe hotbar painter ACTIVE: source="
                    + sourceWidth + "x" + sourceHeight + " full canonical cell -> " + size + "x" + size);
        }
    }

    private static void setQualityHints(Graphics2D graphics) {
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        graphics.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        graphics.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
                RenderingHints.VALUE_COLOR_RENDER_QUALITY);
    }
}
