/*
 * Intercepts SpriteLoader.stitch at its head and, for the block atlas only, replaces its sprite
 * list argument with the list EclipticLeafSprites returns, which adds the generated fluff sprites.
 * The loader's location and maximum supported texture size are shadowed, so the atlas can be told
 * apart and the size limit can be passed on to the generator.
 */
package com.renletor.betterfoliage.mixin;

import com.renletor.betterfoliage.model.EclipticLeafSprites;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Hands the block atlas's stitch its sprites with the automatic fluff sprites added. */
@Mixin(SpriteLoader.class)
abstract class AtlasFluffSpritesMixin
{
    @Shadow @Final private ResourceLocation location;
    @Shadow @Final private int maxSupportedTextureSize;

    /**
     * With argsOnly, the List parameter targets stitch's sprite list argument, and whatever this
     * returns is the list stitch goes on with.
     */
    @ModifyVariable(method = "stitch", at = @At("HEAD"), argsOnly = true)
    private List<SpriteContents> betterfoliage$stitch(List<SpriteContents> sprites)
    {
        // Other atlases keep their own list.
        if (!TextureAtlas.LOCATION_BLOCKS.equals(location)) return sprites;
        // The resource manager comes from the running client, so model and blockstate files are
        // read from the packs currently loaded.
        return EclipticLeafSprites.stitch(sprites, maxSupportedTextureSize, Minecraft.getInstance().getResourceManager());
    }
}
