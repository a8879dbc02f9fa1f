package ca.solsatra.dualscreenhud.core;

class Legacy116OptionsRuntime$1 implements Runnable {
    final Object screen;

    Legacy116OptionsRuntime$1(Object screen) {
        this.screen = screen;
    }

    /**
     * Same behaviour as CloseAction: it reopens the screen's stored parent.
     */
    public void run() {
        Legacy116OptionsRuntime.closeToParent(screen);
    }
}
