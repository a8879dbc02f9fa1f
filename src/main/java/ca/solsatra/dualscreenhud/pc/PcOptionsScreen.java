/*
 * Options screen titled "DualScreenHUD PC HUD" that builds its widgets through
 * PcOptionsRuntime.initControls on every init and keeps the parent object in a public field.
 */
package ca.solsatra.dualscreenhud.pc;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class PcOptionsScreen extends Screen {
    public final Object dualScreenHud$parent;
    public PcOptionsScreen(Object parent) { super((Component) PcOptionsRuntime.makeText("DualScreenHUD PC HUD")); this.dualScreenHud$parent = parent; }
    @Override protected void init() { PcOptionsRuntime.initControls(this); }
    @Override public void onClose() { super.onClose(); }
}
