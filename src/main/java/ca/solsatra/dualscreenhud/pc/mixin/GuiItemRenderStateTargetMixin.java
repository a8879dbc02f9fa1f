package ca.solsatra.dualscreenhud.pc.mixin;

import org.spongepowered.asm.mixin.Mixin;

/** Target anchor so the config plugin's postApply runs for this class. */
@Mixin(targets = "net.minecraft.client.renderer.state.gui.GuiItemRenderState", remap = false)
public abstract class GuiItemRenderStateTargetMixin {
}
