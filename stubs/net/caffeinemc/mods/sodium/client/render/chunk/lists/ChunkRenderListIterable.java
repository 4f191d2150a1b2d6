// Stand-in for Sodium's ChunkRenderListIterable: the regions to draw.
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

import java.util.Iterator;
import java.util.List;

import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;

public record ChunkRenderListIterable(List<RenderRegion> regions) implements Iterable<RenderRegion> {
    @Override public Iterator<RenderRegion> iterator() { return regions.iterator(); }
}
