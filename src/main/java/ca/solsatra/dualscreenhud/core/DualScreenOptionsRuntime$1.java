package ca.solsatra.dualscreenhud.core;

/**
 * Runs closeToParent for the captured screen, like CloseAction.
 */
class DualScreenOptionsRuntime$1 implements Runnable {
    final Object val$screen;

    DualScreenOptionsRuntime$1(Object screen) {
        this.val$screen = screen;
    }

    @Override
    public void run() {
        DualScreenOptionsRuntime.closeToParent(this.val$screen);
    }
}
