package ca.solsatra.dualscreenhud.pc.mixin;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Empty marker mixin on class_11228, so that Pc121MixinPlugin.postApply runs
 * for that class.
 */
@Mixin(targets = "net.minecraft.class_11228", remap = false)
public abstract class Pc121RendererTargetMixin {
}
