/*
 * Adds two marker fields to every Sodium mutable quad view and keeps them in step with how the
 * view is reused. clear and fromVanillaInternal null both markers at entry. fromVanilla then sets
 * them on return from the type of the source BakedQuad, and copyFrom takes them from another view
 * through the FluffMaterials.Quad interface. Renderers read the markers back through the two
 * getters.
 */
package com.renletor.betterfoliage.mixin;

import com.renletor.betterfoliage.compat.FluffMaterials;
import com.renletor.betterfoliage.model.EsSnowQuad;
import com.renletor.betterfoliage.model.FluffQuad;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Carry the fluff and snow quad markers from vanilla quads onto Sodium's mutable quad views,
 * including through copies between views. */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.frapi.mesh.MutableQuadViewImpl", remap = false)
abstract class SodiumFluffQuadMixin implements FluffMaterials.Quad
{
    /**
     * Holds the source BakedQuad itself when that quad was a FluffQuad, and null otherwise.
     */
    @Unique private FluffQuad betterfoliage$fluff;
    @Unique private EsSnowQuad bf$cube;

    @Override
    public EsSnowQuad betterfoliage$cubeSnow()
    {
        return this.bf$cube;
    }

    @Override
    public FluffQuad betterfoliage$fluffQuad()
    {
        return this.betterfoliage$fluff;
    }

    @Inject(
        method = "fromVanilla(Lnet/minecraft/client/renderer/block/model/BakedQuad;Lnet/fabricmc/fabric/api/renderer/v1/material/RenderMaterial;Lnet/minecraft/core/Direction;)Lnet/caffeinemc/mods/sodium/client/render/frapi/mesh/MutableQuadViewImpl;",
        at = @At("RETURN"), require = 0
    )
    private void betterfoliage$mark(BakedQuad quad, @Coerce Object material, Direction dir, CallbackInfoReturnable<?> ci)
    {
        // The pattern match gives null for an ordinary quad, so a marker left from the view's
        // previous quad is overwritten rather than kept.
        this.betterfoliage$fluff = quad instanceof FluffQuad fluff ? fluff : null;
        this.bf$cube = quad instanceof EsSnowQuad cube ? cube : null;
    }

    @Inject(
        method = "copyFrom(Lnet/fabricmc/fabric/api/renderer/v1/mesh/QuadView;)Lnet/caffeinemc/mods/sodium/client/render/frapi/mesh/MutableQuadViewImpl;",
        at = @At("RETURN"), require = 0
    )
    private void betterfoliage$copy(@Coerce Object src, CallbackInfoReturnable<?> ci)
    {
        // A source view that is not a FluffMaterials.Quad clears both markers instead of leaving
        // this view's old values in place.
        this.betterfoliage$fluff = src instanceof FluffMaterials.Quad fluffSrc ? fluffSrc.betterfoliage$fluffQuad() : null;
        this.bf$cube = src instanceof FluffMaterials.Quad cubeSrc ? cubeSrc.betterfoliage$cubeSnow() : null;
    }

    /**
     * Nulling at HEAD means a reused view carries no markers into a quad that no later injection
     * sets.
     */
    @Inject(method = {"clear", "fromVanillaInternal"}, at = @At("HEAD"), require = 0)
    private void betterfoliage$clear(CallbackInfo ci)
    {
        this.betterfoliage$fluff = null;
        this.bf$cube = null;
    }
}
