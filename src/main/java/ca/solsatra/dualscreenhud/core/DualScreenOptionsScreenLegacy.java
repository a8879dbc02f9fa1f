/*
 * Options screen for the intermediary family: its title comes from makeTextLegacy, both layout
 * overrides hand off to initControls, and closing hands off to closeToParent.
 */
package ca.solsatra.dualscreenhud.core;

import net.minecraft.class_2561;
import net.minecraft.class_437;

public final class DualScreenOptionsScreenLegacy extends class_437 {
    /**
     * closeToParent looks this field up by exact name.
     */
    public final Object dualScreenHud$parent;

    public DualScreenOptionsScreenLegacy(Object parent) {
        super((class_2561) DualScreenOptionsRuntime.makeTextLegacy("DualScreenHUD Dual Screen HUD"));
        this.dualScreenHud$parent = parent;
    }

    protected void method_25426() {
        DualScreenOptionsRuntime.initControls(this);
    }

    public void method_25419() {
        DualScreenOptionsRuntime.closeToParent(this);
    }

    protected void init() {
        DualScreenOptionsRuntime.initControls(this);
    }
}
