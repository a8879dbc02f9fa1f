package ca.solsatra.dualscreenhud.core;

import ca.solsatra.dualscreenhud.pc.PcMapModeAccess;

/**
 * Adds the "Show Entire Map" toggle to the legacy options screen, the core twin of
 * PcMapOptionsInjector. The setting is reached through PcMapModeAccess.
 */
final class Legacy116MapOptionsInjector {
    private Legacy116MapOptionsInjector() {
    }

    /**
     * Failures are swallowed, so a missing button never breaks the screen.
     */
    static void install(final Object screen) {
        try {
            int width = RuntimeReflection.readIntField(screen, 320, "field_22789", "width");
            int height = RuntimeReflection.readIntField(screen, 240, "field_22790", "height");
            // Same width and x as Legacy116OptionsRuntime's Done button, one 24 px row below it:
            // Done sits at 238 on tall screens (height ≥ 260) and at 152 otherwise, so this
            // button starts at 262 or 176.
            int w = Math.max(180, Math.min(310, width - 40));
            int x = Math.max(10, (width - w) / 2);
            int doneY = height >= 260 ? 40 + 8 * 24 + 6 : 48 + 4 * 24 + 8;

            // A one-element array lets the callback reach the button created by this same call, so
            // its label is refreshed after each toggle.
            final Object[] button = new Object[1];
            button[0] = RuntimeReflection.addButton(screen, x, doneY + 24, w, 20, label(),
                    new Runnable() {
                        @Override
                        public void run() {
                            PcMapModeAccess.toggle();
                            RuntimeReflection.setButtonMessage(button[0], label());
                        }
                    });
        } catch (Throwable ignored) {
        }
    }

    private static String label() {
        return "Show Entire Map: " + (PcMapModeAccess.showEntireMap() ? "ON" : "OFF");
    }
}
