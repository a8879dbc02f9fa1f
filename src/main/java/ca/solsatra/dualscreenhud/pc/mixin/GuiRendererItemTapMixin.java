/*
 * Injects at the head of GuiRenderer.submitBlitFromItemAtlas through a standard Mixin callback,
 * with both arguments coerced to Object so no game types are needed at compile time.
 */
package ca.solsatra.dualscreenhud.pc.mixin;

import ca.solsatra.dualscreenhud.pc.PcNaturalHotbarCapture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Passes each item-atlas blit to PcNaturalHotbarCapture and cancels it when the
 * capture reports that it took the blit.
 */
@Mixin(targets = "net.minecraft.client.gui.render.GuiRenderer", remap = false)
public abstract class GuiRendererItemTapMixin {
    /**
     * With require = 0, loading goes on without error when no matching method is found.
     */
    @Inject(method = "submitBlitFromItemAtlas", at = @At(value = "HEAD", remap = false),
            cancellable = true, require = 0, remap = false)
    private void dualscreenpc$naturalHotbarTap(@Coerce Object texture, @Coerce Object region,
                                               CallbackInfo callback) {
        if (PcNaturalHotbarCapture.onVanillaItemBlit(this, texture, region)) callback.cancel();
    }
}
