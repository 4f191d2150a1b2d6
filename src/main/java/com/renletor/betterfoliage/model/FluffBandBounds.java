/*
 * Finds, for selected sprites, the padded UV rectangle that holds every non-transparent pixel, and
 * publishes these in a map that get reads. load picks sprites that are listed in known or whose
 * path marks them as bushy, fluff or snow textures, scans each one, and replaces the volatile map
 * in a single assignment. get returns null for sprites that were never scanned or had no usable
 * box.
 */
package com.renletor.betterfoliage.model;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.ResourceLocation;

public record FluffBandBounds(float u0, float v0, float u1, float v1) {
    private static volatile Map<SpriteContents, FluffBandBounds> bounds = Map.of();

    public static FluffBandBounds get(SpriteContents s) {
        return bounds.get(s);
    }

    static void load(List<SpriteContents> sprites, Set<ResourceLocation> known) {
        // Keyed by object identity, so get matches only the exact SpriteContents instances loaded
        // here.
        IdentityHashMap<SpriteContents, FluffBandBounds> next = new IdentityHashMap<>();
        int tested = 0;
        for (SpriteContents sprite : sprites) {
            String path = sprite.name().getPath();
            if (!known.contains(sprite.name())
                && !path.contains("bushy")
                && !path.contains("fluff")
                && !path.startsWith("generated/snow/")
                && !path.startsWith("block/better_leaves_snowed_")) continue;

            tested++;
            FluffBandBounds box = scan(sprite.getOriginalImage(), sprite.width(), sprite.height());
            if (box != null) next.put(sprite, box);
        }
        bounds = Collections.unmodifiableMap(next);
        LogUtils.getLogger().info("Fluff shadow bands: {} candidate sprites, {} with usable transparent strips", tested, next.size());
    }

    /**
     * All frames are folded onto one w by h frame through x % w and y % h. The result is null if
     * the sizes don't divide evenly, if the image is fully transparent, or if the opaque area
     * comes within 2 pixels of all four edges. Otherwise the box is padded one pixel per side and
     * clamped: with w = h = 16 and opaque u from 4 to 11 and v from 3 to 12, it gives (3/16, 2/16,
     * 13/16, 14/16).
     */
    public static FluffBandBounds scan(NativeImage image, int w, int h) {
        if (w <= 0 || h <= 0 || image.getWidth() % w != 0 || image.getHeight() % h != 0) return null;

        int l = w, r = -1, t = h, b = -1;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (image.getPixelRGBA(x, y) >>> 24 == 0) continue;

                int u = x % w;
                int v = y % h;
                l = Math.min(l, u);
                r = Math.max(r, u);
                t = Math.min(t, v);
                b = Math.max(b, v);
                if (l < 2 && t < 2 && r >= w - 2 && b >= h - 2) return null;
            }
        }
        if (r < 0) return null;

        return new FluffBandBounds(
            Math.max(0, l - 1) / (float) w,
            Math.max(0, t - 1) / (float) h,
            Math.min(w, r + 2) / (float) w,
            Math.min(h, b + 2) / (float) h);
    }
}
