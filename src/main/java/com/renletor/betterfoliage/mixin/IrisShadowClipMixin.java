/*
 * Marks the span of Iris' shadow render call with a static flag that is raised at entry and
 * lowered on return, so other code can tell whether a draw is part of the shadow pass.
 */
package com.renletor.betterfoliage.mixin;

import com.renletor.betterfoliage.compat.ShadowClipState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Marks the span of Iris' shadow pass in {@link ShadowClipState}. */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.shadows.ShadowRenderer", remap = false)
abstract class IrisShadowClipMixin
{
    @Inject(method = "renderShadows", at = @At("HEAD"), require = 0)
    private void bf$enter(CallbackInfo ci)
    {
        ShadowClipState.shadow = true;
    }

    @Inject(method = "renderShadows", at = @At("RETURN"), require = 0)
    private void bf$leave(CallbackInfo ci)
    {
        // end() is called before the flag is lowered, so anything it does still sees the shadow
        // pass as active.
        ShadowClipState.end();
        ShadowClipState.shadow = false;
    }
}
