package ca.solsatra.dualscreenhud.core;

class Legacy116OptionsRuntime$2 implements Runnable {
    final int id;
    final Object[] holder;

    Legacy116OptionsRuntime$2(int id, Object[] holder) {
        this.id = id;
        this.holder = holder;
    }

    /**
     * Like ToggleAction, but a failed relabel is swallowed after the new value is already saved.
     */
    public void run() {
        boolean next = !Legacy116OptionsRuntime.getValue(id);
        Legacy116OptionsRuntime.setValue(id, next);
        try {
            RuntimeReflection.setButtonMessage(holder[0], Legacy116OptionsRuntime.label(id, next));
        } catch (Throwable ignored) {
        }
    }
}
