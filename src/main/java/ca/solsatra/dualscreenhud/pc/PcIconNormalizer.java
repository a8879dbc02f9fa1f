package ca.solsatra.dualscreenhud.pc;

import java.awt.image.BufferedImage;

/**
 * No-op: returns captured icon images unchanged.
 */
public final class PcIconNormalizer {
    private PcIconNormalizer() {}

    /**
     * Returns the same instance, so changes to the result also change the source.
     */
    public static BufferedImage normalize(BufferedImage source) {
        return source;
    }
}
