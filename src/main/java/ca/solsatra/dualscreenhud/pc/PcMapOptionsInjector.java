/*
 * Adds a full-width button to a screen object that shows and flips the show-entire-map setting,
 * placing it from the screen's width and height. Any failure leaves the screen without the button.
 */
package ca.solsatra.dualscreenhud.pc;

final class PcMapOptionsInjector {
    private PcMapOptionsInjector() {
    }

    static void install(final Object screen) {
        try {
            int width = PcUiReflection.intField(screen, "width", 320);
            int height = PcUiReflection.intField(screen, "height", 240);
            // For an 854x480 screen: panelWidth is 620, halfWidth 307, left 117 and bottomRowY
            // max(28, 155) + 144 = 299, so the button is 620 wide.
            int panelWidth = Math.max(300, Math.min(620, width - 20));
            int halfWidth = Math.max(140, (panelWidth - 6) / 2);
            int left = Math.max(5, (width - (halfWidth * 2 + 6)) / 2);

            // Place the PC Map toggle directly beneath a vertically centered
            // block of six option rows.
            int sixRowBlockHeight = 144;
            int bottomRowY = Math.max(28, (height - sixRowBlockHeight - 26) / 2) + sixRowBlockHeight;

            // The one-slot array lets the callback reach the button returned by the same call, so
            // it can relabel it after each toggle.
            final Object[] button = new Object[1];
            button[0] = PcUiReflection.addButton(screen, left, bottomRowY, halfWidth * 2 + 6, 20, label(),
                    new Runnable() {
                        @Override
                        public void run() {
                            PcMapModeConfig.toggle();
                            PcUiReflection.setButtonLabel(button[0], label());
                        }
                    });
        } catch (Throwable ignored) {
        }
    }

    private static String label() {
        return "Show Entire Map: " + (PcMapModeConfig.showEntireMap() ? "ON" : "OFF");
    }
}
