// Stand-in for Minecraft's TextureAtlas: holds the sprites of the last stitch; an absent id gives the missing sprite.
package net.minecraft.client.renderer.texture;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class TextureAtlas {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");

    private Map<ResourceLocation, TextureAtlasSprite> sprites = Map.of();
    private TextureAtlasSprite missing;

    /**
     * Only records the sprites; Minecraft's upload also allocates the GL texture and writes every
     * sprite's pixels into it.
     */
    public void upload(SpriteLoader.Preparations preparations) {
        sprites = preparations.regions();
        missing = preparations.missing();
    }

    public TextureAtlasSprite getSprite(ResourceLocation id) { return sprites.getOrDefault(id, missing); }

    public Map<ResourceLocation, TextureAtlasSprite> sprites() { return sprites; }
}
