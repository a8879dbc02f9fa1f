/*
 * Cancels selected methods of net.minecraft.class_329 at their start. method_1759 is cancelled
 * when Legacy116HudCapture.captureAndShouldHide() returns true, and the other five methods
 * whenever DualScreenMod.shouldHideExternalHud() is true.
 */
package ca.solsatra.dualscreenhud.core.mixin116;

import ca.solsatra.dualscreenhud.core.DualScreenMod;
import ca.solsatra.dualscreenhud.core.Legacy116HudCapture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(
        targets = {"net.minecraft.class_329"},
        remap = false
)
public abstract class Legacy116InGameHudMixin {
    // With require = 0, a missing target method raises no error; remap = false means the names are
    // used exactly as written.
    @Inject(
            method = {"method_1759"},
            at = {@At("HEAD")},
            cancellable = true,
            require = 0,
            remap = false
    )
    private void dualScreenHud$captureAndHideTopHotbar(CallbackInfo ci) {
        if (Legacy116HudCapture.captureAndShouldHide()) {
            ci.cancel();
        }
    }

    @Inject(
            method = {"method_1758", "method_1760", "method_1761", "method_1765", "method_1766"},
            at = {@At("HEAD")},
            cancellable = true,
            require = 0,
            remap = false
    )
    private void dualScreenHud$hideTopStatusAndExperienceHud(CallbackInfo ci) {
        if (DualScreenMod.shouldHideExternalHud()) {
            ci.cancel();
        }
    }
}
