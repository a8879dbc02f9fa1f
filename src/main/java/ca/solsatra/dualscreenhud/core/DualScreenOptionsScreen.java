/*
 * Options screen for the named family: the title comes from makeTextNamed, layout goes to
 * initControls and closing goes to closeToParent.
 */
package ca.solsatra.dualscreenhud.core;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class DualScreenOptionsScreen extends Screen {
    /**
     * closeToParent reads this field by exact name, so renaming it breaks the return to the
     * parent.
     */
    public final Object dualScreenHud$parent;

    public DualScreenOptionsScreen(Object parent) {
        super((Component) DualScreenOptionsRuntime.makeTextNamed("DualScreenHUD Dual Screen HUD"));
        this.dualScreenHud$parent = parent;
    }

    protected void init() {
        DualScreenOptionsRuntime.initControls(this);
    }

    public void onClose() {
        DualScreenOptionsRuntime.closeToParent(this);
    }

    private interface BoolSetter {
        void set(boolean value);
    }

    private interface BoolGetter {
        boolean get();
    }
}
