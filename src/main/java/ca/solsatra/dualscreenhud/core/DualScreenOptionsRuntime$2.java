package ca.solsatra.dualscreenhud.core;

class DualScreenOptionsRuntime$2 implements Runnable {
    final int val$which;
    final Object[] val$holder;
    final String val$label;

    DualScreenOptionsRuntime$2(int which, Object[] holder, String label) {
        this.val$which = which;
        this.val$holder = holder;
        this.val$label = label;
    }

    @Override
    public void run() {
        // Same toggle as ToggleAction, plus a log line using the captured label. holder[0] must be
        // set before the first run.
        boolean updated = !DualScreenOptionsRuntime.getValue(this.val$which);
        DualScreenOptionsRuntime.setValue(this.val$which, updated);
        RuntimeReflection.setButtonMessage(this.val$holder[0], DualScreenOptionsRuntime.label(this.val$which, updated));
        System.out.println("[DualScreen] option changed: " + this.val$label + "=" + updated);
    }
}
