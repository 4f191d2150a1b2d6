/*
 * Loads square leaf-mask PNGs through the resource manager and keeps only their alpha channel,
 * caching each lookup by resource id. select asks find for a type-specific mask and falls back to
 * the default type. find tries halving sizes starting from the requested width. load turns a PNG
 * into a Mask, or returns the UNMASKED sentinel when the file is absent or cannot be read.
 */
package com.renletor.betterfoliage.model;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

final class LeafMasks {
    record Mask(int size, byte[] alpha) {
        /**
         * Integer division scales the position down to the mask's own grid. For size 16 on a 32 by
         * 32 grid, x 10 and y 5 read index 2 * 16 + 5 = 37, and & 0xFF turns the signed byte into
         * 0 to 255.
         */
        int alphaAt(int x, int y, int width, int height) {
            return alpha[(y * size / height) * size + x * size / width] & 0xFF;
        }
    }

    /**
     * Doubles as a sentinel: find and select compare against it by identity to mean that no mask
     * was found.
     */
    private static final Mask UNMASKED = new Mask(1, new byte[]{(byte) 0xFF});

    private final ResourceManager resources;
    private final Map<ResourceLocation, Mask> cache = new HashMap<>();

    LeafMasks(ResourceManager resources) {
        this.resources = resources;
    }

    Mask select(String type, int width) {
        if (resources == null) return UNMASKED;
        Mask mask = find(type, width);
        return mask == UNMASKED && !type.equals("default") ? find("default", width) : mask;
    }

    private Mask find(String type, int width) {
        // Sizes halve while above 2, so width 16 tries 16, 8 and 4, and a width of 2 or less tries
        // none.
        for (int size = width; size > 2; size /= 2) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                    "betterfoliage",
                    "textures/blocks/leafmask_" + size + "_" + type + ".png");
            // Missing and failed ids are cached as UNMASKED too, so each id is read and warned
            // about at most once.
            Mask mask = cache.computeIfAbsent(id, this::load);
            if (mask != UNMASKED) return mask;
        }
        return UNMASKED;
    }

    private Mask load(ResourceLocation id) {
        Optional<Resource> resource = resources.getResource(id);
        if (resource.isEmpty()) return UNMASKED;
        try (InputStream stream = resource.get().open(); NativeImage image = NativeImage.read(stream)) {
            int size = image.getWidth();
            if (size != image.getHeight()) throw new IOException("expected a square PNG");
            // multiplyExact throws on overflow, and the RuntimeException branch below turns that
            // into UNMASKED.
            byte[] alpha = new byte[Math.multiplyExact(size, size)];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) alpha[y * size + x] = (byte) (image.getPixelRGBA(x, y) >>> 24);
            }
            return new Mask(size, alpha);
        } catch (IOException | RuntimeException e) {
            LogUtils.getLogger().warn("Ignoring leaf mask {}: {}", id, e.toString());
            return UNMASKED;
        }
    }
}
