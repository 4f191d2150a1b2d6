// Stand-in for Minecraft's SpriteLoader: reads every PNG under textures/block/ as a sprite and lays the
// sprites out on shelves of one atlas, the missing sprite (minecraft:missingno) included.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceMetadata;

public class SpriteLoader {
    public static final ResourceLocation MISSING = ResourceLocation.withDefaultNamespace("missingno");

    private final ResourceLocation location;
    private final int maxSupportedTextureSize;

    public SpriteLoader(ResourceLocation location, int maxSupportedTextureSize) {
        this.location = location;
        this.maxSupportedTextureSize = maxSupportedTextureSize;
    }

    /**
     * Only the missing sprite and the regions are kept; Minecraft's Preparations also carries the
     * atlas width, height, mip level and a future for upload readiness.
     */
    public record Preparations(TextureAtlasSprite missing, Map<ResourceLocation, TextureAtlasSprite> regions) {
    }

    /** Every textures/block/**.png of every namespace, named ns:block/path. */
    public static List<SpriteContents> blockSprites(ResourceManager resources) {
        List<SpriteContents> sprites = new ArrayList<>();
        resources.listResources("textures/block", id -> id.getPath().endsWith(".png")).forEach((id, resource) -> {
            try (InputStream in = resource.open()) {
                NativeImage image = NativeImage.read(in);
                String path = id.getPath().substring("textures/".length(), id.getPath().length() - 4);
                // No .mcmeta is read, so an animated texture becomes one sprite the size of its
                // whole image; Minecraft takes the frame size from the animation metadata.
                sprites.add(new SpriteContents(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), path),
                    new FrameSize(image.getWidth(), image.getHeight()), image, ResourceMetadata.EMPTY));
            } catch (Exception e) {
                LogUtils.getLogger().warn("Unable to load sprite {}: {}", id, e.toString());
            }
        });
        return sprites;
    }

    /**
     * The mip level and executor are ignored: stitching runs on the calling thread with no mip
     * alignment; Minecraft's stitcher aligns sprites to the mip level and loads them on the
     * executor.
     */
    public Preparations stitch(List<SpriteContents> contents, int mipLevel, Executor executor) {
        List<SpriteContents> all = new ArrayList<>(contents);
        NativeImage checker = new NativeImage(16, 16, false);
        for (int i = 0; i < 256; i++) checker.setPixelRGBA(i % 16, i / 16, (i % 16 < 8) == (i / 16 < 8) ? 0xFFF800F8 : 0xFF000000);
        SpriteContents missing = new SpriteContents(MISSING, new FrameSize(16, 16), checker, ResourceMetadata.EMPTY);
        all.add(missing);
        all.sort(Comparator.comparingInt(SpriteContents::height).reversed());
        long area = 0;
        int widest = 1;
        for (SpriteContents sprite : all) {
            area += (long) sprite.width() * sprite.height();
            widest = Math.max(widest, sprite.width());
        }
        int width = Integer.highestOneBit(Math.max(widest, (int) Math.ceil(Math.sqrt(area))) - 1) << 1;
        int[] x = new int[all.size()];
        int[] y = new int[all.size()];
        int shelfX = 0, shelfY = 0, shelfHeight = 0;
        for (int i = 0; i < all.size(); i++) {
            SpriteContents sprite = all.get(i);
            if (shelfX + sprite.width() > width) {
                shelfY += shelfHeight;
                shelfX = 0;
                shelfHeight = 0;
            }
            x[i] = shelfX;
            y[i] = shelfY;
            shelfX += sprite.width();
            shelfHeight = Math.max(shelfHeight, sprite.height());
        }
        int height = Integer.highestOneBit(Math.max(1, shelfY + shelfHeight) - 1) << 1;
        if (width > maxSupportedTextureSize || height > maxSupportedTextureSize)
            throw new IllegalStateException(location + " does not fit in " + maxSupportedTextureSize);
        Map<ResourceLocation, TextureAtlasSprite> regions = new HashMap<>();
        for (int i = 0; i < all.size(); i++) regions.put(all.get(i).name(), new TextureAtlasSprite(all.get(i), x[i], y[i], width, height));
        return new Preparations(regions.get(MISSING), regions);
    }
}
