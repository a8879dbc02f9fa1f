/*
 * Options screen that keeps its caller as parent and hands both control building and closing to
 * Legacy116OptionsRuntime.
 */
package ca.solsatra.dualscreenhud.core;

import net.minecraft.class_2561;
import net.minecraft.class_437;

public final class Legacy116OptionsScreen extends class_437 {
    /**
     * Public because closeToParent reads it by this exact name with getField.
     */
    public final Object dualScreenHud$parent;

    public Legacy116OptionsScreen(Object parent) {
        super((class_2561) Legacy116OptionsRuntime.makeText("DualScreenHUD Dual Screen HUD"));
        this.dualScreenHud$parent = parent;
    }

    protected void method_25426() {
        Legacy116OptionsRuntime.initControls(this);
    }

    public void method_25419() {
        Legacy116OptionsRuntime.closeToParent(this);
    }

    protected void init() {
        Legacy116OptionsRuntime.initControls(this);
    }
}
