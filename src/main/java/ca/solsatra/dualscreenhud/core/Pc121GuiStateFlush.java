package ca.solsatra.dualscreenhud.core;

/** Out-of-band GuiRenderer flushing is disabled; flush only logs that once. */
public final class Pc121GuiStateFlush {
    private static volatile boolean logged;
    private Pc121GuiStateFlush() {}
    /**
     * The state argument is ignored. Every call after the first does nothing at all.
     */
    public static void flush(Object state) {
        if (!logged) {
            logged = true;
            System.out.println("[DualScreenHUD] unsafe out-of-band GuiRenderer flush DISABLED; vanilla-pass capture owns 1.21.x item pixels");
        }
    }
}
