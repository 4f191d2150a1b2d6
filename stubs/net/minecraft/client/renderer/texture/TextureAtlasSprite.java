// Stand-in for Minecraft's TextureAtlasSprite: a sprite's place in its atlas.
package net.minecraft.client.renderer.texture;

public final class TextureAtlasSprite {
    private final SpriteContents contents;
    private final float u0, u1, v0, v1;
    private final int atlasSize;

    public TextureAtlasSprite(SpriteContents contents, int x, int y, int atlasWidth, int atlasHeight) {
        this.contents = contents;
        this.u0 = (float) x / atlasWidth;
        this.u1 = (float) (x + contents.width()) / atlasWidth;
        this.v0 = (float) y / atlasHeight;
        this.v1 = (float) (y + contents.height()) / atlasHeight;
        this.atlasSize = Math.max(atlasWidth, atlasHeight);
    }

    public SpriteContents contents() { return contents; }
    public float getU0() { return u0; }
    public float getU1() { return u1; }
    public float getV0() { return v0; }
    public float getV1() { return v1; }

    /** Atlas u of a position 0..1 across the sprite. */
    public float getU(float offset) { return u0 + (u1 - u0) * offset; }
    public float getV(float offset) { return v0 + (v1 - v0) * offset; }

    /** Position 0..1 across the sprite of an atlas u. */
    public float getUOffset(float u) { return (u - u0) / (u1 - u0); }
    public float getVOffset(float v) { return (v - v0) / (v1 - v0); }

    /** Four atlas texels, as a share of the atlas size. */
    public float uvShrinkRatio() { return 4.0f / atlasSize; }
}
