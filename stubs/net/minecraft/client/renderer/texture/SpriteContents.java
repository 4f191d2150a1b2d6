// Stand-in for Minecraft's SpriteContents: a named image and the size of one frame.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceMetadata;

public final class SpriteContents {
    private final ResourceLocation name;
    private final FrameSize frame;
    private final NativeImage image;
    private final ResourceMetadata metadata;

    public SpriteContents(ResourceLocation name, FrameSize frame, NativeImage image, ResourceMetadata metadata) {
        this.name = name;
        this.frame = frame;
        this.image = image;
        this.metadata = metadata;
    }

    public ResourceLocation name() { return name; }
    public int width() { return frame.width(); }
    public int height() { return frame.height(); }
    public NativeImage getOriginalImage() { return image; }
    public ResourceMetadata metadata() { return metadata; }
}
