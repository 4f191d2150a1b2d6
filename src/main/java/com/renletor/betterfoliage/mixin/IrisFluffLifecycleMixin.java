package com.renletor.betterfoliage.mixin;

import com.renletor.betterfoliage.compat.EsSnowAtlas;
import com.renletor.betterfoliage.compat.FluffMaterials;
import com.renletor.betterfoliage.compat.ShadowRangeGate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pseudo targets with require = 0: when Iris or these methods are absent, the injections are
 * skipped instead of failing the load.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.Iris", remap = false)
abstract class IrisFluffLifecycleMixin
{
    /** Publish the new pack's declarations after every shader reload. */
    @Inject(method = "loadShaderpack", at = @At("RETURN"), require = 0)
    private static void betterfoliage$publish(CallbackInfo ci)
    {
        FluffMaterials.sync();
    }

    /** Drop the active declarations, the snow atlas state and the shadow range gate when shaders are
     * disabled or torn down. */
    @Inject(method = {"setShadersDisabled", "destroyEverything"}, at = @At("HEAD"), require = 0)
    private static void betterfoliage$reset(CallbackInfo ci)
    {
        // All three are cleared together, so later builds and draws do not keep using state from
        // the torn-down pack.
        FluffMaterials.active = FluffMaterials.NONE;
        EsSnowAtlas.reset();
        ShadowRangeGate.invalidate();
    }

}
