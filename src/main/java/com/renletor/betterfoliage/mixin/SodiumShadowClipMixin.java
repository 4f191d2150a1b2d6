/*
 * Hooks Sodium's default chunk renderer so that ShadowClipState.begin runs right after
 * ShaderChunkRenderer.begin has bound the chunk shader for a terrain pass, once per render call.
 * Running after the bind lets begin act on the shader now in use, and Pseudo with require 0 means
 * a missing Sodium target just skips it.
 */
package com.renletor.betterfoliage.mixin;

import com.renletor.betterfoliage.compat.ShadowClipState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Enables the shadow clip planes once the chunk shader is bound, in every terrain render. */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.DefaultChunkRenderer", remap = false)
abstract class SodiumShadowClipMixin
{
    @Inject(
        method = "render",
        at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/ShaderChunkRenderer;begin(Lnet/caffeinemc/mods/sodium/client/render/chunk/terrain/TerrainRenderPass;)V", shift = At.Shift.AFTER),
        require = 0
    )
    private void bf$clip(CallbackInfo ci)
    {
        ShadowClipState.begin();
    }
}
