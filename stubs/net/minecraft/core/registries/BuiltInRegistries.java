// Stand-in for Minecraft's BuiltInRegistries: the block registry, filled from the loaded packs' blockstates.
package net.minecraft.core.registries;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry BLOCK = new Registry();

    private BuiltInRegistries() {}

    public static final class Registry implements Iterable<Block> {
        private final Map<ResourceLocation, Block> entries = new LinkedHashMap<>();

        public void register(Block block) { entries.put(block.id(), block); }
        public void clear() { entries.clear(); }
        public Block get(ResourceLocation id) { return entries.getOrDefault(id, Block.AIR); }
        public ResourceLocation getKey(Block block) { return block.id(); }
        @Override public Iterator<Block> iterator() { return entries.values().iterator(); }
    }
}
