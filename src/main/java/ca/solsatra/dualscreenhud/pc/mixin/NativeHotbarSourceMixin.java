/*
 * Redirects PcNativeMod's hotbar capture: while the top HUD is hidden, the texture id and size
 * come from PcIndependentHotbar and are written into PcNativeMod's own shadowed fields in place of
 * the original capture.
 */
package ca.solsatra.dualscreenhud.pc.mixin;

import ca.solsatra.dualscreenhud.pc.PcHudConfig;
import ca.solsatra.dualscreenhud.pc.PcIndependentHotbar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When the top HUD is hidden, replaces the native client's hotbar capture with
 * the independent hotbar texture (or an empty one, or none when both fail).
 */
@Mixin(targets = "ca.solsatra.dualscreenhud.pc.PcNativeMod", remap = false)
public abstract class NativeHotbarSourceMixin {
    /**
     * These fields belong to PcNativeMod and are assigned directly by the injected code below.
     */
    @Shadow(remap = false) private int hotbarTex;
    @Shadow(remap = false) private int hotbarW;
    @Shadow(remap = false) private int hotbarH;

    /**
     * With require = 1, Mixin reports a failure if this exact method descriptor cannot be
     * injected.
     */
    @Inject(method = "captureMinecraftHotbar(Ljava/lang/Object;)V", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void dualscreenhud$independentBottomHotbar(Object source, CallbackInfo callback) {
        // When the top HUD is shown, this returns without cancelling, so the original capture
        // runs.
        if (!PcHudConfig.shouldHideTopHud()) return;
        boolean updated = PcIndependentHotbar.update(source);
        // If updating from the source fails, an empty texture is tried instead.
        if (!updated) updated = PcIndependentHotbar.ensureEmptyTexture();
        if (updated) {
            hotbarTex = PcIndependentHotbar.texture();
            hotbarW = PcIndependentHotbar.width();
            hotbarH = PcIndependentHotbar.height();
        } else {
            // When both attempts fail, the texture id is cleared to 0, while width and height
            // still come from PcIndependentHotbar.
            hotbarTex = 0;
            hotbarW = PcIndependentHotbar.width();
            hotbarH = PcIndependentHotbar.height();
        }
        // Reached in both branches, so the original capture never runs while the top HUD is
        // hidden.
        callback.cancel();
    }
}
