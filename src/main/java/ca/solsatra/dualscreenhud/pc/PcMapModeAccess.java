/*
 * Public entry point that forwards the entire-map mode query and toggle to PcMapModeConfig.
 */
package ca.solsatra.dualscreenhud.pc;

public final class PcMapModeAccess {
    private PcMapModeAccess() {}

    public static boolean showEntireMap() {
        return PcMapModeConfig.showEntireMap();
    }

    public static void toggle() {
        PcMapModeConfig.toggle();
    }
}
