/*
 * Gives each Iris shader pack its own material table and exposes it through the
 * FluffMaterials.Pack interface. The table is read from the pack's root path and option map once
 * the pack's constructor returns. Other code can then ask any pack object for its declarations
 * without reading the files again.
 */
package com.renletor.betterfoliage.mixin;

import com.renletor.betterfoliage.compat.FluffMaterials;
import com.google.common.collect.ImmutableList;

import java.nio.file.Path;
import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.shaderpack.ShaderPack", remap = false)
abstract class IrisFluffPackMixin implements FluffMaterials.Pack
{
    /**
     * Stays null until the constructor injection runs; because require = 0 lets that injection be
     * skipped, callers must allow for a null table.
     */
    @Unique private FluffMaterials betterfoliage$table;

    @Inject(
        method = "<init>(Ljava/nio/file/Path;Ljava/util/Map;Lcom/google/common/collect/ImmutableList;Z)V",
        at = @At("RETURN"), require = 0
    )
    private void betterfoliage$read(Path root, Map<?, ?> options, ImmutableList<?> defines, boolean extra, CallbackInfo ci)
    {
        // Read this pack's declarations once, when the pack is constructed.
        this.betterfoliage$table = FluffMaterials.read(root, options);
    }

    @Override
    public FluffMaterials betterfoliage$materials()
    {
        // Returns the table read at construction; nothing here re-reads it or replaces it later.
        return betterfoliage$table;
    }

}
