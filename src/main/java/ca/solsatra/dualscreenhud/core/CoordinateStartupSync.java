/*
 * Pushes a stored coordinates ON setting into the live config at client start, then once more
 * after a short delay on a daemon thread. A stored OFF is never written back, and any failure is
 * swallowed.
 */
package ca.solsatra.dualscreenhud.core;

/** Keeps the persisted coordinate state authoritative during early launch. */
public final class CoordinateStartupSync {
    private static volatile boolean started;

    private CoordinateStartupSync() {
    }

    public static void prime() {
        try {
            if (DualScreenCoordinateConfig.readStoredCoordinatesEnabled()) {
                DualScreenCoordinateConfig.setCoordinatesEnabled(true);
                System.out.println("[DualScreen] coordinates startup sync applied stored ON state before writer first pass");
            }
        } catch (Throwable ignored) {
        }
        // Only the first call starts the delayed thread; every call still does the immediate apply
        // above.
        if (started) return;
        started = true;
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(1500L);
                if (DualScreenCoordinateConfig.readStoredCoordinatesEnabled()) {
                    DualScreenCoordinateConfig.setCoordinatesEnabled(true);
                    System.out.println("[DualScreen] coordinates delayed startup sync re-applied stored ON state");
                }
            } catch (Throwable ignored) {
            }
        }, "DualScreenHUD-Coordinate-StartupSync");
        thread.setDaemon(true);
        thread.start();
    }
}
